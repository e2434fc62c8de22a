package bratania.android.wls;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Receives scheduled commands (pending intents) and requests to start foreground services.
 */
public class CommandReceiver extends BroadcastReceiver {

    private static final String TAG = "WLS::AA65E7A2::12.16.0";

    private static final String CLASS_NAME = "3f41afaa-eab3189e-c0ff4bcc-06302bd7.CommandReceiver";

    private static final String RUN_COMMAND = CLASS_NAME + ".RUN_COMMAND";
    private static final String RUN_FOREGROUND_SERVICE = CLASS_NAME + ".RUN_FOREGROUND_SERVICE";
    private static final String COMMAND = CLASS_NAME + ".COMMAND";
    private static final String SERVICE = CLASS_NAME + ".SERVICE";
    private static final String WAKEUP_TIME = CLASS_NAME + ".WAKEUP_TIME";

    private static final Uri BASE_URI = new Uri.Builder().authority(
            "wake-lock-service.4c470c59-48c7-4d3b-b9a5-726baad3e29e").
            appendPath(CLASS_NAME).build();

    /**
     * Builds a new intent to schedule a command using alarm manager.
     *
     * @param context the context.
     * @param command the command to be scheduled.
     * @param key an arbitrary object identifying the command.
     * @param wakeupTime wake lock duration, in milliseconds.
     * @return the pending intent to include to {@code AlarmManager}.
     */
    public static PendingIntent buildCommandIntent(Context context, PendingIntent command, Object key, long wakeupTime) {
        // The request code is always 0, so the data URI built from the key keeps PendingIntents
        // for different keys apart. Reusing a key replaces the earlier extras through
        // FLAG_UPDATE_CURRENT. The key must not be null.
        return PendingIntent.getBroadcast(context, 0,
                new Intent(RUN_COMMAND, BASE_URI.buildUpon().appendPath(RUN_COMMAND).
                        appendQueryParameter(COMMAND, key.toString()).build()
                        , context, CommandReceiver.class)
                .putExtra(COMMAND, command)
                .putExtra(WAKEUP_TIME, wakeupTime)
                , PendingIntent.FLAG_UPDATE_CURRENT);
    }// buildCommandIntent()

    /**
     * Schedules the given the pending intent (command) using {@link AlarmManager}.
     *
     * @param context       the context.
     * @param command       the command (pending intent) to be scheduled.
     * @param key           an arbitrary object identifying the command.
     * @param triggerAtTime the time at which the command will be sent, in milliseconds since January 1, 1970.
     * @param wakeupTime    wake lock duration, in milliseconds.
     */
    public static void scheduleCommand(Context context, PendingIntent command, Object key, long triggerAtTime, long wakeupTime) {
        // A non-negative wake lock duration wakes the device up.
        int alarm_type = wakeupTime >= 0 ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;

        PendingIntent pending_intent = buildCommandIntent(context, command, key, wakeupTime);
        AlarmManager alarm_mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KITKAT, set() may be deferred or batched, so setExact is used to fire at
        // triggerAtTime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarm_mgr.setExact(alarm_type, triggerAtTime, pending_intent);
        else
            alarm_mgr.set(alarm_type, triggerAtTime, pending_intent);
    }// scheduleCommand()

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Without WAKE_LOCK the command still runs, only without a wake lock.
            boolean has_permission_wake_lock = context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;

            if (RUN_COMMAND.equals(action)) {
                PendingIntent command = intent.getParcelableExtra(COMMAND);

                if (has_permission_wake_lock) {
                    long wakeup_time = intent.getLongExtra(WAKEUP_TIME, 0);
                    // Only a positive duration takes a lock. A duration of 0 still schedules
                    // RTC_WAKEUP but takes no lock here.
                    if (wakeup_time > 0) {
                        // The lock tag is the key text stored as a query parameter by
                        // buildCommandIntent.
                        String extra = intent.getData().getQueryParameter(COMMAND).trim();

                        Log.i(TAG, CLASS_NAME + "#onReceive() >> acquiring partial wake lock in " + wakeup_time + "ms, for " + extra);

                        ServiceBase.acquireWakeLock(context, extra, wakeup_time);
                    }
                }

                // From O the command is sent from a job rather than directly from this receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    JobDispatcherService.dispatch(context, command);
                else
                    try {
                        command.send();
                    } catch (PendingIntent.CanceledException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
            } else if (RUN_FOREGROUND_SERVICE.equals(action)) {
                Intent service = intent.getParcelableExtra(SERVICE);

                if (has_permission_wake_lock) {
                    long wakeup_time = intent.getLongExtra(WAKEUP_TIME, 0);
                    if (wakeup_time > 0) {
                        // For this action the lock tag is the last path segment of the data URI.
                        String extra = intent.getData().getLastPathSegment().trim();

                        Log.i(TAG, CLASS_NAME + "#onReceive() >> acquiring partial wake lock in " + wakeup_time + "ms, for " + extra);

                        ServiceBase.acquireWakeLock(context, extra, wakeup_time);
                    }
                }

                // A service started with startForegroundService must call startForeground shortly
                // after, or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(service);
                else
                    context.startService(service);
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }// onReceive()
}

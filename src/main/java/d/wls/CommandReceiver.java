/*
 * Turns exact AlarmManager alarms into either a PendingIntent command or a service start. The
 * schedule methods wrap the target in a broadcast back to this receiver. onReceive unpacks it, may
 * take a partial wake lock through WakeLockService, then runs the target. Each tag gives the alarm
 * its own data Uri, so different tags keep separate alarms, while a repeat with the same tag
 * replaces the earlier one.
 */
package d.wls;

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

import d.res.intents.IntentBuilder;

import unnamed.MiscHelpers;

public class CommandReceiver extends BroadcastReceiver {

    private static final String ID = "3f41afaa-eab3189e-c0ff4bcc-06302bd7.CommandReceiver";
    private static final String EXTRA_WAKEUP_TIME = ID + ".WAKEUP_TIME";
    private static final String EXTRA_COMMAND = ID + ".COMMAND";
    private static final String ACTION_RUN_COMMAND = ID + ".RUN_COMMAND";
    private static final String EXTRA_SERVICE = ID + ".SERVICE";
    private static final String ACTION_RUN_FOREGROUND_SERVICE = ID + ".RUN_FOREGROUND_SERVICE";
    /**
     * Base Uri for every alarm intent; only the appended path and query differ, and that
     * difference is what keeps one PendingIntent apart from another.
     */
    private static final Uri DUMMY_URI = new Uri.Builder()
            .authority("wake-lock-service.c87d1ef1-b67100c9-06155553-6a10e22e")
            .appendPath(ID)
            .build();

    public static void cancelScheduleForCommand(Context context, PendingIntent command, Object tag) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancellation rebuilds a matching PendingIntent. wakeupTime is only an extra, which
        // PendingIntent matching ignores, so 0 still finds an alarm scheduled with any wake-up
        // time as long as tag.toString() is the same.
        am.cancel(getPendingIntentForCommand(context, command, tag, 0L));
    }

    public static PendingIntent getPendingIntentForCommand(Context context, PendingIntent command, Object tag, long wakeupTime) {
        Intent intent = new Intent(ACTION_RUN_COMMAND,
                DUMMY_URI.buildUpon()
                        .appendPath(ACTION_RUN_COMMAND)
                        .appendQueryParameter(EXTRA_COMMAND, tag.toString())
                        .build(),
                context,
                CommandReceiver.class
        ).putExtra(EXTRA_COMMAND, command)
                .putExtra(EXTRA_WAKEUP_TIME, wakeupTime);
        return PendingIntent.getBroadcast(context,
                0,
                intent,
                IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT)
        );
    }

    public static void scheduleCommand(Context context, PendingIntent command, Object tag, long triggerAtMillis, long wakeupTime) {
        // A negative wake-up time schedules a non-waking alarm
        int type = AlarmManager.RTC_WAKEUP;
        // Example: wakeupTime -1 gives an RTC alarm with no wake lock; 0 gives RTC_WAKEUP, still
        // with no wake lock in onReceive; 5000 gives RTC_WAKEUP and passes 5000 to
        // WakeLockService.acquirePartialWakeLock.
        if (wakeupTime < 0L) type = AlarmManager.RTC;
        PendingIntent pending = getPendingIntentForCommand(context, command, tag, wakeupTime);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setExact(type, triggerAtMillis, pending);
    }

    public static void scheduleForegroundService(Context context, Intent service, String tag, long triggerAtMillis, long wakeupTime) {
        // A negative wake-up time schedules a non-waking alarm
        int type = AlarmManager.RTC_WAKEUP;
        if (wakeupTime < 0L) type = AlarmManager.RTC;
        Intent intent = new Intent(ACTION_RUN_FOREGROUND_SERVICE,
                DUMMY_URI.buildUpon()
                        .appendPath(ACTION_RUN_FOREGROUND_SERVICE)
                        .appendPath(tag)
                        .build(),
                context,
                CommandReceiver.class
        ).putExtra(EXTRA_SERVICE, service)
                .putExtra(EXTRA_WAKEUP_TIME, wakeupTime);
        PendingIntent pending = PendingIntent.getBroadcast(context,
                0,
                intent,
                IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT)
        );
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setExact(type, triggerAtMillis, pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Without the WAKE_LOCK permission the wake lock step is skipped, but the target still
            // runs.
            boolean hasWakeLockPermission = context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;
            if (ACTION_RUN_COMMAND.equals(action)) {
                PendingIntent command = intent.getParcelableExtra(EXTRA_COMMAND);
                if (hasWakeLockPermission) {
                    long wakeupTime = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0L);
                    if (wakeupTime > 0L) {
                        // Reads back the query value written by getPendingIntentForCommand, for
                        // the log line and WakeLockService.
                        String tag = intent.getData().getQueryParameter(EXTRA_COMMAND).trim();
                        Log.i(Wls.TAG, ID + "#onReceive() >> acquiring partial wake lock in " + wakeupTime + "ms, for " + tag);
                        WakeLockService.acquirePartialWakeLock(context, tag, wakeupTime);
                    }
                }
                // On API 26 and up the command goes to JobDispatcherService instead of being sent
                // straight from the receiver.
                if (Build.VERSION.SDK_INT >= 26)
                    JobDispatcherService.dispatchJob(context, command);
                else
                    command.send();
                return;
            }
            if (ACTION_RUN_FOREGROUND_SERVICE.equals(action)) {
                Intent service = intent.getParcelableExtra(EXTRA_SERVICE);
                if (hasWakeLockPermission) {
                    long wakeupTime = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0L);
                    if (wakeupTime > 0L) {
                        String tag = intent.getData().getLastPathSegment().trim();
                        Log.i(Wls.TAG, ID + "#onReceive() >> acquiring partial wake lock in " + wakeupTime + "ms, for " + tag);
                        WakeLockService.acquirePartialWakeLock(context, tag, wakeupTime);
                    }
                }
                // API 26 and up restrict background service starts, so there the service goes
                // through MiscHelpers.startForegroundIntent.
                if (Build.VERSION.SDK_INT >= 26)
                    MiscHelpers.startForegroundIntent(context, service);
                else
                    context.startService(service);
            }
        } catch (Throwable e) {
            // Any failure, such as a missing extra or data Uri, is logged and swallowed so the
            // broadcast does not crash.
            Log.e(Wls.TAG, e.getMessage(), e);
        }
    }
}

package d.wls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;
import android.util.Log;

import d.res.Services;

/**
 * A service that runs in the foreground, with a notification, while it has work: see
 * {@link #enterForeground()} and {@link #leaveForeground()}.
 */
public abstract class FgService extends Service {

    private static final int NOTIFICATION_ID = 0x0c87d1ef;

    private boolean foreground;

    /**
     * Shows the notification of this service and makes it a foreground service. The system may
     * refuse (an app in the background, from Android 12); that is logged and the work goes on.
     */
    protected void enterForeground() {
        if (foreground) {
            return;
        }
        try {
            final Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(Wls.ID, Wls.NAME, NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(this, Wls.ID);
            } else {
                builder = new Notification.Builder(this);
            }
            final Notification notification = builder
                    .setSmallIcon(R.drawable.d_wls__icon__notif__placeholder)
                    .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                    .setOngoing(true)
                    .build();
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, notification, Services.Companion.get_foreground_service_type(this, getClass()));
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            foreground = true;
        } catch (Throwable e) {
            Log.e(Wls.TAG, e.getMessage(), e);
        }
    }

    protected void leaveForeground() {
        if (!foreground) {
            return;
        }
        foreground = false;
        stopForeground(true);
    }
}

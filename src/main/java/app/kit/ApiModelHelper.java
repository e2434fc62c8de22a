/*
 * Static helpers that each make one direct Android platform call and keep no state: building a
 * notification channel, asking the main activity for runtime permissions, and promoting a service
 * to the foreground with a service type.
 */
package app.kit;

import android.app.Notification;
import android.app.NotificationChannel;

import app.activities.MainActivity;

import d.wls.FgService;

public final class ApiModelHelper
{
    public static NotificationChannel create_notification_channel(String id,
                                                                  CharSequence name,
                                                                  int importance)
    {
        // The channel is only built here, not registered with any NotificationManager.
        return new NotificationChannel(id, name, importance);
    }
    
    public static void do_nothing() {}
    
    public static void request_permissions(final MainActivity main_activity,
                                           final String[] permissions,
                                           int request_code)
    {
        // The user's answer comes back through the activity's onRequestPermissionsResult, tagged
        // with this request_code.
        main_activity.requestPermissions(permissions, request_code);
    }
    
    public static void start_foreground(FgService fg_service,
                                        int id,
                                        Notification notification,
                                        int foreground_service_type)
    {
        // The id, notification and foreground service type are passed through unchanged.
        fg_service.startForeground(id, notification, foreground_service_type);
    }
}

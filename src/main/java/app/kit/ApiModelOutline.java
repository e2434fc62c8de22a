/*
 * Static helpers that forward to Android APIs, asking the given activity for runtime permissions
 * and building notification channels.
 */
package app.kit;

import android.app.NotificationChannel;

import androidx.annotation.NonNull;

import app.activities.MainActivity;

public final class ApiModelOutline {
    public static void placeholder() {
    }

    /**
     * The outcome arrives later in the activity's onRequestPermissionsResult, tagged with the same
     * requestCode.
     */
    public static void requestPermissions(@NonNull MainActivity a, @NonNull String[] permissions, int requestCode) {
        a.requestPermissions(permissions, requestCode);
    }

    /**
     * Only constructs the channel, which needs API level 26 or higher; it has no effect until
     * registered with a NotificationManager.
     */
    public static NotificationChannel createNotificationChannel(@NonNull String id, @NonNull CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}

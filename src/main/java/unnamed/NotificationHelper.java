package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;

/**
 * Calls of platform APIs newer than the app's minimum, each kept apart so callers can guard it
 * with a version check.
 */
public final class NotificationHelper {
    private NotificationHelper() {}

    /**
     * API 33: registers an exported receiver; {@code permission} limits who may send to it.
     */
    public static Intent registerReceiverExported(Context context, BroadcastReceiver receiver, IntentFilter filter,
                                                  String permission, Handler scheduler) {
        return context.registerReceiver(receiver, filter, permission, scheduler, Context.RECEIVER_EXPORTED);
    }

    /**
     * API 26: marks the session as an install that the user asked for.
     */
    public static void applyInstallReason(PackageInstaller.SessionParams params) {
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);
    }
}

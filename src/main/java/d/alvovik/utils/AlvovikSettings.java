/*
 * Stores two server settings, the idle time and the concurrent-thread limit, through
 * SimpleSettings keyed by this class, and checks Android permissions. Each getter passes a
 * fallback value alongside its key, and each setter writes to the same key its getter reads.
 */
package d.alvovik.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import d.sp.simplesettings.SimpleSettingsProvider;

public class AlvovikSettings extends SimpleSettingsProvider {

    public static final int FILE_BUFFER = 8192;

    private static final String PKEY_SERVER_MAX_IDLE_TIME =
            "server.max_idle_time";
    private static final String PKEY_SERVER_SECURITY_MAX_CONCURRENT_THREADS =
            "server.security.max_concurrent_threads";

    public static int getServerMaxConcurrentThreads(Context context) {
        return SimpleSettings.getInt(context, AlvovikSettings.class,
                PKEY_SERVER_SECURITY_MAX_CONCURRENT_THREADS, 10);
    }

    public static int getServerMaxIdleTime(Context context) {
        // The fallback of 600000 is ten minutes if read as milliseconds, the unit the setter's
        // parameter name suggests: 600000 / 1000 = 600 s = 10 min.
        return SimpleSettings.getInt(context, AlvovikSettings.class,
                PKEY_SERVER_MAX_IDLE_TIME, 600000);
    }

    /**
     * Returns false at the first denied permission and skips the rest. With no arguments the loop
     * never runs, so the result is true.
     */
    public static boolean hasPermissions(Context context,
                                         String... permissions) {
        for (String permission : permissions) {
            // checkCallingOrSelfPermission checks the caller of an incoming IPC call when there is
            // one, and otherwise this app itself.
            if (context.checkCallingOrSelfPermission(permission)
                    == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    public static void setServerMaxConcurrentThreads(Context context, int val) {
        SimpleSettings.setValue(context, AlvovikSettings.class,
                PKEY_SERVER_SECURITY_MAX_CONCURRENT_THREADS, val);
    }

    public static void setServerMaxIdleTime(Context context, int ms) {
        SimpleSettings.setValue(context, AlvovikSettings.class,
                PKEY_SERVER_MAX_IDLE_TIME, ms);
    }

    @Override
    public String getDatabaseFileName() {
        // The provider's settings are tied to the file name returned here, so keeping it fixed
        // keeps stored values reachable.
        return "hu-tieu.settings.2412b62e-466e-11e3-8154-001fd0ca4f8c";
    }

}

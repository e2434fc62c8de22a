/*
 * Reads and writes one boolean, the pirate-mode flag, through the SimpleSettingsProvider base
 * class, keyed by this class and stored in the file named by getDatabaseFileName.
 */
package d.calderix;

import android.content.Context;
import android.util.Log;

import d.sp.simplesettings.SimpleSettingsProvider;

public class UkSettings extends SimpleSettingsProvider {

    private static final String CLASSNAME = "d.calderix.UkSettings";
    private static final String PKEY_SECURITY_PIRATE_MODE = "security.pirate_mode";

    public static boolean isPirateMode(Context context) {
        try {
            // A key that was never written reads as false, so only a failing read turns the mode
            // on.
            return SimpleSettingsProvider.SimpleSettings.getXBoolean(context, UkSettings.class, PKEY_SECURITY_PIRATE_MODE, false);
        } catch (Throwable e) {
            Log.e(Uk.TAG, e.getMessage(), e);
            // Treat unreadable settings as pirate mode
            return true;
        }
    }

    public static void setPirateMode(Context context, boolean flag) {
        try {
            SimpleSettingsProvider.SimpleSettings.setXValue(context, UkSettings.class, PKEY_SECURITY_PIRATE_MODE, flag);
        } catch (Throwable e) {
            // Write failures are only logged, so callers cannot tell whether the flag was stored.
            Log.e(Uk.TAG, e.getMessage(), e);
        }
    }

    @Override
    public String getDatabaseFileName() {
        return Uk.LIB_CODE_NAME + ".settings." + Uk.UUID;
    }
}

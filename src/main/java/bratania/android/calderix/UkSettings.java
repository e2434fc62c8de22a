/*
 * Stores the boolean pirate-mode flag under a fixed key through the SimpleSettingsProvider base,
 * and provides the log tag that PirateService also uses. Writes log and swallow any error. Reads
 * report pirate mode whenever the setting cannot be read.
 */
package bratania.android.calderix;

import android.content.Context;
import android.util.Log;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

public class UkSettings extends SimpleSettingsProvider {

    private static final String CLASS_NAME = UkSettings.class.getName();

    static final String LOG_TAG = "UK_633E9B67_21.1.0";

    private static final String KEY_PIRATE_MODE = "security.pirate_mode";

    /**
     * Any failure is logged and dropped, so callers cannot tell whether the value was stored.
     */
    public static void setPirateMode(Context context, boolean value) {
        try {
            Settings.put(context, UkSettings.class, KEY_PIRATE_MODE, value);
        } catch (Throwable e) {
            Log.e(UkSettings.LOG_TAG, e.getMessage(), e);
        }
    }// setPirateMode()

    /**
     * An unset key reads as false, while an exception reads as true.
     */
    public static boolean isPirateMode(Context context) {
        try {
            return Settings.getBoolean(context, UkSettings.class, KEY_PIRATE_MODE, false);
        } catch (Throwable e) {
            Log.e(UkSettings.LOG_TAG, e.getMessage(), e);
        }

        return true;
    }// isPirateMode()

    /**
     * Authority that the base provider uses to address this settings store.
     */
    @Override
    protected String getAuthority() {
        return "uyen-kha.settings.9bb14fb9-a92d-497e-8147-7cc41bdd8305";
    }// getAuthority()
}

/*
 * Keeps one long value per promotion code in a settings store whose file name getDatabaseFileName
 * gives. Getter and setter build the same key, a fixed prefix plus the SHA-1 hash of the code's
 * bytes, so a value put for a code is read back for that code.
 */
package bratania.android.hbprofile.utils;

import android.content.Context;
import android.util.Log;

import bratania.android.crypto.Crypto;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.security.NoSuchAlgorithmException;

public final class HbpSettings extends SimpleSettingsProvider {

    /**
     * Returns -1 when nothing is stored or hashing throws NoSuchAlgorithmException; a null code
     * throws NullPointerException at getBytes.
     */
    public static long getLastPromotion(Context context, String code) {
        long result = -1;
        try {
            result =  Preferences.getLong(context, settingsClass, "3ec10b4d-0cac-4b5a-b824-01f9250f3f38." + "app_last_promotion." + Crypto.hash("SHA-1", code.getBytes()), -1l);
        } catch (NoSuchAlgorithmException e) {
            Log.e("HBP_487C6EC2_18.0.3", e.getMessage(), e);
        }
        return result;
    }

    /**
     * If hashing fails, the error is only logged and nothing is stored.
     */
    public static void setLastPromotion(Context context, String code, long value) {
        try {
            Preferences.put(context, settingsClass, "3ec10b4d-0cac-4b5a-b824-01f9250f3f38." + "app_last_promotion." + Crypto.hash("SHA-1", code.getBytes()), value);
        } catch (NoSuchAlgorithmException e) {
            Log.e("HBP_487C6EC2_18.0.3", e.getMessage(), e);
        }
    }

    @Override
    protected String getDatabaseFileName() {
        return "hb-profile-settings." + "3ec10b4d-0cac-4b5a-b824-01f9250f3f38" + ".sqlite";
    }

    /**
     * Passed to every Preferences call so both methods use this provider's store.
     */
    private static final Class settingsClass = HbpSettings.class;

    /** An empty constructor. */
    public HbpSettings() {
    }
}

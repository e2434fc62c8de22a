/*
 * Reads a URI query parameter and parses it as a double, float, int or long, returning a default
 * when the parameter is absent or empty. The shorter overloads use zero as that default.
 */
package d.sp.utils;

import android.net.Uri;
import android.text.TextUtils;

/**
 * <code>Uri</code> helper methods.
 */
@SuppressWarnings("WeakerAccess")
public final class Uris {



    private Uris() {
    }



    public static double getDoubleQueryParameter(Uri uri, String key, double defaultValue) {
        String param = uri.getQueryParameter(key);
        // Example: for "?n=7" and key n this returns 7.0, while "?n=" or no n gives defaultValue.
        // Text that is not a number makes parseDouble throw NumberFormatException instead of
        // falling back to the default.
        return (TextUtils.isEmpty(param) ? defaultValue : Double.parseDouble(param));
    }

    public static double getDoubleQueryParameter(Uri uri, String key) {
        return getDoubleQueryParameter(uri, key, 0D);
    }

    public static float getFloatQueryParameter(Uri uri, String key, float defaultValue) {
        String param = uri.getQueryParameter(key);
        return (TextUtils.isEmpty(param) ? defaultValue : Float.parseFloat(param));
    }

    public static float getFloatQueryParameter(Uri uri, String key) {
        return getFloatQueryParameter(uri, key, 0F);
    }

    public static int getIntQueryParameter(Uri uri, String key, int defaultValue) {
        String param = uri.getQueryParameter(key);
        // Integer.parseInt rejects decimals such as "7.5", and values outside the int range, with
        // NumberFormatException.
        return (TextUtils.isEmpty(param) ? defaultValue : Integer.parseInt(param));
    }

    public static int getIntQueryParameter(Uri uri, String key) {
        return getIntQueryParameter(uri, key, 0);
    }

    public static long getLongQueryParameter(Uri uri, String key, long defaultValue) {
        String param = uri.getQueryParameter(key);
        return (TextUtils.isEmpty(param) ? defaultValue : Long.parseLong(param));
    }

    public static long getLongQueryParameter(Uri uri, String key) {
        return getLongQueryParameter(uri, key, 0L);
    }


}

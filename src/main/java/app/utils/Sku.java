/*
 * Defines the app's in-app product SKUs and a developer payload check: generation writes the
 * current time in milliseconds, a colon, then the SHA-512 digest of that time text in base 36, and
 * verification recomputes the digest from the part before the first colon and compares it with the
 * rest.
 */
package app.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * SKUs used in this app.
 *
 */
public final
class Sku
        extends iab.Sku
        implements Serializable {

    public static final Sku NO_ADS_1 = new Sku ("no_ads_1");

    private static final String DEVELOPER_PAYLOAD_SEPARATOR = ":";

    public
    Sku (String id) {
        // Lower-casing means "No_Ads_1" and "no_ads_1" give the same id.
        super (id.toLowerCase (Locale.getDefault ()), Type.PRODUCT);
    }

    @Override
    public String
    generate_developer_payload () {
        StringBuilder sb = new StringBuilder (Long.toString (System.currentTimeMillis ()));

        try {
            MessageDigest md = MessageDigest.getInstance ("SHA-512");
            md.update (sb.toString ().getBytes ());
            // Signum 1 keeps the digest non-negative, so the base-36 text has no minus sign.
            sb.append (Sku.DEVELOPER_PAYLOAD_SEPARATOR)
              .append (new BigInteger (1, md.digest ()).toString (36));
        } catch (Throwable t) { Log.e ("APKS#121/7.3.11", t.getMessage (), t);
            throw new RuntimeException (t);
        }

        return sb.toString ();
    }

    @Override
    public boolean
    verify_developer_payload (String developer_payload) {
        if (TextUtils.isEmpty (developer_payload)) return false;

        try {
            // Limit 2 splits at the first colon only; a payload without one yields one fragment,
            // frags[1] throws, and false is returned.
            final String[] frags = developer_payload.split (Sku.DEVELOPER_PAYLOAD_SEPARATOR, 2);
            final MessageDigest md = MessageDigest.getInstance ("SHA-512");
            md.update (frags[0].getBytes ());
            return TextUtils.equals (frags[1], new BigInteger (1, md.digest ()).toString (36));
        } catch (Throwable e) { Log.e ("APKS#121/7.3.11", e.getMessage (), e); }

        return false;
    }

    private static final long serialVersionUID = 0L;
}

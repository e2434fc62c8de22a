/*
 * Builds and launches share intents whose stream URIs ShareContract generates for a raw resource
 * id or an asset name. It also reads a shared URI's display name and size through the
 * ContentResolver, and issues and checks short-lived passports. A passport is the elapsed-realtime
 * clock encrypted by JrAE with a fresh 16-byte iv; the iv and the ciphertext are each written with
 * Base36.toBase36 and joined by a newline. validatePassport splits the passport, decrypts it and
 * accepts it only if it is under a minute old. The overload chains default the provider class to
 * ShareProvider and the display name and mime type to null.
 */
package d.alvovik;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import d.alvovik.utils.MimeTypes;
import d.jrae.Base36;
import d.jrae.JrAE;

import java.security.SecureRandom;
import java.util.ArrayList;

public class ShareProviderUtils {
    /**
     * One minute, measured on the elapsed-realtime clock.
     */
    public static final long MAX_DELTA_TIME_FOR_PASSPORT = 60 * 1000L;
    /**
     * Passed as the JrAE selector both when encrypting and when decrypting, so validatePassport
     * can read what genPassport wrote.
     */
    private static final int BYTE_ENCODING = 1;
    private static final int IV_SIZE = 16;

    private ShareProviderUtils() {
    }

    public static Uri attachPassport(final Context context, final Uri uri) {
        return attachPassport(context, uri.buildUpon()).build();
    }

    public static Uri.Builder attachPassport(final Context context, final Uri.Builder builder) {
        // appendQueryParameter encodes the value, so the newline survives, and
        // Uri.getQueryParameter decodes it again.
        return builder.appendQueryParameter("passport", genPassport(context));
    }

    public static Intent createSendIntent(final Context context, final int resId,
            final boolean secured) {
        return createSendIntent(context, resId, secured, null);
    }

    public static Intent createSendIntent(final Context context, final int resId,
            final boolean secured, final String displayName) {
        return createSendIntent(context, resId, secured, displayName, null);
    }

    public static Intent createSendIntent(final Context context, final int resId,
            final boolean secured, final String displayName, final String mimeType) {
        return createSendIntent(context, ShareProvider.class, resId, secured, displayName,
                mimeType);
    }

    public static Intent createSendIntent(final Context context,
            final Class<? extends ContentProvider> clazz, final int resId, final boolean secured) {
        return createSendIntent(context, clazz, resId, secured, null);
    }

    public static Intent createSendIntent(final Context context,
            final Class<? extends ContentProvider> clazz, final int resId, final boolean secured,
            final String displayName) {
        return createSendIntent(context, clazz, resId, secured, displayName, null);
    }

    public static Intent createSendIntent(final Context context,
            final Class<? extends ContentProvider> clazz, final int resId, final boolean secured,
            final String displayName, final String mimeType) {
        final Uri uri;
        // With no display name the URI identifies the resource by id; otherwise it also carries
        // the display name.
        if (TextUtils.isEmpty(displayName)) {
            uri = ShareContract.genContentIdUri(context, clazz, resId, secured, mimeType);
        } else {
            uri = ShareContract.genContentNameUri(context, clazz, resId, secured, displayName,
                    mimeType);
        }

        String theMimeType;
        // An explicit mimeType wins. Without a display name, mimeType is used as given, even null.
        // For example, "report.pdf" with no mimeType takes the type from
        // MimeTypes.getUri("report.pdf").
        if (TextUtils.isEmpty(displayName) || !TextUtils.isEmpty(mimeType)) {
            theMimeType = mimeType;
        } else {
            theMimeType = MimeTypes.getUri(displayName);
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // setTypeAndNormalize lowercases the type, and a null type leaves the intent without one.
        intent.setTypeAndNormalize(theMimeType);

        return intent;
    }

    public static Intent createSendIntent(final Context context, final String resourceAssert,
            final boolean secured) {
        return createSendIntent(context, resourceAssert, secured, null);
    }

    public static Intent createSendIntent(final Context context, final String resourceAssert,
            final boolean secured, final String displayName) {
        return createSendIntent(context, resourceAssert, secured, displayName, null);
    }

    public static Intent createSendIntent(final Context context, final String resourceAssert,
            final boolean secured, final String displayName, final String mimeType) {
        return createSendIntent(context, ShareProvider.class, resourceAssert, secured, displayName,
                mimeType);
    }

    public static Intent createSendIntent(final Context context,
            final Class<? extends ContentProvider> clazz, final String resourceAssert,
            final boolean secured) {
        return createSendIntent(context, clazz, resourceAssert, secured, null);
    }

    public static Intent createSendIntent(final Context context,
            final Class<? extends ContentProvider> clazz, final String resourceAssert,
            final boolean secured, final String displayName) {
        return createSendIntent(context, clazz, resourceAssert, secured, displayName, null);
    }

    public static Intent createSendIntent(final Context context,
            final Class<? extends ContentProvider> clazz, final String resourceAssert,
            final boolean secured, final String displayName, final String mimeType) {
        final Uri uri;
        // Same rules as the resource-id variant, but with an asset URI when no display name is
        // given.
        if (TextUtils.isEmpty(displayName)) {
            uri = ShareContract.genContentAssetUri(context, clazz, resourceAssert, secured,
                    mimeType);
        } else {
            uri = ShareContract.genContentNameUri(context, clazz, resourceAssert, secured,
                    displayName, mimeType);
        }

        String theMimeType;
        if (TextUtils.isEmpty(displayName) || !TextUtils.isEmpty(mimeType)) {
            theMimeType = mimeType;
        } else {
            theMimeType = MimeTypes.getUri(displayName);
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setTypeAndNormalize(theMimeType);

        return intent;
    }

    public static Intent createSendMultipleIntent(final String mimeType, final Uri... uris) {
        // Copied because putParcelableArrayListExtra accepts only an ArrayList.
        final ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (final Uri uri : uris) {
            uriList.add(uri);
        }

        return createSendMultipleIntent(mimeType, uriList);
    }

    public static Intent createSendMultipleIntent(final String mimeType,
            final ArrayList<Uri> uris) {
        String theMimeType = mimeType;
        if (TextUtils.isEmpty(mimeType)) {
            theMimeType = "*/*";
        }

        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        intent.setTypeAndNormalize(theMimeType);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        return intent;
    }

    public static String genPassport(final Context context) {
        // For example, 123456 milliseconds since boot becomes the bytes of "123456".
        final byte[] clearMsg = Long.toString(SystemClock.elapsedRealtime()).getBytes();
        final byte[] iv = SecureRandom.getSeed(IV_SIZE);

        // validatePassport splits on this newline: iv first, ciphertext second.
        return Base36.toBase36(iv) + "\n"
                + Base36.toBase36(JrAE.encrypt(context, BYTE_ENCODING, iv, clearMsg));
    }

    public static boolean getBooleanQueryParameter(final Uri uri, final String key) {
        return getBooleanQueryParameter(uri, key, false);
    }

    public static boolean getBooleanQueryParameter(final Uri uri, final String key,
            final boolean defaultValue) {
        // Only the exact text "true" counts as true, so "TRUE" or "1" give false; a missing or
        // empty value gives the default.
        final String value = uri.getQueryParameter(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        } else {
            return Boolean.TRUE.toString().equals(value);
        }
    }

    public static String getDisplayName(final Context context, final Uri uri) {
        final Cursor cursor = context.getContentResolver().query(uri,
                new String[] {
                    OpenableColumns.DISPLAY_NAME
                },
                null, null, null);
        try {
            // Returns the first row's name, or null when the query gives no cursor or no rows.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public static String getQueryParameter(final Uri uri, final String key) {
        // Returns null when the key is absent; ShareProviderServer reads res_asset and res_id
        // through this.
        final String value = uri.getQueryParameter(key);

        return value;
    }

    public static long getSize(final Context context, final Uri uri) {
        final Cursor cursor = context.getContentResolver().query(uri,
                new String[] {
                    OpenableColumns.SIZE
                },
                null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Returned when the query gives no cursor or no rows.
        return -1L;
    }

    public static void send(final Context context, final int resId, final boolean secured) {
        send(context, resId, secured, null);
    }

    public static void send(final Context context, final int resId, final boolean secured,
            final String displayName) {
        send(context, resId, secured, displayName, null);
    }

    public static void send(final Context context, final int resId, final boolean secured,
            final String displayName, final String mimeType) {
        send(context, ShareProvider.class, resId, secured, displayName, mimeType);
    }

    public static void send(final Context context, final Class<? extends ContentProvider> clazz,
            final int resId, final boolean secured) {
        send(context, clazz, resId, secured, null);
    }

    public static void send(final Context context, final Class<? extends ContentProvider> clazz,
            final int resId, final boolean secured, final String displayName) {
        send(context, clazz, resId, secured, displayName, null);
    }

    public static void send(final Context context, final Class<? extends ContentProvider> clazz,
            final int resId, final boolean secured, final String displayName,
            final String mimeType) {
        context.startActivity(createSendIntent(context, clazz, resId, secured, displayName,
                mimeType));
    }

    public static void send(final Context context, final Class<? extends ContentProvider> clazz,
            final String resourceAssert, final boolean secured) {
        send(context, clazz, resourceAssert, secured, null);
    }

    public static void send(final Context context, final Class<? extends ContentProvider> clazz,
            final String resourceAssert, final boolean secured, final String displayName) {
        send(context, clazz, resourceAssert, secured, displayName, null);
    }

    /**
     * Despite its name, resId here is an asset name and goes to the String overload of
     * createSendIntent.
     */
    public static void send(final Context context, final Class<? extends ContentProvider> clazz,
            final String resId, final boolean secured, final String displayName,
            final String mimeType) {
        context.startActivity(createSendIntent(context, clazz, resId, secured, displayName,
                mimeType));
    }

    public static void send(final Context context, final String resourceAssert,
            final boolean secured) {
        send(context, resourceAssert, secured, null);
    }

    public static void send(final Context context, final String resourceAssert,
            final boolean secured, final String displayName) {
        send(context, resourceAssert, secured, displayName, null);
    }

    public static void send(final Context context, final String resourceAssert,
            final boolean secured, final String displayName, final String mimeType) {
        send(context, ShareProvider.class, resourceAssert, secured, displayName, mimeType);
    }

    public static void sendMultiple(final Context context, final String mimeType,
            final ArrayList<Uri> uris) {
        context.startActivity(createSendMultipleIntent(mimeType, uris));
    }

    public static void sendMultiple(final Context context, final String mimeType,
            final Uri... uris) {
        context.startActivity(createSendMultipleIntent(mimeType, uris));
    }

    /**
     * Returns true only for a passport whose decrypted timestamp is between zero and just under 60
     * seconds old on this device's elapsed-realtime clock.
     */
    public static boolean validatePassport(final Context context, final String passport) {
        if (TextUtils.isEmpty(passport)) {
            return false;
        }

        final long currentTime = SystemClock.elapsedRealtime();

        try {
            // With fewer than two parts, parts[1] throws, and the catch below returns false.
            final String[] parts = passport.split("[\n]");

            final String decryptedTimeStamp = new String(JrAE.decrypt(context, BYTE_ENCODING,
                    Base36.toBytes(parts[0]), Base36.toBytes(parts[1]), null));
            final long timestamp = Long.parseLong(decryptedTimeStamp);
            final long delta = currentTime - timestamp;

            // With the current time at 200000, a stamp of 150000 gives 50000 and passes, 130000
            // gives 70000 and fails, and a stamp later than now gives a negative delta and fails.
            if (delta >= 0 && delta < MAX_DELTA_TIME_FOR_PASSPORT) {
                return true;
            }
        } catch (final Throwable e) {
        }

        return false;
    }
}

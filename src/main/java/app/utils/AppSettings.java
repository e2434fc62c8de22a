/*
 * Static holder for app-wide constants and preferences. Most values are read and written through
 * SimpleSettings under string keys with fixed defaults. The foreground-services warning flag
 * instead lives in the default ShitCfg store, reached by blocking on a coroutine. Failures there
 * are logged and treated as "show the warning". A helper also creates uniquely named temporary
 * files in the app's cache directory.
 */
package app.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import app.kit.ShitCfg;

import d.nairud.Bytes;
import d.nairud.Nairud;
import d.sp.simplesettings.SimpleSettingsProvider.SimpleSettings;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

import org.jetbrains.annotations.NotNull;

/**
 * App's preferences.
 */
public final class AppSettings
{
    /** Class name. */
    private static final String CLASSNAME =
            AppSettings.class.getName ();

    /**
     * Directory names only; callers resolve them against whatever base directory they choose.
     */
    public static final String TEMP_DIR_NAME = "tmp";
    public static final String INTERNAL_USER_KEYSTORE_DIR = "user-keystores";

    public static final int FILE_IO_BUFFER = 32 * 1024; // 32 KiB.

    public static final int LIST_ITEM_INFO_CACHE = 99;

    public static final String FILE_EXT_JKS = "jks";

    private static final String KEY_THEME = "theme";
    private static final String KEY_ENABLE_ZIP_ALIGN = "enable_zip_align";
    private static final boolean KEY_ENABLE_ZIP_ALIGN_DEFAULT = false;
    /**
     * 369 days is 369 × 86,400,000 = 31,881,600,000 ms, which fits comfortably in a long.
     */
    public static final long PRO_ACCOUNT_EXPIRATION_PERIOD = TimeUnit.DAYS.toMillis(369); // About 1 year.
    private static final String KEY_INTERSTITIAL_AD_LAST_VIEWED = "interstitial_ad_last_viewed";
    /**
     * Five minutes is 300,000 ms; the one-second period below is 1,000 ms.
     */
    public static final long INTERSTITIAL_AD_SHOW_TIME_PERIOD = TimeUnit.MINUTES.toMillis(5);
    public static final long UI_CONTROL_MIN_UPDATE_PERIOD = TimeUnit.SECONDS.toMillis(1);
    /**
     * This key is stored in the ShitCfg store rather than SimpleSettings, which is why it is a
     * Bytes value instead of a String like the other keys.
     */
    private static final Bytes KEY_SHOW_FG_SERVICES_WARNING = new Bytes("show-fg-services-warning");
    private static final String KEY_PRO_ACCOUNT = "pro_account";

    /**
     * By default, v1 and v2 signing are on and v3 and v4 are off.
     */
    private static final String KEY_ENABLE_SIGNING_V1 = "enable_signing_v1";
    private static final boolean KEY_ENABLE_SIGNING_V1_DEFAULT = true;

    private static final String KEY_ENABLE_SIGNING_V2 = "enable_signing_v2";
    private static final boolean KEY_ENABLE_SIGNING_V2_DEFAULT = true;

    private static final String KEY_ENABLE_SIGNING_V3 = "enable_signing_v3";
    private static final boolean KEY_ENABLE_SIGNING_V3_DEFAULT = false;
    private static final String KEY_ENABLE_SIGNING_V4 = "enable_signing_v4";
    private static final boolean KEY_ENABLE_SIGNING_V4_DEFAULT = false;

    /**
     * Private so the class is used only through its static members.
     */
    private AppSettings ()
    {
    }

    /**
     * Reads the flag; a missing, empty or unreadable value means the warning should be shown.
     */
    public static boolean should_show_fg_services_warning (@NotNull Context context)
    {
        try
        {
            // runBlocking holds the calling thread until the store's get finishes, then the result
            // is cast to Nairud.
            Nairud nairud = (Nairud) BuildersKt.runBlocking (EmptyCoroutineContext.INSTANCE
                    , (scope, continuation) -> ShitCfg.make_default (context)
                            .get (KEY_SHOW_FG_SERVICES_WARNING, continuation));
            // A Nairud reporting is_none counts as unset, the same as null.
            if (nairud != null && !nairud.is_none ())
            {
                return nairud.getAs_bool ();
            }

            return true;
        }
        catch (Throwable e)
        {
            // Any Throwable, including a failed cast or read, is logged and falls through to
            // showing the warning.
            Log.e ("APKS#201/7.4.4", e.getMessage (), e);
            return true;
        }
    }

    public static void store_show_fg_services_warning (@NotNull Context context, boolean show)
    {
        try
        {
            // Blocks until the write completes; the boolean is wrapped by Nairud.Companion.from
            // before storing.
            BuildersKt.runBlocking (EmptyCoroutineContext.INSTANCE
                    , (scope, continuation) -> ShitCfg.make_default (context)
                            .set (KEY_SHOW_FG_SERVICES_WARNING
                                    , Nairud.Companion.from (show)
                                    , continuation));
        }
        catch (Throwable e)
        {
            // A failed write is only logged, so the caller cannot tell; the next read then sees
            // the old value or the default true.
            Log.e ("APKS#201/7.4.4", e.getMessage (), e);
        }
    }

    public static Theme getTheme(@NonNull final Context context)
    {
        // Theme id 1 is the default when nothing is stored. An id that Theme.fromId cannot map,
        // such as a stored 7 with no matching theme, also falls back to id 1.
        Theme ret = Theme.fromId(SimpleSettings.getInt(context, KEY_THEME, 1));
        if (ret == null)
        {
            ret = Theme.fromId(1);
        }

        return ret;
    }

    public static void setTheme(@NonNull final Context context, final Theme theme)
    {
        // Only the theme's id is persisted, so theme must be non-null.
        SimpleSettings.setValue(context, KEY_THEME, theme.id);
    }

    public static boolean isZipAlignEnabled(@NonNull final Context context)
    {
        return SimpleSettings.getBoolean(context, KEY_ENABLE_ZIP_ALIGN, KEY_ENABLE_ZIP_ALIGN_DEFAULT);
    }

    public static void setZipAlignEnabled(@NonNull final Context context, final boolean enabled)
    {
        SimpleSettings.setValue(context, KEY_ENABLE_ZIP_ALIGN, enabled);
    }

    public static boolean isProAccount(@NonNull final Context context)
    {
        // Pairs with setProAccount; both use the X accessors rather than the plain ones the other
        // keys use, and the value is false when unset.
        return SimpleSettings.getXBoolean(context, KEY_PRO_ACCOUNT, false);
    }

    public static void setProAccount(@NonNull final Context context, final boolean paid)
    {
        SimpleSettings.setXValue(context, KEY_PRO_ACCOUNT, paid);
    }

    public static long getInterstitialAdLastViewed(@NonNull final Context context)
    {
        // Returns 0 when nothing has been stored; the value is whatever millisecond count the
        // setter last saved.
        return SimpleSettings.getLong(context, KEY_INTERSTITIAL_AD_LAST_VIEWED, 0L);
    }

    public static void setInterstitialAdLastViewed(@NonNull final Context context, final long ms)
    {
        SimpleSettings.setValue(context, KEY_INTERSTITIAL_AD_LAST_VIEWED, ms);
    }

    /**
     * Each signing-version flag has a getter/setter pair over its own key, with defaults from the
     * constants above.
     */
    public static boolean is_signing_v1_enabled (@NotNull Context context)
    {
        return SimpleSettings.getBoolean (context
                , KEY_ENABLE_SIGNING_V1
                , KEY_ENABLE_SIGNING_V1_DEFAULT);
    }

    public static void set_signing_v1_enabled (@NotNull Context context, boolean enabled)
    {
        SimpleSettings.setValue (context, KEY_ENABLE_SIGNING_V1, enabled);
    }

    public static boolean is_signing_v2_enabled (@NotNull Context context)
    {
        return SimpleSettings.getBoolean (context
                , KEY_ENABLE_SIGNING_V2
                , KEY_ENABLE_SIGNING_V2_DEFAULT);
    }

    public static void set_signing_v2_enabled (@NotNull Context context, boolean enabled)
    {
        SimpleSettings.setValue (context, KEY_ENABLE_SIGNING_V2, enabled);
    }

    public static boolean is_signing_v3_enabled (@NotNull Context context)
    {
        return SimpleSettings.getBoolean (context
                , KEY_ENABLE_SIGNING_V3
                , KEY_ENABLE_SIGNING_V3_DEFAULT);
    }

    public static void set_signing_v3_enabled (@NotNull Context context, boolean enabled)
    {
        SimpleSettings.setValue (context, KEY_ENABLE_SIGNING_V3, enabled);
    }

    public static boolean is_signing_v4_enabled (@NotNull Context context)
    {
        return SimpleSettings.getBoolean (context
                , KEY_ENABLE_SIGNING_V4
                , KEY_ENABLE_SIGNING_V4_DEFAULT);
    }

    public static void set_signing_v4_enabled (@NotNull Context context, boolean enabled)
    {
        SimpleSettings.setValue (context, KEY_ENABLE_SIGNING_V4, enabled);
    }

    @NotNull
    public static File new_cache_file (@NotNull Context context) throws IOException
    {
        // The random UUID prefix keeps names distinct, and the null suffix makes Java use ".tmp".
        // The file is created empty in the cache directory, and an IOException is thrown if it
        // cannot be created.
        return File.createTempFile (UUID.randomUUID().toString()
                , null
                , context.getCacheDir());
    }
}

/*
 * Hosts the app's main screen: a toolbar, a navigation drawer and the main fragment, plus the
 * menus, dialogs and activity results behind them. Drawer and menu choices open Fad7 dialogs
 * tagged with a task id, and every button press comes back through handleFad7Msg, which switches
 * on that id. Launched activities return through onActivityResult, where Request maps the integer
 * code back to a constant before handleActivityResultRequest acts on it. A Timer and a
 * package-event receiver live as long as the activity and are both released in onDestroy. The
 * public static trampolines at the end let the listener classes in other packages reach the
 * private members.
 */
package app.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.R;
import app.fragments.AdFragment;
import app.fragments.FragmentCouponCodeVerifier;
import app.fragments.FragmentOfApps;
import app.fragments.FragmentOfInstallerOfSplitApks;
import app.fragments.MainFragment;
import app.kit.DickApps;
import app.kit.DickPermissions;
import app.providers.XFilesProvider;
import app.utils.AppSettings;
import app.utils.DikSaf;
import app.utils.Sku;
import app.utils.Ssaf;
import app.utils.Theme;

import com.google.android.material.navigation.NavigationView;

import d.ads.AdConsent;
import d.apps.AppIconProvider;
import d.ass.App;
import d.fad7.ActivityWithFragments;
import d.fad7.Fad7;
import d.fad7.fragments.InputDialog;
import d.fad7.utils.Themes;
import d.gi3.Gi3;
import d.alvovik.ShareProviderUtils;
import iab.IabActivity;
import d.recent_updates.AdapterOfRecentUpdates.RecentUpdates;
import d.recent_updates.FragmentOfRecentUpdates;
import d.res.DickBundle;
import d.res.DickToast;
import d.res.IO;
import d.res.Ru;
import d.res.Views;
import d.res.intents.Intents;
import d.sp.utils.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

import rxe.privacy_policy.PrivacyPolicyFragment;
import rxe.privacy_policy.TraOnPrivacyPolicy;

import self.LogInstalledApps;

import unnamed.MainActivityClickListener;
import unnamed.MainActivityListener;
import unnamed.MainActivityTask;
import unnamed.MainDialogClickHandler;
import unnamed.MainDialogClickListener;
import unnamed.StringHelpers;

public final class MainActivity extends BaseAdsActivity {

    /**
     * Prefix shared by every task id and argument key below, so handleFad7Msg can route dialog
     * callbacks by exact string match.
     */
    private static final String ID = "30c44e36-d92e8d3b-51b21e7c-c80a9d9f.MainActivity";
    private static final String CLASSNAME = MainActivity.class.getName();

    /**
     * Private broadcast action: showFullFeaturesPurchase sends it, shouldUseGi3 subscribes to it,
     * and onReceiveGi3Broadcast answers it with the remove-ads dialog.
     */
    private static final String INTERNAL_ACTION_SHOW_FULL_FEATURES_PURCHASE =
            StringHelpers.concatStrings(CLASSNAME, ".INTERNAL.SHOW_FULL_FEATURES_PURCHASE");

    /**
     * The filename that app will use to save to
     */
    private static final String OUTPUT_AMATEUR_VERSION_FILE_NAME =
            String.format("apk-signer_amateur-version_#%d_%s.apk", 201, "7.4.4");

    /**
     * Boolean extra put on this activity's own intent while an interstitial is on screen, so the
     * export confirmation can be shown once the ad closes.
     */
    private static final String EXTRA_USER_DEMANDED_TO_EXPORT_APK_SIGNER_JAR =
            StringHelpers.concatStrings(CLASSNAME, ".USER_DEMANDED_TO_EXPORT_APK_SIGNER_JAR");

    /*================*
     * TASK CONSTANTS *
     *================*/
    private static final String
            TASK_SET_THEME = ID + ".set_theme",
            TASK_EXTRA_URI = ID + ".TASK_EXTRA_URI",
            TASK_EXTRA_HASH = ID + ".TASK_EXTRA_HASH",
            TASK_OF_ENTERING_COUPON_CODE = ID + ".TASK_OF_ENTERING_COUPON_CODE",
            TASK_OF_ENTERING_HASH_TO_HIDE_FG_SERVICES_WARNING =
                    ID + ".TASK_OF_ENTERING_HASH_TO_HIDE_FG_SERVICES_WARNING",
            TASK_OF_OPENING_AMATEUR_OR_DICK_VERSION =
                    ID + ".TASK_OF_OPENING_AMATEUR_OR_DICK_VERSION",
            TASK_OF_OPENING_FILE_MANAGER_AT_NEWLY_EXTRACTED_AMATEUR_APK =
                    ID + ".TASK_OF_OPENING_FILE_MANAGER_AT_NEWLY_EXTRACTED_AMATEUR_APK",
            TASK_REMOVE_ADS_VIA_IAB = ID + ".remove_ads_via_iab",
            TASK_EXPORT_DESKTOP_APK_SIGNER_APP = ID + ".export_desktop_apk_signer_app"
            ;

    /**
     * START rather than LEFT, so the drawer opens from the side that matches the layout direction,
     * including right-to-left locales.
     */
    private static final int NAVIGATION_VIEW_DRAWER_GRAVITY = GravityCompat.START;

    /**
     * Activity request codes; dispatch turns a returned integer back into one of these constants
     * before any result handling runs.
     */
    public enum Request {

        CONSUME_PURCHASE,
        PURCHASE_ADS,
        INSTALL_APK,
        INSTALL_SPLIT_APKS,
        EXTRACT_AMATEUR_VERSION,
        POST_NOTIFICATIONS_PERMISION,
        ;

        /**
         * Gives the integer to pass to startActivityForResult or requestPermissions for a
         * constant.
         */
        public static int codeOf(Request request) {
            return request.code();
        }

        /**
         * Looks up the constant for requestCode and runs resultData's callback with it; codes that
         * match no constant are silently ignored.
         */
        public static void dispatch(int requestCode, ResultDispatcher resultData) {
            match(requestCode, resultData);
        }

        /**
         * Code is ordinal plus 99, so CONSUME_PURCHASE is 99, INSTALL_APK is 101 and
         * POST_NOTIFICATIONS_PERMISION is 104; reordering or inserting constants changes every
         * later code.
         */
        private int code() {
            return (ordinal() + 99);
        }

        /**
         * Linear scan over all constants; returns true on a match even when fn is null, and any
         * Throwable thrown by fn is logged and swallowed, so a failing handler cannot crash
         * onActivityResult.
         */
        private static boolean match(int code, Fn fn) {
            for (Request r : Request.values()) {
                if (r.code() == code) {
                    if (fn != null) {
                        try {
                            fn.run(r);
                        } catch (Throwable t) {
                            Log.e("APKS#201/7.4.4", t.getMessage(), t);
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Callback run with the matched constant; the ResultDispatcher given to dispatch is used
         * as this type.
         */
        public interface Fn {
            void run(Request request);
        }
    }

    /**
     * Release notes passed to the recent-updates dialog, newest first; each entry holds a version
     * name, a release date and a string-array resource with its HTML details, and Calendar month
     * constants are used because GregorianCalendar months are zero-based.
     */
    private static final RecentUpdates[] RECENT_UPDATES = {
            // v7.4.0
            new RecentUpdates("7.4.0", new GregorianCalendar(2026, Calendar.SEPTEMBER, 15), R.array.html__update_details_of_v7_4_0),

            // v7.3.14
            new RecentUpdates("7.3.14", new GregorianCalendar(2026, Calendar.SEPTEMBER, 3), R.array.html__update_details_of_v7_3_14),

            // v7.3.13
            new RecentUpdates("7.3.13", new GregorianCalendar(2026, Calendar.AUGUST, 6), R.array.html__update_details_of_v7_3_13),

            // v7.3.12
            new RecentUpdates("7.3.12", new GregorianCalendar(2026, Calendar.JUNE, 3), R.array.html__update_details_of_v7_3_12),

            // v7.3.11
            new RecentUpdates("7.3.11", new GregorianCalendar(2026, Calendar.JANUARY, 19), R.array.html__update_details_of_v7_3_11),

            // v7.3.10
            new RecentUpdates("7.3.10", new GregorianCalendar(2025, Calendar.AUGUST, 18), R.array.html__update_details_of_v7_3_10),

            // v7.3.9
            new RecentUpdates("7.3.9", new GregorianCalendar(2025, Calendar.AUGUST, 8), R.array.html__update_details_of_v7_3_9),

            // v7.3.8
            new RecentUpdates("7.3.8", new GregorianCalendar(2025, Calendar.AUGUST, 7), R.array.html__update_details_of_v7_3_8),

            // v7.3.7
            new RecentUpdates("7.3.7", new GregorianCalendar(2025, Calendar.MARCH, 25), R.array.html__update_details_of_v7_3_7),

            // v7.3.6
            new RecentUpdates("7.3.6", new GregorianCalendar(2024, Calendar.NOVEMBER, 26), R.array.html__update_details_of_v7_3_6),

            // v7.3.5
            new RecentUpdates("7.3.5", new GregorianCalendar(2024, Calendar.NOVEMBER, 4), R.array.html__update_details_of_v7_3_5),

            // v7.3.4
            new RecentUpdates("7.3.4", new GregorianCalendar(2024, Calendar.SEPTEMBER, 2), R.array.html__update_details_of_v7_3_4),

            // v7.3.3
            new RecentUpdates("7.3.3", new GregorianCalendar(2024, Calendar.AUGUST, 28), R.array.html__update_details_of_v7_3_3),

            // v7.3.2
            new RecentUpdates("7.3.2", new GregorianCalendar(2024, Calendar.AUGUST, 28), R.array.html__update_details_of_v7_3_2),

            // v7.3.1
            new RecentUpdates("7.3.1", new GregorianCalendar(2024, Calendar.JULY, 16), R.array.html__update_details_of_v7_3_1),

            // v7.3.0
            new RecentUpdates("7.3.0", new GregorianCalendar(2024, Calendar.JUNE, 11), R.array.html__update_details_of_v7_3_0),

            // v7.2.0
            new RecentUpdates("7.2.0", new GregorianCalendar(2024, Calendar.MAY, 9), R.array.html__update_details_of_v7_2_0),

            // v7.1.9
            new RecentUpdates("7.1.9", new GregorianCalendar(2024, Calendar.JANUARY, 2), R.array.html__update_details_of_v7_1_9),

            // v7.1.8
            new RecentUpdates("7.1.8", new GregorianCalendar(2023, Calendar.DECEMBER, 18), R.array.html__update_details_of_v7_1_8),

            // v7.1.7
            new RecentUpdates("7.1.7", new GregorianCalendar(2023, Calendar.SEPTEMBER, 9), R.array.html__update_details_of_v7_1_7),

            // v7.1.6
            new RecentUpdates("7.1.6", new GregorianCalendar(2023, Calendar.JULY, 29), R.array.html__update_details_of_v7_1_6),

            // v7.1.5
            new RecentUpdates("7.1.5", new GregorianCalendar(2023, Calendar.JUNE, 28), R.array.html__update_details_of_v7_1_5),

            // v7.1.4
            new RecentUpdates("7.1.4", new GregorianCalendar(2023, Calendar.JUNE, 2), R.array.html__update_details_of_v7_1_4),

            // v7.1.3
            new RecentUpdates("7.1.3", new GregorianCalendar(2023, Calendar.APRIL, 17), R.array.html__update_details_of_v7_1_3),

            // v7.1.2
            new RecentUpdates("7.1.2", new GregorianCalendar(2023, Calendar.APRIL, 15), R.array.html__update_details_of_v7_1_2),

            // v7.1.1
            new RecentUpdates("7.1.1", new GregorianCalendar(2023, Calendar.APRIL, 5), R.array.html__update_details_of_v7_1_1),

            // v7.1.0
            new RecentUpdates("7.1.0", new GregorianCalendar(2023, Calendar.MARCH, 27), R.array.html__update_details_of_v7_1_0),

            // v7.0.9
            new RecentUpdates("7.0.9", new GregorianCalendar(2023, Calendar.MARCH, 20), R.array.html__update_details_of_v7_0_9),

            // v7.0.8
            new RecentUpdates("7.0.8", new GregorianCalendar(2023, Calendar.MARCH, 12), R.array.html__update_details_of_v7_0_8),

            // v7.0.7
            new RecentUpdates("7.0.7", new GregorianCalendar(2023, Calendar.MARCH, 7), R.array.html__update_details_of_v7_0_7),

            // v7.0.6
            new RecentUpdates("7.0.6", new GregorianCalendar(2023, Calendar.MARCH, 6), R.array.html__update_details_of_v7_0_6),

            // v7.0.5
            new RecentUpdates("7.0.5", new GregorianCalendar(2023, Calendar.MARCH, 6), R.array.html__update_details_of_v7_0_5),

            // v7.0.4
            new RecentUpdates("7.0.4", new GregorianCalendar(2023, Calendar.FEBRUARY, 5), R.array.html__update_details_of_v7_0_4),

            // v7.0.3
            new RecentUpdates("7.0.3", new GregorianCalendar(2022, Calendar.NOVEMBER, 4), R.array.html__update_details_of_v7_0_3),

            // v7.0.2
            new RecentUpdates("7.0.2", new GregorianCalendar(2022, Calendar.NOVEMBER, 3), R.array.html__update_details_of_v7_0_2),

            // v7.0.1
            new RecentUpdates("7.0.1", new GregorianCalendar(2022, Calendar.OCTOBER, 23), R.array.html__update_details_of_v7_0_1),

            // v7.0.0
            new RecentUpdates("7.0.0", new GregorianCalendar(2022, Calendar.OCTOBER, 18), R.array.html__update_details_of_v7_0_0),

            // v6.10.3
            new RecentUpdates("6.10.3", new GregorianCalendar(2022, Calendar.JUNE, 17), R.array.html__update_details_of_v6_10_3),

            // v6.10.2
            new RecentUpdates("6.10.2", new GregorianCalendar(2022, Calendar.JUNE, 14), R.array.html__update_details_of_v6_10_2),

            // v6.10.1
            new RecentUpdates("6.10.1", new GregorianCalendar(2022, Calendar.APRIL, 27), R.array.html__update_details_of_v6_10_1),

            // v6.10.0
            new RecentUpdates("6.10.0", new GregorianCalendar(2021, Calendar.DECEMBER, 11), R.array.html__update_details_of_v6_10_0),

            // v6.9.1
            new RecentUpdates("6.9.1", new GregorianCalendar(2021, Calendar.OCTOBER, 2), R.array.html__update_details_of_v6_9_1),

            // v6.9.0
            new RecentUpdates("6.9.0", new GregorianCalendar(2021, Calendar.SEPTEMBER, 30), R.array.html__update_details_of_v6_9_0),

            // v6.8.1
            new RecentUpdates("6.8.1", new GregorianCalendar(2021, Calendar.SEPTEMBER, 7), R.array.html__update_details_of_v6_8_1),

            // v6.8.0
            new RecentUpdates("6.8.0", new GregorianCalendar(2021, Calendar.AUGUST, 19), R.array.html__update_details_of_v6_8_0),

            // v6.7.0
            new RecentUpdates("6.7.0", new GregorianCalendar(2021, Calendar.JULY, 30), R.array.html__update_details_of_v6_7_0),

            // v6.6.0
            new RecentUpdates("6.6.0", new GregorianCalendar(2021, Calendar.JULY, 5), R.array.html__update_details_of_v6_6_0),

            // v6.5.0
            new RecentUpdates("6.5.0", new GregorianCalendar(2021, Calendar.JULY, 2), R.array.html__update_details_of_v6_5_0),

            // v6.4.1
            new RecentUpdates("6.4.1", new GregorianCalendar(2021, Calendar.JULY, 1), R.array.html__update_details_of_v6_4_1),

            // v6.4.0
            new RecentUpdates("6.4.0", new GregorianCalendar(2021, Calendar.JULY, 1), R.array.html__update_details_of_v6_4_0),

            // v6.3.1
            new RecentUpdates("6.3.1", new GregorianCalendar(2021, Calendar.JUNE, 22), R.array.html__update_details_of_v6_3_1),

            // v6.3.0
            new RecentUpdates("6.3.0", new GregorianCalendar(2021, Calendar.JUNE, 20), R.array.html__update_details_of_v6_3_0),

            // v6.2.0
            new RecentUpdates("6.2.0", new GregorianCalendar(2021, Calendar.JUNE, 12), R.array.html__update_details_of_v6_2_0),

            // v6.1.0
            new RecentUpdates("6.1.0", new GregorianCalendar(2021, Calendar.MAY, 21), R.array.html__update_details_of_v6_1_0),

            // v6.0.6
            new RecentUpdates("6.0.6", new GregorianCalendar(2021, Calendar.MAY, 8), R.array.html__update_details_of_v6_0_6),

            // v6.0.5
            new RecentUpdates("6.0.5", new GregorianCalendar(2021, Calendar.MAY, 4), R.array.html__update_details_of_v6_0_5),

            // v6.0.4
            new RecentUpdates("6.0.4", new GregorianCalendar(2021, Calendar.APRIL, 30), R.array.html__update_details_of_v6_0_4),

            // v6.0.3
            new RecentUpdates("6.0.3", new GregorianCalendar(2021, Calendar.APRIL, 24), R.array.html__update_details_of_v6_0_3),

            // v6.0.2
            new RecentUpdates("6.0.2", new GregorianCalendar(2021, Calendar.APRIL, 23),
                    R.array.html__update_details_of_v6_0_2),

            // v6.0.1
            new RecentUpdates("6.0.1", new GregorianCalendar(2021, Calendar.APRIL, 20), R.array.html__update_details_of_v6_0_1),

            // v6.0.0
            new RecentUpdates("6.0.0", new GregorianCalendar(2021, Calendar.APRIL, 20), R.array.html__update_details_of_v6_0_0),

            // v5.8.1
            new RecentUpdates("5.8.1", new GregorianCalendar(2020, Calendar.NOVEMBER, 6), R.array.html__update_details_of_v5_8_1),

            // v5.8.0
            new RecentUpdates("5.8.0", new GregorianCalendar(2020, Calendar.JULY, 22), R.array.html__update_details_of_v5_8_0),

            // v5.7.0
            new RecentUpdates("5.7.0", new GregorianCalendar(2020, Calendar.JUNE, 29), R.array.html__update_details_of_v5_7_0),

            // v5.6.0
            new RecentUpdates("5.6.0", new GregorianCalendar(2020, Calendar.JUNE, 21), R.array.html__update_details_of_v5_6_0),

            // v5.5.1
            new RecentUpdates("5.5.1", new GregorianCalendar(2020, Calendar.JUNE, 15), R.array.html__update_details_of_v5_5_1),
    };

    /**
     * Runs app_list_timer_task on its own background thread; it is cancelled in onDestroy, which
     * also stops any further runs.
     */
    private final Timer timer = new Timer();
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * A TimerTask can be scheduled only once, so this task is tied to this activity instance and
     * scheduled once in onCreate.
     */
    private final TimerTask app_list_timer_task = new TimerTask() {

        // Shaped as a suspend block taking a scope and a continuation, so a method reference to it
        // can be passed to runBlocking.
        private Object syncAppDatabase(CoroutineScope scope, Continuation continuation) {
            return App.Database.Companion.sync(MainActivity.this, continuation);
        }

        // Blocks the timer thread until the app database sync finishes, so a slow sync delays the
        // next period instead of overlapping with it.
        @Override
        public void run() {
            try {
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, this::syncAppDatabase);
            } catch (Throwable ign) {
                // The catch matters: an uncaught exception in a TimerTask kills the Timer's thread
                // and no later run would happen.
                Log.e("APKS#201/7.4.4", ign.getMessage(), ign);
            }
        }
    };
    /**
     * Any package install, change, removal or replacement drops the cached app list, so the apps
     * fragment reloads it on its next read.
     */
    private final BroadcastReceiver packageEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentOfApps.clearCacheOfAppList(context);
        }
    };

    /**
     * Calls super first so the base class still sees every broadcast; only the internal
     * full-features action is handled here.
     */
    @Override
    public void onReceiveGi3Broadcast(BroadcastReceiver receiver, Intent intent, String action, Uri data)
    {
        super.onReceiveGi3Broadcast(receiver, intent, action, data);

        if (INTERNAL_ACTION_SHOW_FULL_FEATURES_PURCHASE.equals(action))
            showRemovingAdsDetailsDialog();
    }

    /**
     * Subscribes to the single internal action; the null first argument is passed unchanged to
     * Gi3.newIntentFilter.
     */
    @Override
    public IntentFilter shouldUseGi3()
    {
        return Gi3.newIntentFilter(null, INTERNAL_ACTION_SHOW_FULL_FEATURES_PURCHASE);
    }

    @Override
    public boolean onAdMobInterstitialAdClosed() {
        final MainActivity me = this;
        // Posted to the UI thread because the ad callback may not run on it.
        me.runOnUiThread(new MainActivityTask(this, 1));
        final Intent intent = getIntent();
        // The extra is present only if the export menu item was chosen while an interstitial was
        // shown; removing it afterwards makes the confirmation appear once per request.
        if (intent.getBooleanExtra(EXTRA_USER_DEMANDED_TO_EXPORT_APK_SIGNER_JAR, false))
            confirmAndExportDesktopApkSignerApp();
        intent.removeExtra(EXTRA_USER_DEMANDED_TO_EXPORT_APK_SIGNER_JAR);
        return super.onAdMobInterstitialAdClosed();
    }

    @Override
    public void onAdMobInterstitialAdLoaded() {
        super.onAdMobInterstitialAdLoaded();
        // Invalidating makes onCreateOptionsMenu run again, so menu visibility is recomputed
        // against the new ad state.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onAdMobInterstitialAdOpened() {
        super.onAdMobInterstitialAdOpened();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(NAVIGATION_VIEW_DRAWER_GRAVITY))
            drawerLayout.closeDrawer(NAVIGATION_VIEW_DRAWER_GRAVITY);
        else super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is created in onCreate, so a configuration change arriving before that point
        // is passed only to super.
        if (actionBarDrawerToggle != null)
            actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and the main fragment must be set before super.onCreate, because the views
        // looked up below come from this layout.
        assignIntentBuilder()
                .setLayoutId(R.layout.activity__main)
                .setUseToolbarAsActionBar(false)
                .setFragment(MainFragment.class, R.id.content);
        super.onCreate(savedInstanceState);

        // Submitted to the shared executor so this work stays off the UI thread.
        app.App.EXECUTOR_SERVICE.submit(new MainActivityTask(this, 0));

        // Read once here and used for both the ad fragment and the consent flow below.
        boolean is_pro_account = AppSettings.isProAccount(this);

        drawerLayout = Views.findById(this, R.id.drawer);

        navigationView = Views.findById(this, R.id.navigation);

        Toolbar toolbar = Views.findById(this, R.id.toolbar);
        Themes.applyActionBarTheme(this, toolbar);
        setSupportActionBar(toolbar);
        navigationView.setNavigationItemSelectedListener(navigationViewOnNavigationItemSelectedListener);

        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.text__open_drawer,
                R.string.text__close_drawer);

        // Registering the toggle as a drawer listener animates the toolbar icon; syncState sets
        // the icon for the drawer's current open or closed state.
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        // A failed registration is logged but does not stop startup; onDestroy's unregister is
        // guarded for the same case.
        try {
            Gi3.registerReceiver(this, packageEventReceiver,
                                 Gi3.newIntentFilter(null,
                                                     Intent.ACTION_PACKAGE_ADDED,
                                                     Intent.ACTION_PACKAGE_CHANGED,
                                                     Intent.ACTION_PACKAGE_FULLY_REMOVED,
                                                     Intent.ACTION_PACKAGE_REMOVED,
                                                     Intent.ACTION_PACKAGE_REPLACED));
        } catch (Throwable t) {
            Log.e("APKS#201/7.4.4", t.getMessage(), t);
        }

        // The header text tells which build is running and opens the version dialog when tapped; a
        // missing header view is logged instead of crashing.
        try {
            View headerView = navigationView.getHeaderView(0);
            TextView text__version_info = Views.findById(headerView, R.id.text__version_info);
            text__version_info.setText(app.App.IS_AMATEUR.get() ?
                                               R.string.text__amateur_version :
                                               R.string.text__play_store_version
            );
            text__version_info.setOnClickListener(text__version_info__on_click_listener);
        } catch (Throwable t) {
            Log.e("APKS#201/7.4.4", t.getMessage(), t);
        }

        // First run starts immediately, then repeats every 30000 ms, which is 30 seconds.
        timer.schedule(app_list_timer_task, 0, 30000);

        Log.i("APKS#201/7.4.4", "Locale: " + Locale.getDefault().getLanguage());

        // Only on a fresh start: after recreation the fragment manager restores the ad fragment
        // itself, and adding it again would stack a second copy; layouts without the ad container
        // skip this.
        if (savedInstanceState == null && !is_pro_account) {
            if (findViewById(R.id.fragment__ad) != null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment__ad, new AdFragment())
                        .commit();
            }
        }

        // The ad consent flow runs only for accounts without the pro flag.
        if (!is_pro_account)
            AdConsent.Companion.on_create(this, new MainActivityListener(this));

        // Shown on every creation until the user types the code from
        // confirm_user_to_hide_fg_services_warning; it is not cancelable, so a button must be
        // pressed.
        if (AppSettings.should_show_fg_services_warning(this))
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(Ru.fromHtml(this, R.string.html__fg_services_warning))
                    .setPositiveButton(android.R.string.ok, new MainDialogClickListener(this, 0))
                    .setNegativeButton(android.R.string.cancel, new MainDialogClickHandler())
                    .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity__main, menu);

        boolean is_pro_account = AppSettings.isProAccount(this);

        // Remove-ads is hidden for pro accounts; the consent item also needs the consent form to
        // be required.
        menu.findItem(R.id.action__remove_ads).setVisible(!is_pro_account);
        menu.findItem(R.id.action__change_ad_consent)
                .setVisible(!is_pro_account && AdConsent.Companion.form_is_required(this));
        // The theme entry in the drawer shows the current theme's name, so it is refreshed every
        // time the options menu is rebuilt.
        if (navigationView != null)
            navigationView.getMenu().findItem(R.id.action__themes)
                    .setTitle(getString(R.string.ptext__theme_x,
                                        getString(AppSettings.getTheme(this).resTitle)));

        return true;
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops the periodic database sync before the activity goes away.
        timer.cancel();
        try {
            // Guarded because unregistering a receiver that was never registered throws
            // IllegalArgumentException.
            unregisterReceiver(packageEventReceiver);
        } catch (Throwable t) {
            Log.e("APKS#201/7.4.4", t.getMessage(), t);
        }

        AppIconProvider.shutdown();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the toolbar's home button first; only other items reach the
        // checks below.
        if (actionBarDrawerToggle != null) {
            if (actionBarDrawerToggle.onOptionsItemSelected(item))
                return true;
        }

        int itemId = item.getItemId();

        if (itemId == R.id.action__remove_ads) {
            showRemovingAdsDetailsDialog();

            return true;
        }

        // Consumed even when no form is required, so the item never falls through to super.
        if (itemId == R.id.action__change_ad_consent) {
            if (AdConsent.Companion.form_is_required(this))
                AdConsent.Companion.show_form(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        final String[] permissions =
                new String[]{Manifest.permission.POST_NOTIFICATIONS};

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request; it is asked again on each start while it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !Ru.has_all_permissions(this, permissions))
            requestPermissions(permissions,
                               Request.codeOf(Request.POST_NOTIFICATIONS_PERMISION));

        V2026.showUpdateSnackbarAndDialog(this);
    }

    @Override
    public void handleFad7Msg(Fad7 fragment,
                              String task,
                              Message msgFromButton)
    {
        // Super runs first for every message, and messages without a task id stop here.
        super.handleFad7Msg(fragment, task, msgFromButton);

        // Fad7 reports the positive button as -3 and the negative button as -1
        int what = msgFromButton.what;

        if (task == null)
            return;

        switch (task) {
            // Only the positive button shares the signer jar; cancel does nothing.
            case TASK_EXPORT_DESKTOP_APK_SIGNER_APP:
                if (what == -3)
                    shareApkSignerJarFile();
                break;
            // The chosen index is read from the dialog's arguments and used to index Theme.THEMES;
            // picking the theme already in use changes nothing.
            case TASK_SET_THEME:
                if (what != -3)
                    break;

                Theme newTheme =
                        Theme.THEMES[fragment.getArguments()
                                .getInt("959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.SINGLE_CHOICE_ITEMS_CHECKED_ITEM")];

                if (newTheme.id == AppSettings.getTheme(getContext()).id)
                    break;

                // The new theme is stored first, then a fresh task is started and this activity
                // finished, since the theme is applied only when the activity is created again.
                AppSettings.setTheme(getContext(), newTheme);

                // Trigger this activity to recreate to show correct theme
                new ActivityWithFragments.IntentBuilder(getContext(), MainActivity.class)
                        .makeRestartTask()
                        .start();
                finish();

                break;
            case TASK_REMOVE_ADS_VIA_IAB:
                // The negative button, labelled for coupon entry in showRemovingAdsDetailsDialog,
                // opens a one-line input whose result returns here under
                // TASK_OF_ENTERING_COUPON_CODE; the neutral cancel button matches neither branch.
                if (what == -1) {
                    new InputDialog()
                            .setInfoText(R.string.text__enter_coupon_code)
                            .setMaxLines(1)
                            .setTaskId(TASK_OF_ENTERING_COUPON_CODE)
                            .addFad7Handlers(this)
                            .setPositiveButton(android.R.string.ok)
                            .setNegativeButton(android.R.string.cancel)
                            .show(getSupportFragmentManager());
                } else if (what == -3) {
                    // The positive button starts the purchase flow by first asking the billing
                    // activity to consume any earlier no-ads purchase; its result arrives as
                    // CONSUME_PURCHASE.
                    Intent iabIntent = new Intent("IabActivity::6889cb15-8dc833d5-50bb2200-fa11a257.CONSUME_PURCHASE",
                                                  null, this, IabActivity.class);
                    iabIntent.putExtra("IabActivity::6889cb15-8dc833d5-50bb2200-fa11a257.SKU", Sku.NO_ADS_1);
                    // 31881600000 ms is 369 × 86400000 ms, so this timestamp lies 369 days before
                    // now.
                    iabIntent.putExtra("IabActivity::6889cb15-8dc833d5-50bb2200-fa11a257.OLD_PURCHASE_TIME",
                                       System.currentTimeMillis() - 31881600000L); // -369 days

                    startActivityForResult(iabIntent, Request.codeOf(Request.CONSUME_PURCHASE));
                }
                break;
            case TASK_OF_ENTERING_COUPON_CODE:
                if (what != -3)
                    break;

                // The text from the dialog's first input field is handed to the coupon verifier
                // dialog.
                String code = Strings.toString(fragment.getCharSequenceValue(0), true);
                FragmentCouponCodeVerifier.show_as_dialog(getSupportFragmentManager(), code);
                break;
            case TASK_OF_OPENING_AMATEUR_OR_DICK_VERSION:
                try {
                    if (what != -3)
                        break;

                    // The current build decides the action: one build opens the store listing
                    // through ACTION_VIEW, the other asks the user where to save the bundled APK.
                    if (app.App.IS_AMATEUR.get()) {
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                              .setData(Uri.parse("https://play.google.com/store/apps/details" +
                                                                         "?id=com.bratania.apksigner")));
                    } else {
                        // Opens the system document creator with the APK MIME type and the default
                        // file name; the picked location comes back under EXTRACT_AMATEUR_VERSION.
                        Intent saveOtt = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("application/vnd.android.package-archive")
                                .putExtra(Intent.EXTRA_TITLE, OUTPUT_AMATEUR_VERSION_FILE_NAME)
                                .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        startActivityForResult(saveOtt, Request.codeOf(Request.EXTRACT_AMATEUR_VERSION));
                    }

                } catch (Throwable t) {
                    Log.e("APKS#201/7.4.4", t.getMessage(), t);
                    DickToast.toast_long_with(this, R.string.msg__unknown_error_try_again);
                }

                break;
            // The entered text must equal the code saved in the dialog's arguments when it was
            // built; on a mismatch a toast is shown and the warning stays enabled.
            case TASK_OF_ENTERING_HASH_TO_HIDE_FG_SERVICES_WARNING:
                try {
                    if (what != -3)
                        break;

                    String hash = Strings.toString(fragment.getCharSequenceValue(0), true);
                    String supposedHash = fragment.getArguments().getString(TASK_EXTRA_HASH);

                    if (!TextUtils.equals(supposedHash, hash)) {
                        DickToast.toast_with(this, R.string.msg__invalid_code);
                        return;
                    }

                    // Storing false keeps onCreate from showing the foreground-services warning
                    // again.
                    AppSettings.store_show_fg_services_warning(this, false);
                } catch (Throwable t) {
                    Log.e("APKS#201/7.4.4", t.getMessage(), t);
                    DickToast.toast_long_with(this, R.string.msg__unknown_error_try_again);
                }
                break;
            case TASK_OF_OPENING_FILE_MANAGER_AT_NEWLY_EXTRACTED_AMATEUR_APK:
                try {
                    if (what != -3)
                        break;

                    // Reads the Uri that handleActivityResultRequest stored in the dialog's
                    // arguments after writing the APK there.
                    Uri uri = (Uri) DickBundle.get_parcelable(fragment.getArguments(),
                                                              TASK_EXTRA_URI, Uri.class);
                    DickApps.open_file_at(this, uri, "application/vnd.android.package-archive");
                } catch (Throwable t) {
                    Log.e("APKS#201/7.4.4", t.getMessage(), t);
                    DickToast.toast_long_with(this, R.string.msg__unknown_error_try_again);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Every result goes through Request.dispatch; codes not produced by Request are ignored.
        Request.dispatch(requestCode, new ResultDispatcher(this, requestCode, resultCode, resultData));
    }

    private void confirmAndExportDesktopApkSignerApp() {
        // Uses showAllowingStateLoss because this can run from the ad-closed callback, possibly
        // after the activity state was saved.
        new Fad7()
                .setTaskId(TASK_EXPORT_DESKTOP_APK_SIGNER_APP)
                .addFad7Handlers(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.msg__deprecated_desktop_apksigner)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel)
                .showAllowingStateLoss(getSupportFragmentManager());
    }

    private void confirm_user_to_hide_fg_services_warning() {
        // Eight random bytes become a long; its absolute value modulo 900000 plus 100000 gives a
        // six-digit code for any non-negative value, e.g. 1234567 % 900000 = 334567, plus 100000
        // gives 434567.
        String hash = Long.toString(Math.abs(ByteBuffer.wrap(SecureRandom
                    .getSeed(8)).getLong(0)) % 900000 + 100000);

        InputDialog dialog = (InputDialog) new InputDialog()
                .setInfoText(getString(R.string.fmt__enter_x_to_hide_this_warning, hash))
                .setMaxLines(1)
                .setTaskId(TASK_OF_ENTERING_HASH_TO_HIDE_FG_SERVICES_WARNING)
                .addFad7Handlers(this)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel);
        // The expected code travels in the dialog's arguments, so it survives recreation and is
        // compared in handleFad7Msg.
        dialog.getArguments().putString(TASK_EXTRA_HASH, hash);
        dialog.show(getSupportFragmentManager());
    }

    private void enable_pro_account(boolean show_msg) {
        AppSettings.setProAccount(this, true);

        // Rebuilding the options menu hides the remove-ads and consent items now that the pro flag
        // is set.
        supportInvalidateOptionsMenu();

        if (show_msg) {
            Fad7 fragment = (Fad7) new Fad7()
                    .setMessage(R.string.msg__your_purchase_restored)
                    .setPositiveButton(android.R.string.ok);
            // Added with a random tag and commitAllowingStateLoss, since this runs from activity
            // results that may arrive after the state was saved.
            getSupportFragmentManager().beginTransaction()
                    .add(fragment, UUID.randomUUID().toString())
                    .commitAllowingStateLoss();
        }
    }

    private boolean selectNavigationItem(MenuItem menuItem) {
        // The drawer is closed before any item is handled, including items this method does not
        // recognise.
        drawerLayout.closeDrawer(NAVIGATION_VIEW_DRAWER_GRAVITY); // Close drawer

        int itemId = menuItem.getItemId();

        // Themes need a pro account; other users get the remove-ads dialog instead.
        if (itemId == R.id.action__themes) {
            if (!AppSettings.isProAccount(getContext())) {
                showRemovingAdsDetailsDialog();

                return true;
            }

            int currentTheme = AppSettings.getTheme(getContext()).id;
            // Stays -1 when the stored theme id matches none of Theme.THEMES, so the dialog opens
            // with no item checked.
            int checkedItem = -1;
            String[] items = new String[Theme.THEMES.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = getString(Theme.THEMES[i].resTitle);
                if (Theme.THEMES[i].id == currentTheme)
                    checkedItem = i;
            }

            new Fad7()
                    .setTaskId(TASK_SET_THEME)
                    .addFad7Handlers(this)
                    .setTitle(R.string.text__set_theme)
                    .setSingleChoiceItems(items, checkedItem, null)
                    .setPositiveButton(android.R.string.ok)
                    .setNegativeButton(android.R.string.cancel)
                    .show(getSupportFragmentManager());

            return true;
        }

        if (itemId == R.id.cmd__recent_updates) {
            FragmentOfRecentUpdates fragment = new FragmentOfRecentUpdates();
            // The whole release-notes array is passed as a serializable argument for the
            // recent-updates fragment to show.
            fragment.getArguments().putSerializable(
                    "b942116b-9b0078f1-f967855d-a56c4a57.FragmentOfRecentUpdates.recent_updates",
                    RECENT_UPDATES);
            fragment.setUseToolbarAsActionBar()
                    .setTitle(R.string.text__recent_updates)
                    .setPositiveButton(android.R.string.ok)
                    .show(getSupportFragmentManager());
            return true;
        }

        if (itemId == R.id.action__install_apk) {
            // Three outcomes: without the permission declared, a file manager is opened or a
            // message explains the missing permission; with it but not yet allowed, the user is
            // sent to grant it; otherwise a file picker starts and its result comes back as
            // INSTALL_APK.
            if (DickPermissions.has_permission_to_install_apks(this)) {
                if (!DickPermissions.can_install_apks(this)) {
                    DickPermissions.ask_user_to_grant_permision_to_install_apks(this);
                    return true;
                }

                startActivityForResult(DikSaf.make_intent_to_pick_any_file(),
                               Request.codeOf(Request.INSTALL_APK));
            } else {
                if (DickApps.FILES.is_available(this))
                    DickApps.open_files(this);
                else DickPermissions.show_msg_about_missing_permission_request_install_packages(this, getSupportFragmentManager());
            }

            return true;
        }

        // Same permission checks as installing one APK, but there is no file-manager fallback, and
        // the picked file goes to the split-APK installer dialog.
        if (itemId == R.id.action__install_split_apks) {
            if (DickPermissions.has_permission_to_install_apks(this)) {
                if (!DickPermissions.can_install_apks(this)) {
                    DickPermissions.ask_user_to_grant_permision_to_install_apks(this);
                    return true;
                }

                startActivityForResult(DikSaf.make_intent_to_pick_any_file(),
                        Request.codeOf(Request.INSTALL_SPLIT_APKS));
            } else DickPermissions.show_msg_about_missing_permission_request_install_packages(this, getSupportFragmentManager());

            return true;
        }

        if (itemId == R.id.action__export_apk_signer_file) {
            // The flag is set before trying the ad so onAdMobInterstitialAdClosed can pick up the
            // request; if no ad is shown, the flag is cleared and the confirmation appears at
            // once.
            Intent intent = getIntent();
            intent.putExtra(EXTRA_USER_DEMANDED_TO_EXPORT_APK_SIGNER_JAR, true);
            if (!showInterstitialAd()) {
                intent.removeExtra(EXTRA_USER_DEMANDED_TO_EXPORT_APK_SIGNER_JAR);
                confirmAndExportDesktopApkSignerApp();
            }
            return true;
        }

        if (itemId == R.id.action__privacy_policies) {
            try {
                // The privacy policy data holder is set only when it does not already hold
                // TraOnPrivacyPolicy, then the policy fragment opens in its own activity.
                if (!(PrivacyPolicyFragment.Companion.getDATA().get() instanceof TraOnPrivacyPolicy))
                    PrivacyPolicyFragment.Companion.getDATA()
                            .set(TraOnPrivacyPolicy.INSTANCE);

                new ActivityWithFragments.IntentBuilder(this, DialogWhenLargeActivity.class)
                        .setHomeAsUp()
                        .setFragment(PrivacyPolicyFragment.class)
                        .setTitle(d.about.R.string.about__text__privacy_policy)
                        .start();
            } catch (Throwable t) {
                Log.e("APKS#201/7.4.4", t.getMessage(), t);
            }

            return true;
        }

        return false;
    }

    private void showVersionInfo(View anchor) {
        String amateurVersion = getString(R.string.text__amateur_version);
        String playStoreVersion = getString(R.string.text__play_store_version);

        // Both labels are passed to the HTML message along with the current one, so the text can
        // compare the two builds.
        String versionName = app.App.IS_AMATEUR.get() ? amateurVersion : playStoreVersion;

        Spanned message = Ru.fromHtml(this,
                R.string.fmt__html__about_amateur_and_play_store_versions,
                versionName, playStoreVersion, amateurVersion);

        // The positive button's label depends on the current build; the press comes back as
        // TASK_OF_OPENING_AMATEUR_OR_DICK_VERSION.
        Fad7 dialog = (Fad7)
                new Fad7()
                        .setTaskId(TASK_OF_OPENING_AMATEUR_OR_DICK_VERSION)
                        .addFad7Handlers(this)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(app.App.IS_AMATEUR.get() ?
                                R.string.text__open_play_store_version :
                                R.string.text__extract_amateur_version)
                        .setNegativeButton(android.R.string.cancel);
        dialog.show(getSupportFragmentManager());
    }

    private void handleActivityResultRequest(int resultCode,
                                             int requestCode,
                                             Intent resultData,
                                             Request request)
    {
        switch (request) {
            // The notification permission request needs no follow-up here.
            case POST_NOTIFICATIONS_PERMISION:
                break;
            case EXTRACT_AMATEUR_VERSION:
                if (resultCode != RESULT_OK)
                    break;

                try {
                    // The persistable grant is taken before writing, so the saved Uri stays usable
                    // for the open-file dialog that follows.
                    Intents.takeAllPersistableUriPermissions(this, resultData);
                    Uri uri = resultData.getData();
                    // The bundled raw APK is copied over the chosen document, truncating any
                    // earlier content; try-with-resources closes both streams even when the copy
                    // fails.
                    try (InputStream is = new BufferedInputStream(getResources()
                            .openRawResource(R.raw.amateur_apk));
                         OutputStream os = new BufferedOutputStream(IO.open_output_stream_and_truncate(this, uri)))
                    {
                        IO.copy(is, os, null);
                    }

                    // If a file manager can be opened, the user is offered to open it at the new
                    // file, with the Uri kept in the dialog's arguments; otherwise only a toast is
                    // shown.
                    if (DickApps.FILES.is_available(this)) {
                        Fad7 fragment = new Fad7()
                                .setTaskId(TASK_OF_OPENING_FILE_MANAGER_AT_NEWLY_EXTRACTED_AMATEUR_APK)
                                .addFad7Handlers(this)
                                .setMessage(Ru.fromHtml(
                                        this,
                                        R.string.fmt__html__opening_file_manager_to_newly_extracted_amateur_apk,
                                        Ssaf.getOpenableUriDisplayName(this, uri)))
                                .setPositiveButton(android.R.string.yes)
                                .setNegativeButton(android.R.string.cancel);
                        fragment.getArguments().putParcelable(TASK_EXTRA_URI, uri);
                        fragment.show(getSupportFragmentManager());
                    } else DickToast.toast_long_with(this, android.R.string.ok);
                } catch (Throwable e) {
                    Log.e("APKS#201/7.4.4", e.getMessage(), e);
                    DickToast.toast_long_with(this, R.string.msg__unknown_error_try_again);
                }
                break;
            case INSTALL_APK:
                if (resultCode == RESULT_OK) {
                    try {
                        if (DickPermissions.has_permission_to_install_apks(this)) {
                            // The read-permission flag lets the activity that handles this intent
                            // open the picked content Uri.
                            Intent intentToInstallApk = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(resultData.getData(), "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Intents.takeAllPersistableUriPermissions(this, resultData);
                            startActivity(intentToInstallApk);
                        }
                    } catch (Throwable t) {
                        Log.e("APKS#201/7.4.4", t.getMessage(), t);
                        DickToast.toast_long_with(this, R.string.msg__unknown_error_try_again);
                    }
                }
                break;
            // RESULT_OK is -1 on Android: the old purchase was consumed, so the pro flag is
            // cleared and a new purchase starts under PURCHASE_ADS (code 100).
            case CONSUME_PURCHASE:
                switch (resultCode) {
                    case RESULT_OK:
                        // Sign out;
                        AppSettings.setProAccount(this, false);

                        supportInvalidateOptionsMenu();

                        Intent iabIntent = new Intent("IabActivity::6889cb15-8dc833d5-50bb2200-fa11a257.PURCHASE_ITEM", null,
                                                      this, IabActivity.class);
                        iabIntent.putExtra("IabActivity::6889cb15-8dc833d5-50bb2200-fa11a257.SKU", Sku.NO_ADS_1);
                        startActivityForResult(iabIntent, Request.codeOf(Request.PURCHASE_ADS));
                        break;
                    case 5:
                        DickToast.toast_with(this, R.string.msg__time_verification_failed__try_again);
                        break;
                    // Result 10 restores the pro account and shows the purchase-restored message.
                    case 10:
                        enable_pro_account(true);
                        break;
                    default:
                        // Any other result shows request and result codes joined by an arrow, e.g.
                        // "99 -> 7".
                        DickToast.toast_long(this, getString(R.string.fmt__contact_developer_with_error_code,
                                                   requestCode + " -> " + resultCode));
                }
                break;
            case PURCHASE_ADS:
                switch (resultCode) {
                    case RESULT_OK:
                    case 2:
                        // Both results enable the pro account, but only 2 shows the restored
                        // message: RESULT_OK passes false, 2 passes true.
                        enable_pro_account(resultCode == 2);
                        break;
                    case 5:
                        DickToast.toast_with(this, R.string.msg__time_verification_failed__try_again);
                        break;
                    default:
                        DickToast.toast_long(this, getString(R.string.fmt__contact_developer_with_error_code,
                                                   requestCode + " -> " + resultCode));
                }
                break;
            // The picked file's Uri gets a persistable grant before it is handed to the split-APK
            // installer dialog.
            case INSTALL_SPLIT_APKS:
                try {
                    if (resultCode == RESULT_OK) {
                        Intents.takeAllPersistableUriPermissions(this, resultData);
                        FragmentOfInstallerOfSplitApks.show_as_dialog(getSupportFragmentManager(), resultData.getData());
                    }
                } catch (Throwable t) {
                    Log.e("APKS#201/7.4.4", t.getMessage(), t);
                    DickToast.toast_long_with(this, R.string.msg__unknown_error_try_again);
                }
                break;
        }
    }

    private void shareApkSignerJarFile() {
        try {
            // Shares the bundled jar through XFilesProvider under the given file name, which is
            // also used as the subject.
            Intent intent = ShareProviderUtils.createSendIntent(this,
                    XFilesProvider.class, R.raw.jrae__apk_signer__1_8_5__jar,
                    false, "apk-signer_1.8.5.jar")
                            .putExtra(Intent.EXTRA_SUBJECT, "apk-signer_1.8.5.jar");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing share target is caught; it is logged and shown as a dialog.
            Log.e("APKS#201/7.4.4", e.getMessage(), e);

            new Fad7()
                    .setMessage(R.string.msg__no_apps_to_share)
                    .setPositiveButton(R.string.close)
                    .show(getSupportFragmentManager());
        }
    }

    private void showRemovingAdsDetailsDialog() {
        // Button mapping that handleFad7Msg relies on: positive agrees and starts the purchase,
        // negative opens coupon entry, neutral cancels.
        new Fad7()
                .setTaskId(TASK_REMOVE_ADS_VIA_IAB)
                .addFad7Handlers(this)
                .setUseToolbarAsActionBar()
                .setTitle(R.string.notice)
                .setMessage(Ru.fromHtml(this, R.string.html__msg__removing_ads_details))
                .setPositiveButton(R.string.text__i_agree)
                .setNeutralButton(android.R.string.cancel)
                .setNegativeButton(R.string.text__enter_coupon_code)
                .showAllowingStateLoss(getSupportFragmentManager());
    }

    /**
     * Also passed to AdConsent in onCreate, so one listener object type serves both the drawer and
     * the consent callback.
     */
    private final NavigationView.OnNavigationItemSelectedListener navigationViewOnNavigationItemSelectedListener =
            new MainActivityListener(this);

    private final View.OnClickListener text__version_info__on_click_listener =
            new MainActivityClickListener(this, 0);

    private void refreshOptionsMenu() {
        supportInvalidateOptionsMenu();
    }

    private void sendLogsInBackground() {
        LogInstalledApps.collect_and_send_logs(this);
    }

    private void restartSelf() {
        restart(this);
    }

    /**
     * Both arguments are ignored; confirming only opens the code-entry dialog.
     */
    private void hideWarningConfirmed(DialogInterface dialog, int which) {
        confirm_user_to_hide_fg_services_warning();
    }

    /**
     * Deliberately does nothing, giving a no-op dialog click callback to code outside this class.
     */
    private static void ignoreDialogClickInternal(DialogInterface dialog, int which) {

    }
    /*==============================================================================================
     * trampolines
     *============================================================================================*/

    public static void ignoreDialogClick(DialogInterface di, int which) {
        ignoreDialogClickInternal(di, which);
    }

    /**
     * The static methods from here on are public entry points that only forward to private
     * members, so listener classes in other packages can call them without access to this class's
     * internals.
     */
    public static void invalidateOptionsMenuFrom(MainActivity activity) {
        activity.refreshOptionsMenu();
    }

    public static void restartActivity(MainActivity activity) {
        activity.restartSelf();
    }

    public static boolean onNavigationItemClick(MainActivity activity, MenuItem item) {
        return activity.selectNavigationItem(item);
    }

    public static void onVersionInfoClick(MainActivity activity, View anchor) {
        activity.showVersionInfo(anchor);
    }

    /**
     * Takes resultCode before requestCode, the same order handleActivityResultRequest uses, which
     * is the reverse of onActivityResult.
     */
    public static void handleActivityResult(MainActivity activity,
                                            int resultCode,
                                            int requestCode,
                                            Intent resultData,
                                            Request request)
    {
        activity.handleActivityResultRequest(resultCode, requestCode, resultData, request);
    }

    /**
     * Starts this activity again as a restart task; the caller keeps running and does not finish
     * itself here.
     */
    private static void restart(Context __context) {
        new ActivityWithFragments.IntentBuilder(__context, MainActivity.class)
                .makeRestartTask()
                .start();
    }

    public static void collectAndSendLogs(MainActivity activity) {
        activity.sendLogsInBackground();
    }

    /**
     * Usable from any context: the broadcast reaches a live MainActivity through its Gi3 filter,
     * which then shows the remove-ads dialog.
     */
    public static void showFullFeaturesPurchase(Context context)
    {
        Gi3.sendBroadcast(context,
                          new Intent(INTERNAL_ACTION_SHOW_FULL_FEATURES_PURCHASE));
    }

    public static void onHideWarningConfirmed(MainActivity activity, DialogInterface dialog, int which) {
        activity.hideWarningConfirmed(dialog, which);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and updates its
     * extras; API 31 and later require an explicit mutability flag, here FLAG_MUTABLE.
     */
    public static PendingIntent new_restart_task_pending_intent(Context __context) {
        return new ActivityWithFragments.IntentBuilder(__context, MainActivity.class)
                .makeRestartTask()
                .buildPendingIntent(0,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}

package bratania.android.hbprofile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.crypto.Hashes;
import bratania.android.hbprofile.utils.HbpSettings;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.CpoUtils;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wls.IntentExecutorService;
import bratania.android.wls.IntentTask;
import bratania.android.wls.NotifService;
import bratania.android.wls.ServiceBase;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Promotes a new app with a notification. This service does stuff in
 * background. Firstly, it checks if the last promotion came after this app's
 * last update, then it resolves the promoted app from the "my apps" tab. If
 * the promotion is not expired and the app is not installed, it shows the
 * promotion.
 */
public final class PromotionService extends ServiceBase {

    private static final String TAG = PromotionService.class.getName();

    /**
     * Action: promotes an app.
     */
    public static final String ACTION_PROMOTE_APP = TAG + ".PROMOTE_APP";

    /**
     * Description: the app ID, the package name. Required.
     */
    public static final String EXTRA_APP_ID = TAG + ".APP_ID";

    /**
     * Description: the small icon resource ID of the notification.
     */
    public static final String EXTRA_NOTIFICATION_ICON = TAG + ".NOTIFICATION_ICON";

    /**
     * Description: skips the check of the last promotion time. This flag does
     * <b>not</b> affect expiration date.
     */
    public static final String EXTRA_FORCE = TAG + ".FORCE";

    /**
     * Description: expiration time, in milliseconds. If this value is missing,
     * its default will be {@link Long#MAX_VALUE}.
     */
    public static final String EXTRA_EXPIRATION_DATE = TAG + ".EXPIRATION_DATE";

    /**
     * The promotion task.
     */
    private class PromotionTask extends IntentTask {

        private final String appPackage;

        /**
         * Creates new task.
         *
         * @param intent  the intent.
         * @param flags   the start flags.
         * @param startId the start ID.
         */
        public PromotionTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
            this.appPackage = intent.getStringExtra(EXTRA_APP_ID);
        }

        /**
         * Skips apps already promoted since this app's last update. finish() runs only after a
         * notification was shown, and the isFinished() check keeps it from running twice.
         */
        @Override
        public void run() {
            if (hasUpdateSincePromotion())
                return;
            final ProfileItem app = findPromotedApp();
            if (app != null && showPromotion(app)) {
                if (!isFinished()) finish();
            }
        }

        /**
         * Finds the promoted app.
         *
         * @return the promoted app, or {@code null} if not found.
         */
        private ProfileItem findPromotedApp() {
            ProfileItem result = null;

            // A null or empty app id returns null without reading resources.
            if (!TextUtils.isEmpty(appPackage)) {
                final TypedArray taTabs = getResources().obtainTypedArray(R.array.hbp_487c6ec2__hbp_activity__tab__my_apps);
                try {
                    // Scans the "my apps" items. The first item whose id equals the package wins.
                    for (int i = 0; i < taTabs.length(); i++) {
                        final ProfileItem app = new ProfileItem(getContext(), taTabs.getResourceId(i, 0));
                        if (app.id.equals(appPackage)) {
                            result = app;
                            break;
                        }
                    }
                } finally {
                    taTabs.recycle();
                }
            }

            return result;
        }

        /**
         * Checks the last promotion time against this application's last update
         * (or first install) time. Always {@code false} if
         * {@link #EXTRA_FORCE} is set.
         *
         * @return {@code true} if the last promotion came after this
         * application's last update (or first install).
         */
        private boolean hasUpdateSincePromotion() {
            boolean result = false;

            // With EXTRA_FORCE set this is always false. A missing own package info also gives
            // false, so the promotion goes ahead.
            if (!getIntent().getBooleanExtra(EXTRA_FORCE, false)) {
                PackageInfo packageInfo;
                try {
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("HBP_487C6EC2_18.0.3", e.getMessage(), e);
                    return result;
                }
                final long lastPromotion = HbpSettings.getLastPromotion(getContext(), appPackage);
                // Uses lastUpdateTime, falling back to firstInstallTime when that is 0. For
                // example, an update at 1000 and a promotion at 2000 gives true and suppresses the
                // promotion. Equal times give false. When both times are 0 the result is false.
                if (packageInfo.lastUpdateTime > 0) {
                    result = packageInfo.lastUpdateTime < lastPromotion;
                } else if (packageInfo.firstInstallTime > 0) {
                    result = packageInfo.firstInstallTime < lastPromotion;
                }
            }

            return result;
        }

        /**
         * Shows the promotion. This method checks expiration, and checks if the
         * promoted app is already installed.
         *
         * @param app the promoted app.
         * @return {@code true} if successful.
         */
        private boolean showPromotion(ProfileItem app) {
            // A missing expiration defaults to Long.MAX_VALUE, so the promotion never expires. It
            // is still shown at exactly the expiration time.
            if (System.currentTimeMillis() > getIntent().getLongExtra(EXTRA_EXPIRATION_DATE, Long.MAX_VALUE))
                return false;

            try {
                // Success means the app is already installed, so nothing is shown.
                // NameNotFoundException is the expected path here.
                getPackageManager().getPackageInfo(appPackage, 0);
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("HBP_487C6EC2_18.0.3", e.getMessage(), e);
                // continue
            }

            String sha1;
            try {
                // Uses the platform default charset. The same package always gives the same hash,
                // so its notification tag and settings key are stable across runs.
                sha1 = Hashes.hashHex("SHA-1", appPackage.getBytes());
            } catch (NoSuchAlgorithmException e) {
                Log.e("HBP_487C6EC2_18.0.3", e.getMessage(), e);
                return false;
            }

            // One tag per promoted app, with id 0, so a new promotion of the same app replaces its
            // previous notification.
            final String notifTag = Strings.join('.',
                    "3ec10b4d-0cac-4b5a-b824-01f9250f3f38",
                    TAG,
                    sha1);
            final String title = getString(R.string.hbp_487c6ec2__ptext__new_app_x, app.title);
            Bitmap bitmap = null;
            if (app.iconResId != 0) {
                bitmap = BitmapFactory.decodeResource(getResources(), app.iconResId);
            } else {
                // Falls back to this app's own icon, used only when it is a BitmapDrawable;
                // otherwise there is no large icon.
                final Drawable icon = getApplicationInfo().loadIcon(getPackageManager());
                if (icon instanceof BitmapDrawable)
                    bitmap = ((BitmapDrawable) icon).getBitmap();
            }

            // Built with the same tag and id 0 as the notify() call below, and chained after both
            // actions.
            final PendingIntent notifIntent = NotifService.NotifBuilder
                    .create(getContext(), notifTag, 0)
                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            final PendingIntent intent = new IntentExecutorService.IntentExecutorBuilder(getContext(), UUID.randomUUID())
                    .setIntent(new Intent(Intent.ACTION_VIEW).setData(app.uri), IntentExecutorService.TargetType.ACTIVITY)
                    .setNextIntents(new PendingIntent[]{notifIntent})
                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            final Uri uri = SimpleProviderUtils.getContentUri(getContext(), HbpSettings.class, SimpleSettingsProvider.Settings.class);
            // "Later" deletes the settings row with this key, which is built from the same SHA-1
            // as the tag. sqlEscapeString quotes the value for the selection clause.
            final CPOExecutor.IntentBuilder laterIntent = CPOExecutor.IntentBuilder
                    .newBuilder(getContext(), UUID.randomUUID().toString(), uri.getAuthority())
                    .addOperation(CpoUtils.newDelete(uri, Strings.concat("key", '=',
                            DatabaseUtils.sqlEscapeString("3ec10b4d-0cac-4b5a-b824-01f9250f3f38.app_last_promotion." + sha1))).build())
                    .setNextIntent(notifIntent);
            final NotificationCompat.Builder nb = new NotificationCompat.Builder(getContext())
                    .setTicker(title)
                    .setContentTitle(title)
                    .setSmallIcon(getIntent().getIntExtra(EXTRA_NOTIFICATION_ICON, 0))
                    .setLargeIcon(bitmap)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[]{0, 500})
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .addAction(R.drawable.hbp_487c6ec2__ic__action__open_in_browser__light,
                            getString(R.string.hbp_487c6ec2__see),
                            intent)
                    .addAction(R.drawable.hbp_487c6ec2__ic__action__notification_paused__light,
                            getString(R.string.hbp_487c6ec2__later),
                            laterIntent.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            final Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (sound != null)
                nb.setSound(sound);

            final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(notifTag, 0, nb.build());

            // The time is recorded only after the notification has been posted, so skipped or
            // failed attempts do not delay the next one.
            HbpSettings.setLastPromotion(getContext(), appPackage, System.currentTimeMillis());

            return true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action and goes straight to the base class.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();

        if (ACTION_PROMOTE_APP.equals(action)) {
            executeTask(new PromotionTask(intent, flags, startId));
        } else {
            return super.onStartCommand(intent, flags, startId);
        }

        // Not sticky, so after being killed the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }
}

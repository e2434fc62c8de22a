/*
 * Supplies AdMob identifiers and setup on top of the inherited d.ads.AdMob helpers. The app ID and
 * rewarded-video unit ID are chosen on each call: is_test_device decides between a fixed literal
 * ID and the configured constant. A static initializer runs once, when the class is first loaded.
 * It adds its device IDs to the inherited TEST_DEVICE_IDS and registers them with MobileAds as the
 * global request configuration, so first use of any member of this class applies that setup.
 */
package app.ads;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

public final class AdMob extends d.ads.AdMob {
    public static final int AD_INTERVAL_IN_LISTS = 40;

    private AdMob() {}

    public final static String APP_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    public final static String PUBLISHER_ID = "pub-XXXXXXXXXXXXXXXX";
    public final static class AdUnitIds {
        private AdUnitIds() {}

        /**
         * Each unit ID is "ca-" joined with PUBLISHER_ID, a slash and the unit name, fixed when
         * the class loads.
         */
        public final static String APP_OPEN = "ca-" + PUBLISHER_ID + "/APP_OPEN_UNIT_ID";
        public final static String BANNER = "ca-" + PUBLISHER_ID + "/BANNER_UNIT_ID";
        public final static String INTERSTITIAL = "ca-" + PUBLISHER_ID + "/INTERSTITIAL_UNIT_ID";
        public final static String NATIVE_AD_IN_LISTS = "ca-" + PUBLISHER_ID + "/NATIVE_AD_IN_LISTS_UNIT_ID";
        public final static String REWARDED_VIDEO_AD = "ca-" + PUBLISHER_ID + "/REWARDED_VIDEO_AD_UNIT_ID";
    }

    /**
     * The test-device check runs on every call and nothing is cached, so the returned ID follows
     * the current result of is_test_device.
     */
    public static String getAppId(@NonNull Context context) {
        return is_test_device(context) ? "ca-app-pub-3940256099942544~3347511713" : APP_ID;
    }

    public static String getRewardedVideoAdUnitId(@NonNull Context context) {
        return is_test_device(context) ? "ca-app-pub-3940256099942544/5224354917" : AdUnitIds.REWARDED_VIDEO_AD;
    }

    /**
     * The context argument is not passed on; the inherited method receives null instead.
     */
    public static AdRequest new_ad_request(Context context) {
        return d.ads.AdMob.new_ad_request(null);
    }

    static {
        final String[] test_devices_ids = new String[] {
                "44477716B202A92737487760D2397FA8",
                "78C8E2D52E30A3CE4CB35BA859D71BA7",
                "9019BD2DD5D0171E1CB7262F2E3988E5",
                "45124546A4FF40979385342C1B1958F3"
        };
        // Each literal is added to TEST_DEVICE_IDS before the builder reads that collection, so
        // the built configuration includes them.
        final int i_max = test_devices_ids.length;
        for (int i = 0; i < i_max; i++) {
            TEST_DEVICE_IDS.add(test_devices_ids[i]);
        }
        final RequestConfiguration requestConfiguration =new RequestConfiguration
                .Builder()
                .setTestDeviceIds(TEST_DEVICE_IDS)
                .build();
        // Sets request configuration for ads
        MobileAds.setRequestConfiguration(requestConfiguration);
    }
}

/*
 * AdMob helpers: ID format checks, AdRequest building with an optional caller hook, and a
 * per-process cached answer to whether this device is a test device. is_test_device builds a plain
 * request through new_ad_request and keeps its verdict in a shared atomic reference, so later
 * calls skip the SDK query.
 */
package d.ads;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class AdMob {

    /**
     * Both patterns must match the whole string; an app ID puts '~' between the two numbers, an ad
     * unit ID puts '/'.
     */
    public static final String REGEX_APP_IDS = "^ca-app-pub-[0-9]+~[0-9]+$";
    public static final String REGEX_AD_UNIT_IDS = "^ca-app-pub-[0-9]+/[0-9]+$";

    /**
     * Public mutable list, filled once at class load from the array below; the capacity of 99 is
     * only a sizing hint.
     */
    public static final List<String> TEST_DEVICE_IDS = new ArrayList<>(99);

    static {
        String[] d = {
                "B3EEABB8EE11C2BE770B684D95219ECB",
                "784D1D621525543268065F3009C2741A",
                "1CA34E41D21B5418CF8CB26132818310",
                "ED7B1BA7EAA20AF7EA261090A007D9F0",
                "9607F5E87F920F4217CEDD00427CF6BB",
                "B75D1B89DE372C3DCF0287461A28B904",
                "730C6AE9907F7D8C57F48E03B6E0E6BD",
                "2B7BF27154FF4AE81066AFFB796FA17A",
                "9DA5EBBAD6BD1A74FCB160791CF58CD3",
                "8CA4920F3F2FB8849B83DD12E26D055F",
                "393755FDF0D7C123707792E1805F2B0D",
                "78C8E2D52E30A3CE4CB35BA859D71BA7",
                "77DA1C270D8BEB5AB5F345C74A0B7882",
                "73624DFB53AE7049ACF14041419F9AF0"
        };
        for (int i = 0; i < d.length; i++) {
            TEST_DEVICE_IDS.add(d[i]);
        }
    }

    /**
     * Null until the first is_test_device call stores a result; nothing in this class resets it.
     */
    private static final AtomicReference<Boolean> IS_TEST_DEVICE = new AtomicReference<>();

    public static interface AdRequestBuilderModifier {
        void modify(AdRequest.Builder builder);
    }

    public static final class TestApp {

        public static final String ID = "ca-app-pub-3940256099942544~3347511713";

        /**
         * Sample Native Ad Advanced
         */
        public static final String NATIVE_AD_ADVANCED_ID = "ca-app-pub-3940256099942544/2247696110";

        /**
         * Rewarded Video Ad Sample
         */
        public static final String REWARDED_VIDEO_AD_ID = "ca-app-pub-3940256099942544/5224354917";

        private TestApp() {
        }
    }

    public static boolean is_supported() {
        return true;
    }

    public static boolean is_test_device(Context context) {
        Boolean is_test_device = IS_TEST_DEVICE.get();
        // Racing threads may each query the SDK, but only the first compareAndSet wins and the
        // others adopt the stored value, so all callers agree.
        while (is_test_device == null) {
            is_test_device = new_ad_request(null).isTestDevice(context);
            if (IS_TEST_DEVICE.compareAndSet(null, is_test_device)) {
                break;
            } else if (IS_TEST_DEVICE.get() != null) {
                is_test_device = IS_TEST_DEVICE.get();
                break;
            }
        }
        return is_test_device.booleanValue();
    }

    public static boolean is_valid_ad_unit_id(String ad_unit_id) {
        // Null or empty input is rejected before matching; for example 'ca-app-pub-123/456'
        // passes, while an app ID with '~' fails the pattern.
        return !TextUtils.isEmpty(ad_unit_id) && !ad_unit_id.contains("000000000") && ad_unit_id.matches(REGEX_AD_UNIT_IDS);
    }

    public static AdRequest new_ad_request(AdRequestBuilderModifier modifier) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // A null modifier yields a default request; otherwise the hook can change the builder
        // before build is called.
        if (modifier != null) {
            modifier.modify(builder);
        }
        return builder.build();
    }

}

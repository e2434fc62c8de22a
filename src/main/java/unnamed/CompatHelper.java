/*
 * Static one-line wrappers around newer Android framework calls. Each takes the object to act on
 * and does no SDK check of its own, and several discard what the framework returns.
 */
package unnamed;

import android.app.ActivityManager;
import android.media.RouteDiscoveryPreference;
import android.os.IBinder;
import android.os.ext.SdkExtensions;
import android.view.WindowInsetsController;

import com.google.android.gms.internal.ads.zzgxm;

import java.util.List;

public abstract class CompatHelper {
    public static void buildRouteDiscoveryPreference(RouteDiscoveryPreference.Builder builder) {
        builder.build();
    }

    public static void clearLightNavigationBars(WindowInsetsController windowInsetsController) {
        // Mask 16 limits the change to the light navigation bar flag, and appearance 0 clears it;
        // other bar flags stay as they are.
        windowInsetsController.setSystemBarsAppearance(0, 16);
    }

    public static void applyEmptySystemBarsAppearance(WindowInsetsController windowInsetsController) {
        // A mask of 0 selects no flags, so this call changes no appearance bits.
        windowInsetsController.setSystemBarsAppearance(0, 0);
    }

    public static void doNothing() {
    }

    public static List getProcessExitReasons(ActivityManager activityManager, String str) {
        // Pid 0 asks for any process and the limit of 1 caps the list at one record, so the list
        // may also be empty.
        return activityManager.getHistoricalProcessExitReasons(str, 0, 1);
    }

    public static int getSdkExtensionVersion31() {
        return SdkExtensions.getExtensionVersion(31);
    }

    public static int getSdkExtensionVersion34() {
        return SdkExtensions.getExtensionVersion(34);
    }

    public static void getSuggestedMaxIpcSizeBytes() {
        IBinder.getSuggestedMaxIpcSizeBytes();
    }

    public static RouteDiscoveryPreference.Builder newRouteDiscoveryPreferenceBuilder(zzgxm features) {
        return new RouteDiscoveryPreference.Builder(features, false);
    }
}

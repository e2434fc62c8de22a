/*
 * Maps names to AdMob banner sizes; every constant carries a fixed AdSize except ADAPTIVE, whose
 * size is computed on each call from the current display width.
 */
package d.ads.admob;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.AdSize;

public enum DSize {

    BANNER(AdSize.BANNER),
    FLUID(AdSize.FLUID),
    FULL_BANNER(AdSize.FULL_BANNER),
    LARGE_BANNER(AdSize.LARGE_BANNER),
    LEADERBOARD(AdSize.LEADERBOARD),
    MEDIUM_RECTANGLE(AdSize.MEDIUM_RECTANGLE),
    SMART_BANNER(AdSize.SMART_BANNER),
    WIDE_SKYSCRAPER(AdSize.WIDE_SKYSCRAPER),
    /**
     * An ad size for adaptive banner ads, that is based on a device's screen
     * width and current orientation.
     */
    ADAPTIVE(null),;

    public AdSize adSize(Context context) {
        // Ordinal 8 is ADAPTIVE, so inserting or reordering constants above it changes which
        // constant takes this branch.
        if (ordinal() == 8) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density = outMetrics.density;
            float adWidthPixels = outMetrics.widthPixels;
            // Converts pixels to density-independent width, truncating: 1080 px at density 2.75
            // gives 392.
            int adWidth = (int) (adWidthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
        } else {
            return this.adSize;
        }
    }

    public static DSize getDefault() {
        return BANNER;
    }

    private final AdSize adSize;

    private DSize(AdSize adSize) {
        this.adSize = adSize;
    }

}

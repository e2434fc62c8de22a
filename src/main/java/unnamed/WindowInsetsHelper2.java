/*
 * Static wrappers over WindowInsets.Builder and WindowInsetsController; the int passed to the
 * builder methods is a WindowInsets.Type mask chosen by the caller.
 */
package unnamed;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper2 {
    public static void applyInsets(WindowInsets.Builder builder, int i, Insets insets) {
        builder.setInsets(i, insets);
    }

    public static void applyInsetsIgnoringVisibility(WindowInsets.Builder builder, int i, Insets insets) {
        builder.setInsetsIgnoringVisibility(i, insets);
    }

    public static void clearLightStatusBars(WindowInsetsController windowInsetsController) {
        // Bit 8 is the light status bar flag; a mask of 8 with appearance 0 clears only that flag.
        windowInsetsController.setSystemBarsAppearance(0, 8);
    }

    public static void setLightNavigationBars(WindowInsetsController windowInsetsController) {
        // Setting a flag needs the same bit in both appearance and mask; 16 is the light
        // navigation bar flag, and other bar flags are left untouched.
        windowInsetsController.setSystemBarsAppearance(16, 16);
    }

    public static void setLightStatusBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(8, 8);
    }

    public static void setVisibleInsets(WindowInsets.Builder builder, int i, boolean z) {
        builder.setVisible(i, z);
    }
}

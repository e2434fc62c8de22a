/*
 * Static wrappers that set the display cutout mode on window layout params and read audio or
 * cutout values.
 */
package unnamed;

import android.media.AudioManager;
import android.view.DisplayCutout;
import android.view.WindowManager;

public abstract class DisplayHelper {
    public static void setCutoutModeShortEdges(WindowManager.LayoutParams layoutParams) {
        // Mode 1 is the short-edges cutout mode.
        layoutParams.layoutInDisplayCutoutMode = 1;
    }

    public static int getMinMusicVolume(AudioManager audioManager) {
        // Stream 3 is the music stream.
        return audioManager.getStreamMinVolume(3);
    }

    public static void readSafeInsetBottom(DisplayCutout displayCutout) {
        displayCutout.getSafeInsetBottom();
    }

    public static void setCutoutMode(WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.layoutInDisplayCutoutMode = i;
    }
}

package unnamed;

import android.view.Menu;

/**
 * Calls of platform APIs newer than the app's minimum, kept apart so callers can guard them with a
 * version check.
 */
public final class JobMenuHelpers {
    private JobMenuHelpers() {}

    /**
     * API 28: shows dividers between the menu's groups.
     */
    public static void enableGroupDivider(Menu menu) {
        menu.setGroupDividerEnabled(true);
    }
}

/*
 * Lookup flags that also match disabled components and uninstalled packages, shared by the icon
 * and app info code.
 */
package d.apps;

import android.content.pm.PackageManager;

final public class DikPackageManager {

    public final static int MATCH_ALL_FLAGS = PackageManager.MATCH_DISABLED_COMPONENTS |
            PackageManager.MATCH_UNINSTALLED_PACKAGES;

    private DikPackageManager() {
    }

}

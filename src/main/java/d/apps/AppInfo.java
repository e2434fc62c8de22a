/*
 * Captures a snapshot of one installed app from its ApplicationInfo plus a PackageInfo lookup:
 * package name, split-APK state, system flags, version and label. Instances compare and hash by
 * package name alone, and the mutable maybe_ fields carry optional state outside that identity.
 */
package d.apps;

import static d.apps.D.TAG;
import static d.apps.DikPackageManager.MATCH_ALL_FLAGS;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

final public class AppInfo implements Serializable {

    private static final long serialVersionUID = 0L;

    public final String package_name;
    public final boolean single_apk;
    public final boolean system_app;
    public final boolean system_app_updated;
    public final long version_code;
    public final String version_name;
    public final CharSequence label;

    public static AppInfo from(ApplicationInfo ai, PackageManager pm) {
        PackageInfo p;
        try {
            // If this lookup fails, the error is logged and the version fields fall back to -1 and
            // null.
            p = pm.getPackageInfo(ai.packageName, MATCH_ALL_FLAGS);
        } catch (Throwable thr) {
            Log.e(TAG, thr.getMessage(), thr);
            p = null;
        }
        final boolean single_apk;
        // Any non-empty split directory list marks the app as not a single APK.
        if ((ai.splitSourceDirs != null && ai.splitSourceDirs.length > 0) ||
                (ai.splitPublicSourceDirs != null && ai.splitPublicSourceDirs.length > 0)
                ) {
            single_apk = false;
        } else {
            single_apk = true;
        }
        final AppInfo info = new AppInfo(
                ai.packageName,
                single_apk,
                (ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM,
                (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP,
                p != null ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode : -1L,
                p != null ? p.versionName : null,
                pm.getApplicationLabel(ai));
        // Only maybe_enabled is filled here; maybe_hidden and maybe_uninstall_blocked stay null
        // until other code assigns them.
        info.maybe_enabled = ai.enabled;
        return info;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof AppInfo) {
            // Two snapshots of the same package are equal even when their versions or labels
            // differ.
            return TextUtils.equals(this.package_name, ((AppInfo) other).package_name);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return package_name.hashCode();
    }

    public Boolean maybe_enabled;

    public Boolean maybe_hidden;
    public Boolean maybe_uninstall_blocked;

    private AppInfo(String package_name, boolean single_apk, boolean system_app, boolean system_app_updated,
                    long version_code, String version_name, CharSequence label) {
        this.package_name = package_name;
        this.single_apk = single_apk;
        this.system_app = system_app;
        this.system_app_updated = system_app_updated;
        this.version_code = version_code;
        this.version_name = version_name;
        this.label = label;
    }

}

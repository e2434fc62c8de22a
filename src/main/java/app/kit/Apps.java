package app.kit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.system.Os;
import android.system.StructUtsname;
import android.text.TextUtils;

import d.apps.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.Helpers;

public final class Apps {
    private Apps() {
    }

    /**
     * For convenient. */
    public static List<File> make_apk_file_list(ApplicationInfo app_info) throws Throwable {
        final List<File> apks = new ArrayList<>(9);

        apks.add(new File(app_info.sourceDir));

        for (final String[] apkpath : new String[][]{app_info.splitPublicSourceDirs, app_info.splitSourceDirs})
            if (apkpath != null)
                for (final String apkpath_i : apkpath)
                    if (apkpath_i != null) {
                        final File apk = new File(apkpath_i);
                        if (apk.isFile() && !apks.contains(apk))
                            apks.add(apk);
                    }

        return apks;
    }// make_apk_file_list()

    public static ArrayList<Uri> make_apk_uri_list(Context context,
                                                   String package_name) throws Throwable {
        final ArrayList<Uri> uris = new ArrayList<>(9);
        for (final File apk : make_apk_file_list(context, package_name))
            uris.add(Uri.fromFile(apk));
        return uris;
    }// make_apk_uri_list()

    public static String make_file_name(AppInfo app_info) {
        final String compatible_version_name;
        if (TextUtils.isEmpty(app_info.version_name))
            compatible_version_name = "";
        else
            compatible_version_name = app_info.version_name.replaceAll("", "-");

        if (app_info.single_apk)
            return app_info.package_name + "_#" + app_info.version_code
                   + '_' + compatible_version_name + "." + FileExts.APK;
        // ELSE
        final StructUtsname uname = Os.uname();
        return Helpers.appendTwo(new StringBuilder().append(app_info.package_name)
                                 .append("_#")
                                 .append(app_info.version_code)
                                 .append('_')
                                 .append(compatible_version_name)
                                 .append("_android-")
                                 .append(Build.VERSION.SDK_INT)
                                 .append('_'),
                         uname.machine,
                         "." + FileExts.SPLIT_APKS);
    }

    /**
     * For convenient. */
    public static List<File> make_apk_file_list(Context context, String package_name) throws Throwable {
        return make_apk_file_list(context.getPackageManager()
                                          .getApplicationInfo(package_name,
                                                              PackageManager.MATCH_DISABLED_COMPONENTS
                                                              | PackageManager.MATCH_UNINSTALLED_PACKAGES));
    }
}

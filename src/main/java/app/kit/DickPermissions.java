package app.kit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import app.R;

import d.fad7.Fad7;
import d.res.Ru;

import java.util.Arrays;
import java.util.UUID;

public final class DickPermissions {
    private DickPermissions() {
    }

    public static boolean can_install_apks(Context context) {
        if (!has_permission_to_install_apks(context))
            return false;

        // On Android 8+ the user must also allow this app to install packages
        return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
    }

    public static boolean can_query_apps(Context context) {
        return Build.VERSION.SDK_INT < 30
               || has_permission_in_mafinest(context, "android.permission.QUERY_ALL_PACKAGES");
    }

    public static boolean has_permission_to_install_apks(Context context) {
        return has_permission_in_mafinest(context, "android.permission.REQUEST_INSTALL_PACKAGES");
    }// has_permission_to_install_apks()

    public static void show_msg_about_missing_permission_request_install_packages(Context context,
                                                                                  FragmentManager fm) {
        final Fad7 daf = new Fad7()
                                                .setMessage(Ru.fromHtml(context,
                                                                                  R.string.html__about_permission_request_install_packages))
                                                .setNegativeButton(android.R.string.cancel);
        fm.beginTransaction().add(daf, UUID.randomUUID().toString())
                .commitAllowingStateLoss();
    }

    public static void ask_user_to_grant_permision_to_install_apks(Context context) {
        context.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                                    Uri.parse("package:" + context.getPackageName())));
    }

    private static boolean has_permission_in_mafinest(Context context, String permission) {
        if (TextUtils.isEmpty(permission))
            return false;

        try {
            String[] permissions = context.getPackageManager()
                                           .getPackageInfo(context.getPackageName(),
                                                           PackageManager.GET_PERMISSIONS)
                                           .requestedPermissions;
            return permissions != null && Arrays.asList(permissions).contains(permission);
        } catch (Throwable e) {
            Log.e("", e.getMessage(), e);
            return false;
        }
    }
}

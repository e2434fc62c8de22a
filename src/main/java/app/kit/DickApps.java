package app.kit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Log;

public enum DickApps {
    FILES("com.google.android.documentsui",
          "com.android.documentsui.files.FilesActivity",
          Intent.ACTION_VIEW);

    private final String package_name;
    private final String main_activity_name;
    private final String main_activity_action;

    DickApps(String package_name,
             String main_activity_name,
             String main_activity_action) {
        this.package_name = package_name;
        this.main_activity_name = main_activity_name;
        this.main_activity_action = main_activity_action;
    }

    private Intent new_intent() {
        return new Intent(main_activity_action)
                       .setClassName(package_name, main_activity_name)
                       .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }

    public boolean is_available(Context context) {
        try {
            final ComponentName cn =
                    new ComponentName(package_name, main_activity_name);
            final ActivityInfo ai = context.getPackageManager()
                                            .getActivityInfo(cn, 0);
            return ai != null;
        } catch (Throwable e) {
            Log.e("", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Opens the files app to view files of the on-device file-system. */
    public static boolean open_files(Context context) {
        try {
            context.startActivity(FILES.new_intent());
            return true;
        } catch (Throwable e) {
            Log.e("", e.getMessage(), e);
            return false;
        }
    }

    public static boolean open_file_at(Context context,
                                       Uri uri_directory,
                                       String mime_type) {
        try {
            final Intent intent = FILES.new_intent();
            if (uri_directory != null) {
                if (mime_type != null)
                    intent.setDataAndType(uri_directory, mime_type);
                else
                    intent.setData(uri_directory);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            Log.e("", e.getMessage(), e);
            return false;
        }
    }
}

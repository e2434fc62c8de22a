/*
 * Loads one package's icon on a pool thread, stores it in IconCache's shared memory cache, then
 * runs an optional callback. Any failure, such as an unknown package, is logged and swallowed, so
 * the callback runs only after a successful store.
 */
package d.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.content.pm.PackageManager;
import android.util.Log;

import d.apps.providers.Apps;

public final class IconLoadTask implements Runnable {

    // the source is not stored here, so it stays null
    public IconLoadTask(Apps.ProviderPackage source, Context context, String packageName, Runnable callback) {
        this.context = context;
        this.packageName = packageName;
        this.callback = callback;
    }


    public Apps.ProviderPackage source;

    public final Context context;
    public final String packageName;
    public final Runnable callback;


    @Override
    public final void run() {
        try {
            if(null == source) {
                PackageManager packageManager = IconCache.getPackageManager2(context);
                // These two flags are distinct bits, so adding them equals OR-ing them; they let
                // uninstalled and disabled packages resolve.
                ApplicationInfo info = packageManager.getApplicationInfo(packageName,
                        PackageManager.GET_UNINSTALLED_PACKAGES + PackageManager.GET_DISABLED_COMPONENTS);
                Drawable drawable = info.loadIcon(packageManager);
                IconCache.iconMemory.put(packageName, drawable);
                if(null != callback) {
                    // Runs on the pool thread, not the UI thread, so the callback must move to the
                    // main thread before touching views.
                    callback.run();
                }
            } else {
                context.getResources();
                throw null;
            }
        } catch (Throwable e) {
            Log.e("d:apps:0.5.8", e.getMessage(), e);
        }
    }
}

/*
 * Loads app icons off the main thread into a 99-entry LRU cache keyed by package name and shows
 * cached icons on ImageViews. load serves cache hits directly and queues misses on a lazily
 * created fixed-size pool, where doLoadIcon reads the icon from a provider or from the system
 * package manager. The pool and the package manager live in atomic references shared by all
 * callers; shutdown drops the pool and the cache, and a later load builds a new pool.
 */
package d.apps;

import static d.apps.D.TAG;
import static d.apps.DikPackageManager.MATCH_ALL_FLAGS;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import d.apps.providers.Apps;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;


final public class AppIconProvider {

    public static void shutdown() {
        final ThreadPoolExecutor exec = THREAD_POOL.getAndSet(null);
        if (exec != null) {
            exec.shutdownNow();
        }
        CACHE.evictAll();
    }

    public static void load(Apps.ProviderPackage p, String package_name, ImageView image, Runnable on_load_finished) {
        if (TextUtils.isEmpty(package_name)) {
            image.setImageDrawable(null);
            return;
        }
        final Drawable drawable = CACHE.get(package_name);
        // On a miss this sets null, clearing any previous icon on the view while the background
        // load runs.
        image.setImageDrawable(drawable);
        if (drawable != null) {
            return;
        } else {
            // The application context keeps the queued task from holding the view's own context.
            final Context context = image.getContext().getApplicationContext();
            // Repeated calls for the same uncached package each queue a task, and each of them
            // loads and stores the icon.
            getThreadPoolExecutor().execute(() -> loadIcon2(p, context, package_name, on_load_finished));
        }
    }

    public static void loadIcon2(Apps.ProviderPackage p, Context context, String package_name, Runnable on_load_finished) {
        doLoadIcon(p, context, package_name, on_load_finished);
    }

    private final static PackageManager getPackageManager(final Context context) {
        PackageManager pm = PACKAGE_MANAGER.get();
        if (pm != null) {
            return pm;
        } else {
            pm = context.getApplicationContext().getPackageManager();
        }
        // Losers of a concurrent first call return the stored manager, so every caller shares one
        // instance.
        while (true) {
            if (PACKAGE_MANAGER.compareAndSet(null, pm)) {
                return pm;
            } else if (PACKAGE_MANAGER.get() != null) {
                return PACKAGE_MANAGER.get();
            }
        }// while
    }

    private final static ThreadPoolExecutor getThreadPoolExecutor() {
        ThreadPoolExecutor exec = THREAD_POOL.get();
        if (exec != null) {
            return exec;
        }
        final int core_pool_size = DEFAULT_THREAD_POOL_SIZE;
        // Core and max sizes are both the processor count and the queue is unbounded, so extra
        // tasks wait instead of being rejected.
        exec = new ThreadPoolExecutor(
                core_pool_size/* core */,
                core_pool_size/* max */,
                10000L/*keepAliveTime in milliseconds */,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        while (true) {
            if (THREAD_POOL.compareAndSet(null, exec)) {
                return exec;
            } else if (THREAD_POOL.get() != null) {
                return THREAD_POOL.get();
            }
        }// while
    }

    private static void doLoadIcon(Apps.ProviderPackage p, Context context, String package_name, Runnable on_load_finished) {
        try {
            final Drawable drawable;
            // A provider, when given, supplies a bitmap in place of the system lookup.
            if (p != null) {
                final Bitmap bitmap = p.load_app_icon(package_name);
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            } else {
                final PackageManager pm = getPackageManager(context);
                final ApplicationInfo in = pm.getApplicationInfo(package_name, MATCH_ALL_FLAGS);
                drawable = in.loadIcon(pm);
            }
            CACHE.put(package_name, drawable);
            if (on_load_finished != null) {
                // Runs on the pool thread, not the main thread, and only after the icon is cached.
                on_load_finished.run();
            }
        } catch (final Throwable t) {
            // Any failure, such as an unknown package, is logged; nothing is cached and the
            // callback is skipped, so a later load tries again.
            Log.e(TAG, t.getMessage(), t);
        }
    }

    private AppIconProvider() {
    }

    private final static LruCache<String, Drawable> CACHE = new LruCache<String, Drawable>(99);

    private final static AtomicReference<PackageManager> PACKAGE_MANAGER = new AtomicReference<PackageManager>(null);

    private final static int DEFAULT_THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    private final static AtomicReference<ThreadPoolExecutor> THREAD_POOL = new AtomicReference<ThreadPoolExecutor>(null);

}

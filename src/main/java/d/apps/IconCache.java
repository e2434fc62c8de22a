/*
 * Shows application icons in image views, keeping loaded drawables in a shared LRU keyed by
 * package name. A cache hit is applied at once; a miss queues an IconLoadTask on a lazily built
 * pool, which fills the cache and runs the caller's callback so the caller can load again. The
 * pool and package manager are published by compare-and-set, and clearCache discards both the pool
 * and the cached icons.
 */
package d.apps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import d.apps.providers.Apps;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class IconCache {


    /**
     * Package-private so IconLoadTask can fill it; with the default entry size of one, 99 is a
     * count of icons.
     */
    static final LruCache<String, Drawable>
            iconMemory = new LruCache<>(99); // up to 99 icons


    public static void clearCache() {
        // Detaching the pool first means the next load builds a fresh one; shutdownNow interrupts
        // running loads and drops queued ones.
        ThreadPoolExecutor executor = executorRef.getAndSet(null);
        if(null != executor) {
            executor.shutdownNow();
        }
        iconMemory.evictAll();
    }

    public static void loadIcon2(Apps.ProviderPackage source, String packageName, ImageView imageView, Runnable callback) {
        if(TextUtils.isEmpty(packageName)) {
            imageView.setImageDrawable(null);
            return;
        }
        Drawable cached = IconCache.iconMemory.get(packageName);
        // On a miss this sets null, so the view never keeps showing an earlier icon while loading.
        imageView.setImageDrawable(cached);
        if(null != cached) {
            return;
        }
        Context context = imageView.getContext().getApplicationContext();
        getExecutor().execute(new IconLoadTask(source, context, packageName, callback));
    }


    private static final AtomicReference<PackageManager> packageManagerRef = new AtomicReference<>(null);

    static PackageManager getPackageManager2(Context context) {
        PackageManager packageManager = packageManagerRef.get();
        if(null != packageManager) {
            return packageManager;
        }
        packageManager = context.getApplicationContext().getPackageManager();
        // If another thread stored one first, that instance wins and this one is discarded, so
        // every caller shares one.
        if(packageManagerRef.compareAndSet(null, packageManager)) {
            return packageManager;
        } else {
            return packageManagerRef.get();
        }
    }


    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final AtomicReference<ThreadPoolExecutor> executorRef = new AtomicReference<>(null);

    private static ThreadPoolExecutor getExecutor() {
        ThreadPoolExecutor executor = executorRef.get();
        if(null != executor) {
            return executor;
        }
        // One thread per processor and an unbounded queue, so submissions are not rejected for
        // lack of capacity.
        executor =  new ThreadPoolExecutor(
                IconCache.cpuCount, //core pool size
                IconCache.cpuCount, //maximum
                10000L, //keep alive milliseconds
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());
        // A pool starts threads only on its first execute, so one that loses this race holds no
        // threads and is simply dropped.
        if(executorRef.compareAndSet(null, executor)) {
            return executor;
        } else {
            return executorRef.get();
        }
    }
}

/*
 * Decodes app icons into drawables on a shared thread pool and keeps them in an in-memory LRU
 * cache keyed by app id. load shows a cached icon straight away; on a miss it clears the view and
 * queues a decode, which caches the result and then runs the caller's callback. The pool is
 * created lazily and atomically. shutdown removes it and empties the cache, and the next load
 * builds a new one.
 */
package d.about;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import d.ass.App;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class IconProvider {
    private IconProvider() {  }


    /**
     * LruCache is not given a sizeOf, so each entry counts as 1 and at most 99 icons are held.
     */
    private static final LruCache<String/*Id*/, Drawable> CACHE = new LruCache<>(99);


    public static void cacheIcon(final App app, final Context context, final Runnable notify) {
      decodeAndCache(app, context, notify);
    }


    private static final int DEFAULT_THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    private static final AtomicReference<ThreadPoolExecutor> THREAD_POOL = new AtomicReference<>(null);


    private static ThreadPoolExecutor getThreadPoolExecutor() {
      final AtomicReference<ThreadPoolExecutor> reference = THREAD_POOL;
      ThreadPoolExecutor tpe;
      // When two threads race, only the compareAndSet winner's executor is published; the loser
      // loops, reads the winner's, and its own unused executor is dropped before any thread
      // starts.
      while ((tpe = reference.get()) == null) {
        tpe = new ThreadPoolExecutor(DEFAULT_THREAD_POOL_SIZE, DEFAULT_THREAD_POOL_SIZE, 10_000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        if (reference.compareAndSet(null, tpe)) {
          break;
        }
      }

      return tpe;
    }


    private static void decodeAndCache(final App app, final Context context, final Runnable executor) {
      try {
        Drawable draw = null;


        if (app.getIcon() != null) {
          final Resources resources = context.getResources();

          final Bitmap bmp = BitmapFactory.decodeByteArray(app.getIcon(), 0, app.getIcon().length);
          draw = new BitmapDrawable(resources, bmp);
        } else {
          // Apps without icon bytes get a transparent placeholder, which is cached too, so they
          // are not decoded again.
          draw = new ColorDrawable(Color.TRANSPARENT);
        }

        CACHE.put(app.getId(), draw);

        // The callback runs on the pool thread, after the icon is in the cache.
        if (executor != null) {
          executor.run();
        }
      } catch (final Throwable t) {
        Log.e(D.TAG, t.getMessage(), t);
      }
    }


    public static void load(final App app, final ImageView icon_view, final Runnable notify) {
      final Drawable bmp = CACHE.get(app.getId());

      // On a miss this sets null, which clears an icon left over from a recycled row.
      icon_view.setImageDrawable(bmp);

      if (bmp != null) {
        return;
      }

      // The decode task holds the application context, not the view's context.
      final Context context = icon_view.getContext().getApplicationContext();

      final ThreadPoolExecutor tpe = getThreadPoolExecutor();

      tpe.execute(() -> cacheIcon(app, context, notify));
    }


    public static void shutdown() {
      // getAndSet(null) detaches the pool, so a later load creates a fresh one instead of
      // submitting to a stopped executor.
      final ThreadPoolExecutor threadPoolExecutor = THREAD_POOL.getAndSet(null);

      if (threadPoolExecutor != null) {
        // shutdownNow interrupts running decodes and drops those still queued.
        threadPoolExecutor.shutdownNow();
      }

      CACHE.evictAll();
    }
  }

/*
 * Uses a java.util.Timer thread only as a clock: each tick posts the task to the handler h, so the
 * task runs on that handler's thread. cancel stops the ticks and then drops every post still
 * queued.
 */
package d.res;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.TimerTask;

public final class UiTimer {
    public static final long DEFAULT_DELAY = 300;
    private final Handler h = UI.Companion.new_handler();
    private final java.util.Timer t = new java.util.Timer();

    private UiTimer() {
    }

    /**
     * @see UiTimer#UiTimer()
     */
    @NonNull
    public static UiTimer loop(@NonNull final Runnable task) {
        // DEFAULT_DELAY, 300 ms, is used as the interval, and the first tick comes at once.
        return loopAt(DEFAULT_DELAY, task);
    }

    /**
     * @see UiTimer#UiTimer()
     */
    @NonNull
    public static UiTimer loopAt(final long interval, @NonNull final Runnable task) {
        final UiTimer t = new UiTimer();
        t.t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // 每次觸發都交給 UI 執行緒執行
                t.h.post(() -> {
                    try {
                        task.run();
                    } catch (Throwable e) {
                        Log.e(D.TAG, e.getMessage(), e);
                    }
                });
            }
        }, 0, interval);
        return t;
    }

    public void cancel() {
        t.cancel();
        // The null token removes all pending callbacks, including ticks posted just before the
        // timer stopped.
        h.removeCallbacksAndMessages(null);
    }

    /**
     * 跟係 `h.post(..)` 一樣。
     */
    public void post(@NonNull final Runnable r) {
        h.post(r);
    }
}

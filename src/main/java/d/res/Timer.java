/*
 * Wraps java.util.Timer so that a Runnable runs either once at an absolute time or repeatedly at a
 * fixed rate from now, with each factory creating its own timer thread. Failures in the task are
 * logged rather than propagated, and cancel stops that thread.
 */
package d.res;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.TimerTask;

public final class Timer {
    private final java.util.Timer t = new java.util.Timer();

    private Timer() {
    }

    /**
     * @see Timer#Timer()
     */
    @NonNull
    public static Timer loopAt(final long interval, @NonNull final Runnable task) {
        final Timer t = new Timer();
        t.t.scheduleAtFixedRate(new TimerTask() { @Override public void run() {
            try {
                task.run();
            } catch (Throwable e1) {
                // Catching here keeps one failing run from ending the timer thread and with it
                // every later run.
                Log.e(D.TAG, e1.getMessage(), e1);
            }
        }}, 0, interval);
        return t;
    }

    /**
     * @see Timer#Timer()
     */
    @NonNull
    public static Timer runAt(final long date, @NonNull final Runnable task) {
        final Timer t = new Timer();
        t.t.schedule(new TimerTask() { @Override public void run() {
            try {
                task.run();
            } catch (Throwable e1) {
                Log.e(D.TAG, e1.getMessage(), e1);
            }
        }}, new Date(date));
        return t;
    }

    /**
     * 停止
     */
    public void cancel() {
        t.cancel();
    }
}

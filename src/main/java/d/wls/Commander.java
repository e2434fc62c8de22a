/*
 * Base for runnable commands. Each instance gets a new id from Ids.newUid when constructed, and
 * keeps its cancel and finish flags in AtomicBooleans so other threads can set and read them.
 */
package d.wls;

import d.res.Ids;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Commander implements Runnable {

    public final int id = Ids.newUid();
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final AtomicBoolean finished = new AtomicBoolean(false);

    public void cancel() {
        cancelled.set(true);
    }

    public final void finish() {
        finished.set(true);
    }
    
    /**
     * Acts on whichever thread calls it, not on a thread running this command.
     */
    public void interrupt() {
        Thread.currentThread().interrupt();
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean isFinished() {
        return finished.get();
    }
    
    public boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }
}

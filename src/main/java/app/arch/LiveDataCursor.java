/*
 * Exposes the result of a ContentResolver query as LiveData<Cursor> and reruns the query when its
 * parameters change or the current cursor reports a content change. runNewQuery submits work to a
 * lazily created thread pool, the pool thread queries and posts the cursor, and setValue on the
 * main thread swaps it in, moves the content observer onto it and closes cursors no longer needed.
 * onActive starts a query, onInactive shuts the pool down and detaches the observer, and close
 * ends the object: after it no query runs and any late result is closed. The pool reference, the
 * generation counter and the posted-cursor list are shared between pool threads and the main
 * thread.
 */
package app.arch;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class LiveDataCursor extends LiveData<Cursor> {
    /**
     * Created on first use by getExecutorService and reset to null by shutdownExecutorService, so
     * a query after onInactive gets a new pool.
     */
    private final AtomicReference<ExecutorService> executorService = new AtomicReference<>();
    private final Context context;
    private Uri uri;
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;
    private ContentObserver contentObserver;
    /**
     * The value from before the current one; it stays open until the next setValue closes it, so
     * at most two delivered cursors are open at once.
     */
    private Cursor oldCursor;
    private boolean closed;
    /**
     * A query posts only if this still equals the number it took, so only the most recently
     * started query can deliver.
     */
    private final AtomicInteger queryGeneration = new AtomicInteger();
    /**
     * Cursors handed to postValue but not yet seen by setValue, in posting order; queryAndPost and
     * setValue both hold its monitor while touching it.
     */
    private final List<Cursor> postedCursors = new ArrayList<>();

    // Entry point of the query task submitted to the executor.
    public static void dispatchNewQuery(final LiveDataCursor cursor, final ExecutorService service) {
        cursor.queryAndPost(service);
    }

    /**
     * Installs a new pool with compare-and-set; if another thread installs one first, the loop
     * exits and that thread's pool is returned instead.
     */
    private final ExecutorService getExecutorService() {
        final AtomicReference<ExecutorService> executorService = this.executorService;
        final ExecutorService executorService2 = executorService.get();
        if (executorService2 != null) {
            return executorService2;
        }
        // One thread per available processor, e.g. 8 threads on an eight-core device.
        final ExecutorService service2 = Executors.newFixedThreadPool(java.lang.Runtime.getRuntime().availableProcessors());
        do {
            if (executorService.compareAndSet(null, service2)) {
                return service2;
            }
        } while (executorService.get() == null);
        return this.executorService.get();
    }

    /**
     * Runs on a pool thread. The result is posted only if the cursor is not closed, this pool
     * is not shut down and no later query has started, so queries outliving onInactive or close
     * deliver nothing; an undelivered result is closed.
     */
    private void queryAndPost(final ExecutorService executorService2) {
        try {
            // Taken on the pool thread before querying: if query A takes 1 and query B then takes
            // 2, A finds 1 != 2 when it finishes and closes its cursor, while B may post.
            final int generation = this.queryGeneration.incrementAndGet();
            final Cursor cursor = this.context.getContentResolver().query(this.uri, this.projection, this.selection, this.selectionArgs, this.sortOrder);
            synchronized (this.postedCursors) {
                // Checked under the lock setValue uses, so a cursor is in postedCursors before
                // setValue can look for it; a shut-down pool means onInactive or close ran after
                // this task was submitted.
                if (!this.closed && !executorService2.isShutdown() && generation == this.queryGeneration.get()) {
                    this.postedCursors.add(cursor);
                    this.postValue(cursor);
                    return;
                }
            }
            // A result that may not be posted is closed here because nothing else holds it.
            if (cursor != null) {
                cursor.close();
            }
        } catch (final Throwable t) {
            Log.e("DA::0.2.0", t.getMessage(), t);
        }
    }

    /**
     * Detaches the pool with compare-and-set, then calls shutdownNow, which tries to interrupt
     * running queries; returns true when there is no pool too. If another thread swaps in a
     * different pool first, the loop ends, the error is logged and false is returned with nothing
     * shut down.
     */
    private final boolean shutdownExecutorService() {
        final AtomicReference<ExecutorService> executorService = this.executorService;
        final ExecutorService executorService2 = executorService.get();
        if (executorService2 == null) {
            return true;
        }
        do {
            if (executorService.compareAndSet(executorService2, null)) {
                executorService2.shutdownNow();
                return true;
            }
        } while (executorService.get() == executorService2);
        Log.e("DA::0.2.0", LiveDataCursor.class + "::shutdownExecutorService() -> " + uri + " -> failed to switch current service to null; shutdown is NOT processed");
        return false;
    }

    public LiveDataCursor(final Context context, final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        super();
        this.context = context;
        this.closed = false;
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    public LiveDataCursor(final Context context, final Uri uri) {
        this(context, uri, null, null, null, null);
    }

    public LiveDataCursor(final Context context) {
        this(context, null);
    }

    /**
     * Shuts the pool down without clearing the reference, closes the previous and current cursor,
     * then sets closed, which turns runNewQuery into a no-op and makes an in-flight query close
     * its result instead of posting it.
     */
    public final void close() {
        if (D.DEBUG) {
            Log.d("DA::0.2.0", LiveDataCursor.class + "::close() -> " + uri);
        }
        final ExecutorService service = this.executorService.get();
        if (service != null) {
            service.shutdownNow();
        }
        final Cursor oldCursor = this.oldCursor;
        final Cursor value = this.getValue();
        Cursor cursor;
        for (int i = 0; i < 2; ++i) {
            cursor = new Cursor[]{oldCursor, value}[i];
            if (cursor != null) {
                cursor.close();
            }
        }
        this.closed = true;
    }

    /**
     * Starts a fresh query each time the LiveData gains an active observer; the content observer
     * is attached here only if a value already exists, otherwise setValue attaches it when the
     * first cursor arrives.
     */
    @Override
    public final void onActive() {
        super.onActive();
        if (D.DEBUG) {
            Log.d("DA::0.2.0", LiveDataCursor.class + "::onActive() -> " + uri);
        }
        this.runNewQuery();
        final Cursor value = this.getValue();
        if (value != null) {
            value.registerContentObserver(this.contentObserver = new ContentObserverImpl(null));
        }
    }

    @Override
    public final void onInactive() {
        super.onInactive();
        if (D.DEBUG) {
            Log.d("DA::0.2.0", LiveDataCursor.class + "::onInactive() -> " + uri);
        }
        // Any query still running on this pool then fails the isShutdown check and posts nothing
        // while no observer is active.
        this.shutdownExecutorService();
        final ContentObserver contentObserver = this.contentObserver;
        // The observer is removed from both held cursors and cleared, so content changes stop
        // triggering queries; a failure on one cursor is logged and does not skip the other.
        if (contentObserver != null) {
            this.contentObserver = null;
            final Cursor oldCursor = this.oldCursor;
            final Cursor value = this.getValue();
            Cursor cursor;
            for (int i = 0; i < 2; ++i) {
                cursor = new Cursor[]{oldCursor, value}[i];
                if (cursor != null) {
                    try {
                        cursor.unregisterContentObserver(contentObserver);
                    } catch (final Throwable t) {
                        Log.e("DA::0.2.0", t.getMessage(), t);
                    }
                }
            }
        }
    }

    /**
     * Each task is bound to the pool it was submitted to, whose isShutdown state it checks before
     * posting; a rejected submission is logged rather than thrown.
     */
    public final void runNewQuery() {
        if (this.closed || this.uri == null) {
            return;
        }
        try {
            final ExecutorService executorService = this.getExecutorService();
            executorService.submit(() -> dispatchNewQuery(this, executorService));
        } catch (final Throwable t) {
            Log.e("DA::0.2.0", LiveDataCursor.class + "::runNewQuery() -> " + uri, t);
        }
    }

    /**
     * Stores each argument that differs from the current one and reruns the query only if at least
     * one did; arrays are compared by content and strings with null-safe equality. For example,
     * the same Uri with a new sortOrder gives changes = 1 and one runNewQuery, while equal copies
     * of every argument run nothing. Returns this, cast to the subtype the caller names.
     */
    public final <T extends LiveDataCursor> T setParams(final Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int changes = 0;
        final Uri uri2 = this.uri;
        // Both null or equal counts as unchanged; any other pair, including null replacing a set
        // Uri, stores the new Uri.
        if (uri2 == null && uri == null || (uri2 != null && uri2.equals(uri))) {
            changes = 0;
        }
        else {
            changes = 1;
            this.uri = uri;
        }
        if (!Arrays.equals(this.projection, projection)) {
            this.projection = projection;
            ++changes;
        }
        if (!TextUtils.equals(this.selection, selection)) {
            this.selection = selection;
            ++changes;
        }
        if (!Arrays.equals(this.selectionArgs, selectionArgs)) {
            this.selectionArgs = selectionArgs;
            ++changes;
        }
        if (!TextUtils.equals(this.sortOrder, sortOrder)) {
            this.sortOrder = sortOrder;
            ++changes;
        }
        if (changes <= 0) {
            return (T)this;
        }
        this.runNewQuery();
        return (T)this;
    }

    /**
     * Keeps the current Uri and compares only the query arguments.
     */
    public final <T extends LiveDataCursor> T setParams(final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        return this.setParams(this.uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public final void setValue(final Cursor cursor) {
        if (D.DEBUG) {
            Log.d("DA::0.2.0", LiveDataCursor.class + "::setValue() -> " + uri);
        }
        // Posted cursors superseded before delivery are closed here.
        synchronized (this.postedCursors) {
            // postValue delivers only the latest value, so if A and B are posted before the main
            // thread runs, only B arrives: indexOf gives 1, A is closed and both entries are
            // removed. A cursor not in the list gives -1, and nothing is closed or removed.
            final int index = this.postedCursors.indexOf(cursor);
            for (int i = 0; i < index; ++i) {
                final Cursor skipped = this.postedCursors.get(i);
                if (skipped != null) {
                    skipped.close();
                }
            }
            if (index >= 0) {
                this.postedCursors.subList(0, index + 1).clear();
            }
        }
        // The value from two deliveries back is closed only after super.setValue has switched
        // observers: with C1 then C2 set, setting C3 closes C1 and keeps C2 as oldCursor.
        final Cursor oldCursor = this.oldCursor;
        final Cursor value = this.getValue();
        this.oldCursor = value;
        final ContentObserver contentObserver = this.contentObserver;
        if (contentObserver != null && value != null) {
            try {
                value.unregisterContentObserver(contentObserver);
            } catch (final Throwable t) {
                Log.e("DA::0.2.0", t.getMessage(), t);
            }
        }
        super.setValue(cursor);
        if (cursor != null) {
            // Creates the observer if none is left, as after onInactive, and registers it on the
            // new cursor so its content changes rerun the query.
            synchronized (this) {
                if (this.contentObserver == null) {
                    this.contentObserver = new ContentObserverImpl(null);
                }
                cursor.registerContentObserver(this.contentObserver);
            }
        }
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    /**
     * Reruns the query on each change reported by a cursor it is registered on; both places that
     * create it pass a null Handler, so onChange runs on the thread that dispatches the
     * notification.
     */
    public final class ContentObserverImpl extends ContentObserver
    {
        @Override
        public void onChange(final boolean b) {
            super.onChange(b);
            if (D.DEBUG) {
                Log.d("DA::0.2.0", ContentObserverImpl.class + "::onChange() -> uri=" + uri + " selfChange=" + b);
            }
            LiveDataCursor.this.runNewQuery();
        }

        public ContentObserverImpl(final Handler handler) {
            super(handler);
        }
    }
}

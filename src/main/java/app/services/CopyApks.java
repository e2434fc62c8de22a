/*
 * Copies an installed app's APK files to document URIs on a single background worker, with a
 * shared queue, progress reporting and cancellation. copy() puts the app and its target URI into
 * the synchronized COPIES map and submits a CopyJob. Only the job that claims the INSTANCE slot
 * drains the map, one entry at a time; any other job returns at once. For each item the worker
 * publishes an ActiveJob, starts a UiTimer running ProgressUpdater, and writes either the lone APK
 * as is or all APKs as entries of one zip archive. get_job, is_being_copied_or_in_queue,
 * cancel_job and CopyJobCancel read the slot, the active job and the queue to report on work or
 * stop it.
 */
package app.services;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import app.App;
import app.R;
import app.kit.Apps;
import app.kit.Job;

import d.apps.AppInfo;
import d.ju.Box;
import d.res.AtomicOnce;
import d.res.DickToast;
import d.res.IO;
import d.res.UiTimer;
import rw.CounterInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CopyApks {
    private static final String ID = "CopyApks";

    public static final class CopyJob implements Runnable {
        private static final String ID = "CopyApks::CopyJob";
        private static final String EXTRA_APP_INFO = ID + ".EXTRA_APP_INFO";
        private static final String EXTRA_OUTPUT = ID + ".EXTRA_OUTPUT";
        /**
         * Holds the one worker that is draining COPIES, or null when none runs; compare-and-set
         * keeps two workers from draining at once.
         */
        private static final AtomicReference<CopyJob> INSTANCE = new AtomicReference<>(null);

        /**
         * Pending copies keyed by app. Queuing the same app again before it is taken replaces its
         * target URI. HashMap order means items need not run in request order. Iteration and
         * compound steps lock the map itself.
         */
        private static final Map<AppInfo, Uri> COPIES =
                Collections.synchronizedMap(new HashMap<AppInfo, Uri>(32));

        private final Context context;

        /**
         * Set when an item is taken, replaced wholesale by ProgressUpdater on each tick and cleared
         * after each item. Readers take a local copy before using it.
         */
        private volatile ActiveJob active_job;

        private CopyJob(Context context) {
            this.context = context;
        }

        /**
         * For example, label "Notes", version "1.0" and package "a.b" give "Notes [1.0] (a.b)"
         * inside the localized copying text.
         */
        private static String make_active_job_name(Context context, AppInfo app_info) {
            return context.getString(R.string.fmt__copying_x,
                    String.format("%s [%s] (%s)",
                            app_info.label,
                            app_info.version_name,
                            app_info.package_name));
        }

        @Override
        public void run() {
            // Retries when the slot reads null after a failed compare-and-set, since the holder
            // may have just released it; if another worker holds the slot, this job leaves the
            // queue to that worker.
            for (; ; ) {
                if (!INSTANCE.compareAndSet(null, this)) {
                    final CopyJob cj = INSTANCE.get();
                    if (cj == null) {
                        continue;
                    } else {
                        return;
                    }
                }
                break;
            }

            try {
                AppInfo app_info = null;
                Uri output_uri = null;
                for (; ; ) {
                    // Checked only between items here, so an interrupt takes effect after the
                    // current item has ended.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    final Map<AppInfo, Uri> m = COPIES;
                    // One-shot flag shared by the ActiveJob snapshots, the ProgressUpdater and
                    // IO.copy; cancel_job and CopyJobCancel stop this item by setting it to true.
                    final AtomicOnce<Boolean> active_job_cancelled = new AtomicOnce<>(null);
                    final String active_job_name;
                    synchronized (m) {
                        final Iterator<Map.Entry<AppInfo, Uri>> the_iterator = m.entrySet().iterator();
                        {
                            if (the_iterator.hasNext()) {
                                final Map.Entry<AppInfo, Uri> e = the_iterator.next();
                                // Taking the entry out before copying means cancel_job finds no
                                // queued entry for this app and sets the active job's flag
                                // instead.
                                the_iterator.remove();
                                app_info = e.getKey();
                                output_uri = e.getValue();
                                active_job_name = make_active_job_name(this.context, app_info);
                                // Published under the map lock, so cancel_job sees either the
                                // queued entry or this item.
                                this.active_job = new ActiveJob(app_info,
                                        new Job(active_job_name,
                                                Job.State.RUNNING,
                                                Float.NaN),
                                        active_job_cancelled);
                            } else {
                                // An empty queue ends the worker. The slot is released under the
                                // map lock, so a copy queued meanwhile is claimed by its own job.
                                INSTANCE.compareAndSet(this, null);
                                return;
                            }
                        }
                    }

                    // These boxes are shared with the ProgressUpdater on the UI timer, which reads
                    // the sizes and counts as the worker updates them.
                    final Box<Float> total_src_size = new Box<>(0.0F);
                    final Box<Float> total_read = new Box<>(0.0F);
                    final Box<Counter> counter = new Box<>(null);
                    final UiTimer ui_timer;

                    {
                        ui_timer = UiTimer.loop(new ProgressUpdater(this,
                                app_info,
                                total_src_size,
                                total_read,
                                counter,
                                active_job_name,
                                active_job_cancelled));
                    }

                    final Uri the_output_uri = output_uri;

                    try {
                        final List<File> apk_file_list =
                                Collections.unmodifiableList(
                                        Apps.make_apk_file_list(this.context, app_info.package_name));

                        // Pre-compute total total_src_size.
                        {
                            for (File input_apk : apk_file_list) {
                                // The total of all file lengths in bytes is the denominator of the
                                // progress fraction; for example, files of 3 MB and 1 MB give 4
                                // MB.
                                total_src_size.x += input_apk.length();
                            }
                        }

                        // The first file must exist; any further file means a zip archive is written.
                        final File input_apk;
                        final boolean multiple_files;
                        {
                            final Iterator<File> it2nd = apk_file_list.iterator();
                            // next() throws NoSuchElementException on an empty list, and the catch
                            // below turns that into a failure toast and a delete.
                            input_apk = it2nd.next();
                            if (input_apk == null) {
                                throw new RuntimeException("Missing input apk file");
                            }
                            // Only the file count picks the output format: a second file means a
                            // zip archive, a single file is copied raw.
                            multiple_files = it2nd.hasNext();
                        }

                        if (!multiple_files) {
                            copy_one_file(this.context,
                                    input_apk,
                                    total_read,
                                    counter,
                                    the_output_uri,
                                    active_job_cancelled);
                        } else {
                            copy_multiple_files(this.context,
                                    apk_file_list,
                                    total_read,
                                    counter,
                                    the_output_uri,
                                    active_job_cancelled);
                        }

                        // If the flag was set by the time the copy returned, the partly written
                        // document is deleted.
                        final Boolean cancelled = active_job_cancelled.get();
                        if (cancelled != null && cancelled) {
                            DocumentsContract.deleteDocument(this.context.getContentResolver(), the_output_uri);
                        }
                    } catch (Throwable e) {
                        Log.e("APKS#201/7.4.4", e.getMessage(), e);
                        // Any failure in this item shows the app label and the error message, then
                        // tries to delete the output; a failed delete is only logged, so the loop
                        // goes on to the next item.
                        DickToast.toast_long(this.context,
                                this.context.getString(R.string.fmt__failed_copying_x_y,
                                        app_info.label,
                                        e.getMessage()));
                        try {
                            DocumentsContract.deleteDocument(this.context.getContentResolver(), the_output_uri);
                        } catch (Throwable f) {
                            Log.e("APKS#201/7.4.4", f.getMessage(), f);
                        }
                    } finally {
                        // Runs on success, cancel and failure alike, so the next item starts with
                        // no timer or active job left over from this one.
                        ui_timer.cancel();
                        this.active_job = null;
                    }
                }
            } catch (Throwable e) {
                // Reached only by errors outside the per-item try, for example from
                // make_active_job_name or UiTimer.loop; the remaining queue is then dropped.
                Log.e("APKS#201/7.4.4", e.getMessage(), e);
                synchronized (COPIES) {
                    COPIES.clear();
                }
            } finally {
                // Releases the slot if this job still holds it, as after an interrupt or an error.
                // After the empty-queue exit, or when this job never claimed the slot, the
                // compare-and-set fails, the slot is not this job, and the loop ends at once.
                for (; ; ) {
                    if (!INSTANCE.compareAndSet(this, null)) {
                        if (INSTANCE.get() == this) {
                            continue;
                        }
                    }
                    break;
                }
            }
        }
    }

    public static final class CopyJobCancel implements Runnable {
        private final Context context;

        private CopyJobCancel(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            {
                // Holding the map lock keeps the worker from taking a new item while the queued
                // documents are deleted and the queue is emptied.
                synchronized (CopyJob.COPIES) {
                    final Collection<Uri> uris = CopyJob.COPIES.values();
                    for (Uri uri : uris) {
                        try {
                            DocumentsContract.deleteDocument(this.context.getContentResolver(), uri);
                        } catch (Throwable e) {
                            Log.e("APKS#201/7.4.4", e.getMessage(), e);
                        }
                    }
                    CopyJob.COPIES.clear();
                }
            }

            // The item already taken is stopped only through its flag; the worker deletes that
            // item's output after the copy returns.
            final CopyJob copy_job = CopyJob.INSTANCE.get();

            if (copy_job == null) {
                return;
            }

            final ActiveJob active_job = copy_job.active_job;

            if (active_job == null) {
                return;
            }

            active_job.cancelled.set(true);
        }
    }

    /**
     * A new instance is made for each progress tick, but all snapshots of one item share a single
     * cancelled flag, so setting it through any snapshot reaches the running copy.
     */
    public static final class ActiveJob {
        private final AppInfo app_info;
        private final Job job;
        private final AtomicOnce<Boolean> cancelled;

        private ActiveJob(AppInfo app_info, Job job, AtomicOnce<Boolean> cancelled) {
            this.app_info = app_info;
            this.job = job;
            this.cancelled = cancelled;
        }
    }

    /**
     * The entry is put before the job is submitted, so whichever worker holds the slot finds it;
     * if the slot is taken, the new job just returns.
     */
    public static void copy(Context context, AppInfo app_info, Uri output_uri) {
        Log.i("APKS#201/7.4.4", ID + "::CopyJob -> adding to queue: " + app_info.package_name);
        CopyJob.COPIES.put(app_info, output_uri);
        App.EXECUTOR_SERVICE.submit(new CopyJob(context));
    }

    /**
     * Returns the running item's job with its progress, a pending placeholder for a queued app, or
     * null. With no worker in the slot it returns null even if COPIES already holds the app.
     */
    public static Job get_job(Context context, AppInfo app_info) {
        final CopyJob copy_job = CopyJob.INSTANCE.get();
        if (copy_job != null) {
            final ActiveJob active_job = copy_job.active_job;
            if (active_job != null) {
                if (active_job.app_info.equals(app_info)) {
                    return active_job.job;
                }
            }

            if (CopyJob.COPIES.containsKey(app_info)) {
                return new Job(context.getString(R.string.text__pending_copy),
                        Job.State.PENDING,
                        Float.NaN);
            }
        }
        return null;
    }

    /**
     * Uses the same checks as get_job, reduced to a boolean.
     */
    public static boolean is_being_copied_or_in_queue(AppInfo app_info) {
        final CopyJob copy_job = CopyJob.INSTANCE.get();
        if (copy_job == null) {
            return false;
        }

        final ActiveJob active_job = copy_job.active_job;

        if (active_job != null && active_job.app_info.equals(app_info)) {
            return true;
        }

        return CopyJob.COPIES.containsKey(app_info);
    }

    public static void cancel_job(Context context, AppInfo app_info) {
        // A queued entry is removed and its document deleted. Only when the app is not queued is
        // the running item's flag set, and only if that item is this app.
        final Uri uri = CopyJob.COPIES.remove(app_info);

        if (uri != null) {
            try {
                DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            } catch (Throwable e) {
                Log.e("APKS#201/7.4.4", e.getMessage(), e);
            }
        } else {
            final CopyJob copy_job = CopyJob.INSTANCE.get();

            if (copy_job == null) {
                return;
            }

            final ActiveJob active_job = copy_job.active_job;

            if (active_job != null && active_job.app_info.equals(app_info)) {
                active_job.cancelled.set(true);
            }
        }
    }

    public interface Counter {
        long count();
    }

    public static final class ProgressUpdater implements Runnable {
        private final CopyJob copy_job;
        private final AppInfo app_info;
        private final Box<Float> total_src_size;
        private final Box<Float> total_read;
        private final Box<Counter> counter;
        private final String active_job_name;
        private final AtomicOnce<Boolean> active_job_cancelled;

        private ProgressUpdater(CopyJob copy_job,
                                AppInfo app_info,
                                Box<Float> total_src_size,
                                Box<Float> total_read,
                                Box<Counter> counter,
                                String active_job_name,
                                AtomicOnce<Boolean> active_job_cancelled
        ) {
            this.copy_job = copy_job;
            this.app_info = app_info;
            this.total_src_size = total_src_size;
            this.total_read = total_read;
            this.counter = counter;
            this.active_job_name = active_job_name;
            this.active_job_cancelled = active_job_cancelled;
        }

        @Override
        public void run() {
            // Read once, so a counter cleared by copy_stream cannot vanish between the null check
            // and count().
            final Counter c = this.counter.x;
            float progress_value;
            if (this.total_read.x < 0) {
                progress_value = this.total_read.x;
            } else {
                // Bytes done are the finished files plus the current stream's count; for example,
                // 3 MB finished plus 0.5 MB read of the next file gives 3.5 MB.
                progress_value = this.total_read.x + (c == null ? 0L : c.count());
            }
            final float max_value = this.total_src_size.x;
            // NaN stands for unknown progress: a zero total size or a value outside 0..max.
            // Otherwise, 3.5 of 4 MB gives 0.875.
            if (max_value <= 0.0F || progress_value < 0.0F || progress_value > max_value) {
                progress_value = Float.NaN;
            } else {
                progress_value /= max_value;
            }

            // Publishes a new snapshot that keeps the same name and cancel flag and carries the
            // new fraction.
            this.copy_job.active_job = new ActiveJob(this.app_info,
                    new Job(this.active_job_name, Job.State.RUNNING, progress_value),
                    this.active_job_cancelled);
        }
    }

    private static void copy_multiple_files(Context context,
                                            List<File> apk_file_list,
                                            Box<Float> total_read,
                                            Box<Counter> counter,
                                            Uri output_uri,
                                            AtomicOnce<Boolean> active_job_cancelled) throws Throwable {
        // Try-with-resources closes the zip stream, which writes the end of the archive and closes
        // the document stream beneath it.
        try (final ZipOutputStream zos = new ZipOutputStream(
                new BufferedOutputStream(
                        IO.open_output_stream_and_truncate(context,
                                output_uri)))) {
            for (File input_apk : apk_file_list) {
                // Each APK becomes one entry named only by its file name, without directories.
                final ZipEntry ze = new ZipEntry(input_apk.getName());
                zos.putNextEntry(ze);
                try (final CounterInputStream is
                             = new CounterInputStream(
                        new BufferedInputStream(
                                new FileInputStream(input_apk)))) {
                    copy_stream(is,
                            zos,
                            total_read,
                            counter,
                            active_job_cancelled);
                }
                zos.closeEntry();
            }
            zos.flush();
        }
    }

    private static void copy_one_file(Context context,
                                      File input_apk,
                                      Box<Float> total_read,
                                      Box<Counter> counter,
                                      Uri output_uri,
                                      AtomicOnce<Boolean> active_job_cancelled) throws Throwable {
        try (final CounterInputStream is
                     = new CounterInputStream(
                new BufferedInputStream(
                        new FileInputStream(input_apk)));
             final OutputStream os
                     = new BufferedOutputStream(
                IO.open_output_stream_and_truncate(context,
                        output_uri))) {
            copy_stream(is,
                    os,
                    total_read,
                    counter,
                    active_job_cancelled);
        }
    }

    // The caller closes `is` and `os`.
    @SuppressWarnings("SameParameterValue")
    private static void copy_stream(CounterInputStream is,
                                    OutputStream os,
                                    Box<Float> total_read,
                                    Box<Counter> counter,
                                    AtomicOnce<Boolean> active_job_cancelled) throws Throwable {
        final CounterInputStream the_is = is;
        // Exposes this stream's live byte count to ProgressUpdater while the copy runs.
        counter.x = new Counter() {
            @Override
            public long count() {
                return the_is.total_read();
            }
        };

        IO.copy(is, os, active_job_cancelled);

        // Cleared before total_read grows, so a tick in between may leave out this file's bytes
        // for a moment but never counts them twice and pushes progress past the maximum.
        counter.x = null;
        // total_read adds up across the files of a zip, so the next file's counter is added on top
        // of it.
        total_read.x += is.total_read();
    }
}

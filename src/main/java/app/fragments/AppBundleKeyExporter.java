/*
 * Runs an app bundle export with a stored signing key on a background thread while a
 * non-cancellable dialog is shown. show_as_dialog puts the key store id and output URI into the
 * dialog's arguments, and onActivityCreated builds a Job from them and starts it once. The Job
 * loads the key store through the signed-files provider, writes the export to the output URI and
 * records either success or the error. A UI timer polls those fields and dismisses the dialog,
 * with an error toast on failure. Cancelling interrupts the job, which first deletes the output.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import app.R;
import app.kit.AppBundle;
import app.providers.SignedFilesProvider;

import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.res.AtomicOnce;
import d.res.DickToast;
import d.res.UiTimer;
import d.sp.SimpleContract;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

public final class AppBundleKeyExporter extends Fad7
        implements BaseFragment,
                   Fad7Handler {

    private static final String ID = "AppBundleKeyExporter";

    /**
     * Argument keys are prefixed with the class id so they do not clash with other entries in the
     * arguments bundle.
     */
    private static final String EXTRA_KEY_STORE_ID = ID + ".EXTRA_KEY_STORE_ID";
    private static final String EXTRA_OUTPUT_URI = ID + ".EXTRA_OUTPUT_URI";

    /**
     * Holds the running job, or null before it starts and after it is cancelled.
     */
    private final AtomicReference<Job> job;
    private final UiTimer ui_timer;

    /**
     * Bundles a loaded key store with the alias and alias password needed to read the signing key
     * from it.
     */
    public static final class Key {
        private final KeyStore key_store;
        private final String alias;
        private final char[] alias_password;

        private Key(KeyStore key_store, String alias, char[] alias_password) {
            this.key_store = key_store;
            this.alias = alias;
            this.alias_password = alias_password;
        }
    }

    /**
     * Worker thread that loads the key and writes the export; its outcome is read by the UI timer
     * through is_done and fatal_err.
     */
    public static final class Job extends Thread {
        private final Context context;
        private final long key_store_id;
        private final Uri output_uri;

        /**
         * Starts as null and is set to TRUE only after the export and the success toast complete.
         */
        private final AtomicOnce<Boolean> done;
        /**
         * Volatile so the timer's thread sees an error written by the worker thread.
         */
        private volatile Throwable fatal_err;

        private Job(Context context, long key_store_id, Uri output_uri) {
            this.done = new AtomicOnce<>(null);
            this.context = context;
            this.key_store_id = key_store_id;
            this.output_uri = output_uri;
        }

        private Throwable fatal_err() {
            return this.fatal_err;
        }

        private boolean is_done() {
            final Boolean done = this.done.get();
            return done != null && done.booleanValue();
        }

        // Removes the partially written output before interrupting.
        @Override public void interrupt() {
            Throwable err;
            try {
                // Document URIs are deleted through DocumentsContract; any other URI goes through
                // the content resolver.
                if (DocumentsContract.isDocumentUri(this.context, this.output_uri)) {
                    DocumentsContract.deleteDocument(
                            this.context.getContentResolver(),
                            this.output_uri
                    );
                } else {
                    this.context.getContentResolver().delete(this.output_uri, null, null);
                }
                err = null;
            } catch (Throwable e) {
                err = e;
            }
            // A failed delete is only logged, so the thread is interrupted either way.
            if (err != null) Log.e("APKS#201/7.4.4", err.getMessage(), err);
            super.interrupt();
        }

        @Override public void run() {
            try {
                final Key key = load_key(this.context, this.key_store_id);
                // The stream is closed by try-with-resources whether the export succeeds or
                // throws.
                try (
                        final OutputStream os = new BufferedOutputStream(
                                this.context.getContentResolver().openOutputStream(this.output_uri)
                        );
                ) {
                    AppBundle.export_to_opting_in_key(context, key.key_store, key.alias, key.alias_password, os);
                    DickToast.toast_with(context, android.R.string.ok);
                    this.done.set(Boolean.TRUE);
                }
            } catch (Throwable e) {
                Log.e("APKS#201/7.4.4", e.getMessage(), e);
                this.fatal_err = e;
            }
        }
    }

    /**
     * Queries the provider row for key_store_id and decrypts the store and alias passwords. It
     * then opens the store file from its URI and loads it with the stored type.
     */
    @NonNull private static Key load_key(
            final Context context, final long key_store_id
    ) throws Throwable {
        try (
                final Cursor c = context.getContentResolver().query(
                        SimpleContract.getContentItemUri(
                                context,
                                SignedFilesProvider.class,
                                SignedFilesProvider.KeystoreFiles.class,
                                key_store_id
                        ),
                        null, // projection
                        null, // where
                        null, // whereArgs,
                        null  // sortOrder
                );
        ) {
            // A null cursor or an empty result means no such key store, reported to the job as a
            // throwable.
            if (c == null || !c.moveToFirst()) {
                throw new Throwable("Failed to load key store #" + key_store_id);
            }
            final Uri uri = Uri.parse(c.getString(c.getColumnIndex("uri")));
            final String type = c.getString(c.getColumnIndex("type"));
            final char[] password = SignedFilesProvider.KeystoreFiles.decryptPassword(
                    context,
                    c.getString(c.getColumnIndex("encrypted_password")).toCharArray()
            );
            final String alias = c.getString(c.getColumnIndex("alias"));
            final char[] alias_password = SignedFilesProvider.KeystoreFiles.decryptPassword(
                    context,
                    c.getString(c.getColumnIndex("encrypted_alias_password")).toCharArray()
            );
            // The store file stream is needed only during load, so it is closed before the Key is
            // returned.
            try (final InputStream is = context.getContentResolver().openInputStream(uri)) {
                final KeyStore key_store = KeyStore.getInstance(type);
                key_store.load(is, password);
                return new Key(key_store, alias, alias_password);
            }
        }
    }

    private void cancel_job() {
        // getAndSet(null) lets only the first of concurrent cancels see the job, so interrupt and
        // its output deletion run once per job.
        final Job job = this.job.getAndSet(null);
        if (job != null) job.interrupt();
    }

    private void onUiTimerTick() {
        final Job job = this.job.get();
        // No job yet, or it was cancelled: nothing to report.
        if (job == null) return;
        // Errors are checked before success; either result stops polling and dismisses the dialog.
        if (job.fatal_err() != null) {
            this.ui_timer.cancel();
            DickToast.toast_with(this.getContext(), R.string.msg__unknown_error_try_again);
            this.dismiss();
        } else if (job.is_done()) {
            this.ui_timer.cancel();
            this.dismiss();
        }
    }

    public AppBundleKeyExporter() {
        super();
        this.job = new AtomicReference<>(null);
        this.ui_timer = UiTimer.loop(this::onUiTimerTick);
    }

    public static
    void show_as_dialog(final FragmentManager fm, final long key_store_id, final Uri output_uri) {
        // The arguments are filled before show so onActivityCreated can build the job from them.
        final Fad7 dialog = new AppBundleKeyExporter();
        {
            final Bundle args = dialog.getArguments();
            args.putLong(EXTRA_KEY_STORE_ID, key_store_id);
            args.putParcelable(EXTRA_OUTPUT_URI, output_uri);
        }
        // The dialog registers itself as its own handler, so its messages reach handleFad7Msg.
        dialog.addFad7Handlers((Fad7Handler)dialog)
                .setCancellable(false)
                .setNegativeButton(android.R.string.cancel)
                .show(fm);
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // As a dialog, the layout is inflated only for the inflater Fad7 marks as the alert
        // dialog's; any other call returns no view.
        if (this.getShowsDialog() && !Fad7.isUsedForAlertDialog(inflater)) {
            return null;
        }
        return inflater.inflate(R.layout.fragment__app_bundle_key_exporter, container, false);
    }

    @Override public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The job may outlive this fragment, so it gets the application context rather than the
        // fragment's.
        final Context applicationContext = this.getContext().getApplicationContext();
        final Bundle args = this.getArguments();
        final Job newJob = new Job(
                applicationContext,
                args.getLong(EXTRA_KEY_STORE_ID),
                args.getParcelable(EXTRA_OUTPUT_URI)
        );
        // Starts the job only if no other job has been set.
        final AtomicReference<Job> job = this.job;
        // The loop repeats only if the slot reads empty again after a failed compare-and-set; once
        // another job holds it, the new job is dropped unstarted.
        do {
            if (job.compareAndSet(null, newJob)) {
                newJob.start();
                return;
            }
        } while (job.get() == null);
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onDestroy() {
        // Stops polling so the timer does not call back into a destroyed fragment.
        this.ui_timer.cancel();
        super.onDestroy();
    }

    @Override public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        Log.i("APKS#201/7.4.4", "AppBundleKeyExporter::onCancel()");
        // Cancelling the dialog interrupts the job, which deletes the partial output.
        this.cancel_job();
    }

    @Override public String fad7HandlerId() {
        return ID;
    }

    @Override public void handleFad7Msg(
            final Fad7 dialog,
            final String fad7_tag,
            final Message msg
    ) {
        switch (msg.what) {
            // A message whose what is -1 cancels the job the same way onCancel does; other codes
            // are ignored.
            case -1: this.cancel_job(); break;
        }
    }

}

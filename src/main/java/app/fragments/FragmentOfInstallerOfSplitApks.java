/*
 * Installs a split-APK archive, given by URI, through PackageInstaller while showing a progress
 * dialog. onActivityCreated starts one Job thread. The Job opens an installer session, streams the
 * .apk entries of the zip into it and commits it with a PendingIntent whose broadcast reaches
 * package_installer_broadcast_receiver, which is registered in onCreate and unregistered in
 * onDestroy. The Job shares its state only through the volatile tmp_details and fatal_err fields,
 * which refreshUi reads to update the title, the progress bar and the cancel button. Cancelling
 * interrupts the Job, which then abandons the session; a pending-user-action status hands over to
 * the system confirmation screen, and onActivityResult decides whether the dialog stays.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.R;
import app.kit.DickPermissions;
import app.utils.Ssaf;

import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.gi3.Gi3;
import d.res.DickToast;
import d.res.IO;
import d.res.Timer;
import d.res.UiTimer;
import d.res.Views;
import rw.CounterInputStream;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.NotificationHelper;

public final
class FragmentOfInstallerOfSplitApks extends Fad7 implements BaseFragment, Fad7Handler
{

//region [CONST]
// =========================================================================
// [CONST]
// =========================================================================

private static final String
ID = "FragmentOfInstallerOfSplitApks";

private static final String
LOG_TAG = "APKS#201/7.4.4";
//endregion


//region [CONST] Android
// =========================================================================
// [CONST] Android
// =========================================================================

private static final int
REQ_INSTALL_APP = 1;

/**
 * The install-result action must be the same string in the commit PendingIntent and in the
 * receiver's IntentFilter, or results never reach this fragment; EXTRA_URI_OF_SPLIT_APKS is the
 * argument key written by show_as_dialog and read by onActivityCreated.
 */
private static final String
ACTION_INSTALL_RESULT = "823283e7-72ec0e7b-6650b66c-b42ed459" + ".ACTION_INSTALL_RESULT",
EXTRA_URI_OF_SPLIT_APKS = ID + ".EXTRA_URI_OF_SPLIT_APKS";
//endregion


//region Job
// =========================================================================
// Job
// =========================================================================

@SuppressWarnings({"deprecation", "RedundantSuppression", "unused"})
public static final
class Job extends Thread
{
private final Context context;
private final Uri uri_of_split_apks;

// Written by the worker thread and read by refreshUi on the main thread, so volatile makes each
// new snapshot visible; each update replaces the whole immutable Details instead of changing it.
private volatile @Nullable Details tmp_details;
// Set when the Job fails; refreshUi treats any non-null value as the end of the dialog.
private volatile @Nullable Throwable fatal_err;

private @androidx.annotation.CheckResult Details details() {
	return this.tmp_details;
}

private @androidx.annotation.CheckResult Throwable fatal_err() {
	return this.fatal_err;
}

// Creates and opens a full-install session; the size hint is passed only for a known positive
// size, so the -1 that run uses for an unknown size is skipped.
private static
PackageInstaller.Session make_installer_session(final Context context, final long file_size) throws Throwable {
	final PackageInstaller installer = context.getPackageManager().getPackageInstaller();

	final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

	if (file_size > 0) {
		params.setSize(file_size);
	}

	// The install-reason step runs only on Android O (API 26) and later.
	if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
		unnamed.NotificationHelper.applyInstallReason(params);
	}

	final int id = installer.createSession(params);
	final PackageInstaller.Session installer_session = installer.openSession(id);

	return installer_session;
}


private Job(final Context context, final Uri uri_of_split_apks) {
	this.context = context;
	this.uri_of_split_apks = uri_of_split_apks;
}

@Override
public void run() {
	final Context context = this.context;
	final Uri uri_of_split_apks = this.uri_of_split_apks;

	long size;

	// A failed size lookup is not fatal: size becomes -1, which drops the size hint and keeps the
	// progress indeterminate.
	try {
		size = Ssaf.getSize(context, uri_of_split_apks);
	} catch (final Throwable ex) {
		Log.e(LOG_TAG, ex.getMessage(), ex);
		size = -1;
	}

	final long file_size = size;

	PackageInstaller.Session installer_session;
	// If the session can't be created the Job ends with fatal_err set; there is no session yet to
	// abandon or close.
	try {
		installer_session = make_installer_session(context, file_size);
	} catch (final Throwable ex) {
		Log.e(LOG_TAG, ex.getMessage(), ex);
		this.fatal_err = ex;
		return;
	}

	try {
		final String msg = context.getString(R.string.fmt__installing_x, Ssaf.getOpenableUriDisplayName(context, uri_of_split_apks));
		// Progress starts as NaN, which refreshUi shows as an indeterminate bar.
		this.tmp_details = new Details(msg, Float.NaN, true);

		// The counting stream sits below the ZipInputStream, so total_read counts the archive
		// bytes the zip reader has pulled, which is what gets compared with file_size.
		try (CounterInputStream in = new CounterInputStream(new BufferedInputStream(context.getContentResolver().openInputStream(uri_of_split_apks)))) {
			try (ZipInputStream zip_in = new ZipInputStream(in)) {
				final Timer ui_timer = Timer.loopAt(300, () -> {
					// Example: file_size 8,000,000 with 2,000,000 bytes read gives 0.25; Math.min
					// keeps the ratio at most 1 if the count passes the reported size.
					this.tmp_details = new Details(msg, (file_size <= 0) ? Float.NaN : ((float) Math.min(in.total_read(), file_size) / file_size), true);
				});
				try {
				//noinspection LoopConditionNotUpdatedInsideLoop
				while ((! this.isInterrupted())) {
					final ZipEntry zip_entry = zip_in.getNextEntry();
					if (zip_entry == null) {
						break;
					}

					try {
						if (zip_entry.isDirectory()) {
							continue;
						}
						Log.i(LOG_TAG, String.format("opening zip entry for install: %s, size=%,d", zip_entry.getName(), zip_entry.getSize()));

						// only APK entries go into the session, the rest is read and discarded
						try (OutputStream out = (zip_entry.getName().endsWith("." + "apk") ? installer_session.openWrite(zip_entry.getName(), 0, -1) : IO.new_sink())) {
							IO.copy(zip_in, out, null);
							// fsync flushes the entry's data into the session before the
							// try-with-resources closes the stream.
							installer_session.fsync(out);
						}
					} finally {
						// closeEntry runs in finally, so the stream moves past each entry even
						// after a directory skip or a failed copy.
						zip_in.closeEntry();
					}
				}
				} finally {
					// Stopping the timer in finally ends the progress updates both on normal
					// completion and on an exception.
					ui_timer.cancel();
				}
				// An interrupted loop becomes an exception, so the catch below abandons the
				// session instead of committing a partial install.
				if (this.isInterrupted()) {
					throw new InterruptedException(context.getString(R.string.package_installer__err__aborted));
				}
				// cancellable false disables the cancel button from here on, because the session
				// is about to be committed.
				this.tmp_details = new Details(msg, Float.NaN, false);

				// FLAG_MUTABLE lets the system add the status extras to this intent; setPackage
				// limits delivery to this app.
				final PendingIntent broadcast_receiver_intent = PendingIntent.getBroadcast(
					/* context     */ context
					/* request_id  */, 0
					/* intent */
					, new Intent(ACTION_INSTALL_RESULT).setPackage(context.getPackageName())
				/* flags */
					, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
				);

				// The outcome arrives later as an ACTION_INSTALL_RESULT broadcast, not as a return
				// value.
				installer_session.commit(broadcast_receiver_intent.getIntentSender());
			}
		}

	} catch (final Throwable ex) {
		Log.e(LOG_TAG, ex.getMessage(), ex);
		// Any failure abandons the session so partly written data is dropped; fatal_err is then
		// recorded for refreshUi.
		try {
			installer_session.abandon();
		} catch (final Throwable ex2) {
			Log.e(LOG_TAG, ex2.getMessage(), ex2);
		}
		this.fatal_err = ex;
	} finally {
		// The session is closed on both paths, after the commit or after the abandon.
		installer_session.close();
	}
}
}
//endregion


//region Details
// =========================================================================
// Details
// =========================================================================

public static final
class Details
{
private final String    msg;
private final float     progress;
private final boolean   cancellable;

/**
 * Immutable snapshot: progress is a fraction from 0 to 1, or NaN when unknown, and cancellable
 * sets whether the negative button is enabled.
 */
private Details(final String msg, final float progress, final boolean cancellable) {
	this.msg = msg;
	this.progress = progress;
	this.cancellable = cancellable;
}
}
//endregion


//region [FIELDS]
// =========================================================================
// [FIELDS]
// =========================================================================

private final AtomicReference<Job> job = new AtomicReference<>(null);
/**
 * Drives refreshUi; it is cancelled when a fatal error is shown and in onDestroy.
 */
private final UiTimer ui_timer = UiTimer.loop(this::refreshUi);

private ProgressBar progress_bar;
private TextView    text__title;
//endregion


private void refreshUi()
{
	// The job can be null before it starts or after cancel_job clears it; both cases are treated
	// as "no details".
	final @Nullable Job job = this.job.get();
	final @Nullable Throwable fatal_err = job != null ? job.fatal_err() : null;
	// A recorded failure ends the dialog: updates stop, the error text is shown as a toast and the
	// dialog is dismissed.
	if (fatal_err != null) {
		this.ui_timer.cancel();
		DickToast.toast(this.getContext(), fatal_err.toString());
		this.dismiss();
		return;
	}

	final @Nullable Details details = job != null ? job.details() : null;

	if (details != null) {
		this.text__title.setText(details.msg);
	}
	// NaN or out-of-range values show an indeterminate bar; otherwise the fraction is scaled to
	// 0..1000, so 0.4567 becomes 457.
	if ((details == null) || ((Float.isNaN(details.progress) || ((details.progress < 0) || (details.progress > 1))))) {
		this.progress_bar.setIndeterminate(true);
	} else {
		this.progress_bar.setIndeterminate(false);
		this.progress_bar.setMax(1000);
		this.progress_bar.setProgress(Math.round(1000 * details.progress));
	}

	final Dialog dialog = this.getDialog();
	final @Nullable View NEGATIVE = (dialog instanceof AlertDialog) ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE) : null;

	if (NEGATIVE != null) {
		// With no details the button stays enabled; it is disabled only once the Job marks the
		// work as not cancellable.
		NEGATIVE.setEnabled((details == null) || details.cancellable);
	}
}


//region API
// =========================================================================
// API
// =========================================================================

@SuppressWarnings("RedundantIfStatement")
@AnyThread
public static boolean
can_work(final Context context) {
	// Installing is possible exactly when the app holds the permission to install APKs.
	if (!DickPermissions.has_permission_to_install_apks(context)) {
		return false;
	}
	return true;
}


public static void
show_as_dialog(final FragmentManager fm, final Uri uri_of_split_apks) {
	final FragmentOfInstallerOfSplitApks frg = new FragmentOfInstallerOfSplitApks();
	frg.getArguments().putParcelable(EXTRA_URI_OF_SPLIT_APKS, uri_of_split_apks);
	// The fragment registers itself as its own Fad7 handler, so messages from its dialog come back
	// to handleFad7Msg; the cancel button is the only button.
	frg.addFad7Handlers(frg).setCancellable(false).setNegativeButton(android.R.string.cancel).show(fm);
}
//endregion


//region Handlers
// =========================================================================
// Handlers
// =========================================================================

@MainThread
private void
cancel_job() {
	// getAndSet(null) makes a second call do nothing; the interrupt makes the Job stop between
	// entries and abandon its session.
	final Thread job = this.job.getAndSet(null);
	if (job != null) {
		job.interrupt();
	}
}
//endregion


//region BroadcastReceiver
// =========================================================================
// BroadcastReceiver
// =========================================================================

private final BroadcastReceiver package_installer_broadcast_receiver = new BroadcastReceiver()
{
	@MainThread
	@Override
	public void onReceive(final Context ctx, final Intent intent) {
		Log.i(LOG_TAG, ID + "::onReceive() -> " + intent);

		// Intents with a null or empty action are ignored.
		final String action = (intent != null) ? intent.getAction() : null;
		if (TextUtils.isEmpty(action)) {
			return;
		}

		switch (action) {
			case ACTION_INSTALL_RESULT: {
				// A missing status reads as Integer.MIN_VALUE, which falls to the default branch.
				final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
				Log.i(LOG_TAG, ID + " -> status=" + status + ", message=" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
				switch (status) {
					case PackageInstaller.STATUS_SUCCESS: {
						DickToast.toast_with(ctx, android.R.string.ok);
					}
					break;
					case PackageInstaller.STATUS_FAILURE_ABORTED: {
						DickToast.toast_with(ctx, R.string.package_installer__err__aborted);
					}
					break;
					case PackageInstaller.STATUS_FAILURE_BLOCKED: {
						DickToast.toast_with(ctx, R.string.package_installer__err__blocked);
					}
					break;
					case PackageInstaller.STATUS_FAILURE_CONFLICT: {
						DickToast.toast_with(ctx, R.string.package_installer__err__conflict);
					}
					break;
					case PackageInstaller.STATUS_FAILURE_STORAGE: {
						DickToast.toast_with(ctx, R.string.package_installer__err__storage_failure);
					}
					break;
					case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: {
						DickToast.toast_with(ctx, R.string.package_installer__err__incompatible);
					}
					break;
					case PackageInstaller.STATUS_FAILURE_INVALID: {
						DickToast.toast_with(ctx, R.string.package_installer__err__invalid);
					}
					break;
					case PackageInstaller.STATUS_FAILURE: {
						DickToast.toast_with(ctx, R.string.msg__unknown_error_try_again);
					}
					break;
					case PackageInstaller.STATUS_PENDING_USER_ACTION: {
						// the system asks the user to confirm the installation
						try {
							final Intent install_intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
							// Returning here skips the dismiss below, so the dialog stays open
							// while the system screen is shown; onActivityResult handles what
							// happens next.
							FragmentOfInstallerOfSplitApks.this.startActivityForResult(install_intent, REQ_INSTALL_APP);
							return;
						} catch (final Throwable ex) {
							Log.e(LOG_TAG, ex.getMessage(), ex);
							// If the confirmation screen can't be started, this is reported as an
							// unknown error and the dialog is dismissed.
							DickToast.toast_with(ctx, R.string.msg__unknown_error_try_again);
						}
					}
					break;
					default: {
						DickToast.toast_with(ctx, R.string.msg__unknown_error_try_again);
					}
					break;
				}

				// Every outcome except a started confirmation screen closes the dialog.
				FragmentOfInstallerOfSplitApks.this.dismiss();
			}
			break;
		}
	}
};
//endregion


//region Fad7
// =========================================================================
// Fad7
// =========================================================================

@SuppressLint("RestrictedApi")
@Override
public @Nullable View
onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
{
	// No view is built when the fragment is shown as a dialog but the inflater is not the one used
	// for the alert dialog.
	if (this.getShowsDialog() && !Fad7.isUsedForAlertDialog(inflater)) {
		return null;
	}

	final View view = inflater.inflate(R.layout.fragment__installer_of_split_apks, container, false);
	this.text__title    = Views.findById(view, R.id.text__title);
	this.progress_bar   = Views.findById(view, R.id.progress_bar);
	return view;
}

@Override
public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState)
{
	super.onViewCreated(view, savedInstanceState);
}

@MainThread
@Override
public void onCreate(final Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);

	try {
		// A failed registration is only logged; the install can still run, but its result
		// broadcast won't reach this fragment.
		Gi3.registerReceiver(
			this.getContext()
			, this.package_installer_broadcast_receiver
			, new IntentFilter(ACTION_INSTALL_RESULT)
		);
	} catch (final Throwable ex) {
		Log.e(LOG_TAG, ex.getMessage(), ex);
	}
}

@MainThread
@Override
public void onActivityCreated(@Nullable final Bundle savedInstanceState)
{
	super.onActivityCreated(savedInstanceState);

	final Context context            = this.getContext();
	final Bundle args                = this.getArguments();
	final Uri uri_of_split_apks     = args.getParcelable(EXTRA_URI_OF_SPLIT_APKS);

	// A new Job is built on each call, but it is started only if the slot is empty.
	final Job job = new Job(context, uri_of_split_apks);

	for (; ; ) {
		// If the compare-and-set fails because a job already exists, that job is kept and the new
		// one is never started; the loop retries only if the slot became empty in between.
		if (this.job.compareAndSet(null, job)) {
			job.start();
			break;
		} else if (this.job.get() != null) {
			break;
		}
	}
}

@MainThread
@Override
public void onCancel(@NonNull final DialogInterface dialog)
{
	super.onCancel(dialog);
	Log.i(LOG_TAG, ID + "::onCancel()");
	this.cancel_job();
}

@MainThread
@Override
public void onActivityResult(final int request, final int result, @Nullable final Intent data)
{
	super.onActivityResult(request, result, data);
	Log.i(LOG_TAG, ID + "::onActivityResult() -> request=" + request + ", result=" + result + ", data=" + data);

	final Context context = this.getContext();

	switch (request) {
		case REQ_INSTALL_APP: {
			// Only a cancelled confirmation needs checking; other results wait for the install
			// broadcast.
			if (result != Activity.RESULT_CANCELED) break;
			// ---------------------------------------------------------------------------------------------------------------------
			final List<PackageInstaller.SessionInfo> installer_sessions;
			try {
				installer_sessions = context.getPackageManager().getPackageInstaller().getMySessions();
			} catch (final Throwable ex) {
				Log.e(LOG_TAG, ex.getMessage(), ex);
				DickToast.toast_with(context, R.string.msg__unknown_error_try_again);
				this.dismiss();
				break;
			}
			// A null session list is treated as "nothing pending" and closes the dialog.
			if (installer_sessions == null) {
				this.dismiss();
				break;
			}
			// An active session of this app means the install is still in progress, so the dialog
			// stays and waits for the result broadcast.
			for (final PackageInstaller.SessionInfo session : installer_sessions) {
				if (session.isActive()) {
					return;
				}
			}
			this.dismiss();
		}
		break;
	}
}

@MainThread
@Override
public void onDestroy()
{
	// Updates stop before the receiver is removed, so refreshUi doesn't touch views while the
	// fragment is being destroyed.
	this.ui_timer.cancel();

	try {
		// unregisterReceiver throws if the receiver was never registered, for example after a
		// failed registration in onCreate; that case is only logged.
		this.getContext().unregisterReceiver(this.package_installer_broadcast_receiver);
	} catch (final Throwable ex) {
		Log.e(LOG_TAG, ex.getMessage(), ex);
	}
	super.onDestroy();
}

@Override public String
fad7HandlerId() {
	// The handler is matched by ID, the same value used in the argument key.
	return ID;
}

@MainThread
@Override public void
handleFad7Msg(final Fad7 frg, final String dialog_id, final Message msg) {
	switch (msg.what) {
		// A message with what == -1 cancels the running job; other messages are ignored.
		case -1: {
			this.cancel_job();
		}
		break;
	}
}
//endregion

}

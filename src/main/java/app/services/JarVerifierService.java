/*
 * Runs signature checks on jar or APK files named by content or file URIs, one queued command per
 * request, and reports progress to bound clients. Each request's Intent doubles as the live task
 * record: it is added to verifyingFiles, then mutated under its own monitor by the worker, the
 * progress stream or a cancel command while other threads read it. JarVerifier resolves or caches
 * the file and streams every non-signature entry so the jar reader can check it. It then stores
 * the outcome and certificate SHA-512 fingerprints through VerificationJarFilesProvider. Failures
 * are recorded as failed jobs in JobsProvider.
 */
package app.services;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.R;
import app.providers.JobsProvider;
import app.providers.VerificationJarFilesProvider;
import app.utils.AppSettings;
import app.utils.Ssaf;

import d.jrae.JrAE;
import d.sp.SimpleContract;
import d.sp.utils.CPOBuilder;
import d.wls.CommandHandler;
import d.wls.WakeLockService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import unnamed.ThrowHelper;

public final
class JarVerifierService
	extends WakeLockService
{
	private static final String CLASSNAME = JarVerifierService.class.getName();

	public static
	final
	int
	MSG_VERIFYING_FILES_CHANGED = 0;

	/**
	 * Evaluates to 99.
	 */
	protected static
	final
	int
	FIRST_MSG = MSG_VERIFYING_FILES_CHANGED + 99;

	public static final String ACTION_VERIFY = CLASSNAME + ".VERIFY";

	public static final String ACTION_CANCEL_VERIFYING_TASK = CLASSNAME + ".CANCEL_VERIFYING_TASK";

	public static final String EXTRA_ID = CLASSNAME + ".ID";

	public static final String EXTRA_CANCELLED = CLASSNAME + ".CANCELLED";

	public static final String ID_VERIFYING_FILES = CLASSNAME + ".VERIFYING_FILES";

	public static final String EXTRA_VERIFYING_FILES = CLASSNAME + ".VERIFYING_FILES";

	public static final String EXTRA_ZIP_URI_DISPLAY_NAME = CLASSNAME + ".ZIP_URI_DISPLAY_NAME";

	private static final String EXTRA_NEGATIVE_UPTIME_MILLIS = CLASSNAME + ".NEGATIVE_UPTIME_MILLIS";

	private static final String EXTRA_TASK_NAME = CLASSNAME + ".TASK_NAME";

	private static final String EXTRA_TASK_DONE = CLASSNAME + ".TASK_DONE";

	private static final String TEMP_FILE_PROVIDER_TAG = "d7fe4982-c950-490e-8ac7-06e303b8da31";

	private static final long TEMP_FILE_PROVIDER_EXPIRATION = 3600000L;

	public static
	String extraNegativeUptimeMillis()
	{
		return EXTRA_NEGATIVE_UPTIME_MILLIS;
	}

	public static
	String extraTaskDone()
	{
		return EXTRA_TASK_DONE;
	}

	public static
	String extraTaskName()
	{
		return EXTRA_TASK_NAME;
	}

	/**
	 * Each element is a task's own Intent, so changes made through it are visible here without
	 * re-adding. Readers and writers of its extras lock on that Intent.
	 */
	private final List<Intent>
	verifyingFiles = new CopyOnWriteArrayList<>();

	/**
	 * Shared by every task and stream of this service, so the one-second progress throttle applies
	 * across all of them together, not per task.
	 */
	private final
	AtomicLong
	jarVerifierLastUiUpdate = new AtomicLong();

	@Override
	public
	Bundle
	getBundleValue(final String id)
	{
		// With no tasks the list stays null, so the bundle carries null under
		// EXTRA_VERIFYING_FILES rather than an empty list.
		if (ID_VERIFYING_FILES.equals(id)) {
			ArrayList<VerifyingFile>
			list = null;

			for (final Intent intent : verifyingFiles) {
				if (list == null)
					list = new ArrayList<>();

				final
				VerifyingFile
				vf = new VerifyingFile();

				// The worker thread may be rewriting these extras, so the four reads are taken as
				// one consistent snapshot.
				synchronized (intent) {
					vf.id = intent.getLongExtra(EXTRA_NEGATIVE_UPTIME_MILLIS, 0L);
					vf.zipUriDisplayName = intent.getStringExtra(EXTRA_ZIP_URI_DISPLAY_NAME);
					vf.taskName = intent.getStringExtra(EXTRA_TASK_NAME);
					// NaN marks progress as unknown, either because no byte count applies to the
					// current step or because the total size is not positive.
					vf.taskDone = intent.getFloatExtra(EXTRA_TASK_DONE, Float.NaN);
				}

				list.add(vf);
			}

			final
			Bundle
			bundle = new Bundle();

			bundle.putSerializable(EXTRA_VERIFYING_FILES, list);

			return bundle;
		}

		return super.getBundleValue(id);
	}

	private
	void notifyVerifyingFilesChanges()
	{
		final
		Message
		msg = Message.obtain(null, MSG_VERIFYING_FILES_CHANGED);

		// The message carries a fresh snapshot of all tasks, not only the one that changed.
		msg.setData(getBundleValue(ID_VERIFYING_FILES));

		sendMsg(msg);
	}

	@Override
	public
	int
	onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		final
		String
		action = intent.getAction();

		if (ACTION_VERIFY.equals(action)) {
			executeCommand(new JarVerifier(intent, flags, startId));

			// START_NOT_STICKY is returned here, so a killed process does not get a null-intent
			// restart for this request.
			return START_NOT_STICKY;
		}

		if (ACTION_CANCEL_VERIFYING_TASK.equals(action)) {
			final
			long
			id = intent.getLongExtra(EXTRA_ID, 0L);

			// Zero is treated as no id and ignored.
			if (id == 0L) {
				return START_NOT_STICKY;
			}

			for (final Intent verifyingIntent : verifyingFiles) {
				final
				long
				verifyingId;

				synchronized (verifyingIntent) {
					verifyingId = verifyingIntent.getLongExtra(EXTRA_NEGATIVE_UPTIME_MILLIS, 0L);
				}

				// Only the first task whose id matches is cancelled. The flag is set before
				// removal so that the worker's isCancelled() sees it on its next check.
				if (verifyingId == id) {
					synchronized (verifyingIntent) {
						verifyingIntent.putExtra(EXTRA_CANCELLED, true);
					}

					verifyingFiles.remove(verifyingIntent);

					notifyVerifyingFilesChanges();

					break;
				}
			}

			return START_NOT_STICKY;
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public static
	final
	class
	IntentBuilder
		extends WakeLockService.IntentBuilder
	{
		private
		IntentBuilder(final Context context, final String action, final Uri data)
		{
			super(context, JarVerifierService.class, action, data);
		}

		public static
		IntentBuilder
		newVerifier(final Context context, final Uri data)
		{
			return new IntentBuilder(context, ACTION_VERIFY, data);
		}

		public static
		IntentBuilder
		newVerifyingTaskCanceller(final Context context, final long id)
		{
			final
			IntentBuilder
			that = new IntentBuilder(context, ACTION_CANCEL_VERIFYING_TASK, null);

			return that.setId(id);
		}

		/**
		 * The unchecked cast to the caller's inferred type lets calls be chained without casting.
		 */
		@SuppressWarnings("unchecked")
		public
		<T extends IntentBuilder>
		T setId(final long id)
		{
			getIntent().putExtra(EXTRA_ID, id);
			return (T)this;
		}

		@SuppressWarnings("unchecked")
		public
		<T extends IntentBuilder>
		T setZipUriDisplayName(final String value)
		{
			// An empty or null name removes the extra, so JarVerifier's constructor then fills it
			// in through Ssaf.
			if (TextUtils.isEmpty(value)) {
				getIntent().removeExtra(EXTRA_ZIP_URI_DISPLAY_NAME);
			}
			else {
				getIntent().putExtra(EXTRA_ZIP_URI_DISPLAY_NAME, value);
			}

			return (T)this;
		}
	}

	public static
	class
	VerifyingFile
		implements Serializable
	{
		private static final long serialVersionUID = 0L;

		public long id;

		public String zipUriDisplayName;

		public String taskName;

		public float taskDone;

		private VerifyingFile()
		{
		}
	}

	/**
	 * Wraps the source stream of a cached copy and writes a percentage into the task's Intent as
	 * bytes pass through read.
	 */
	public
	class
	BufferedInputStreamEx
		extends BufferedInputStream
	{
		private final Intent intent;

		private long count;

		private long sourceSize;

		/**
		 * A non-null knownSize takes priority. Otherwise available() is used as a size estimate,
		 * and sourceSize stays 0 if that call fails.
		 */
		public BufferedInputStreamEx(final InputStream in, final Intent taskIntent, final Long knownSize)
		{
			super(in);

			this.intent = taskIntent;

			if (null != knownSize) {
				sourceSize = knownSize;
			}
			else {
				try {
					sourceSize = in.available();
				}
				catch (final IOException ex) {
					Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
				}
			}
		}

		private
		void checkToNotifyClients()
		{
			// Skips the update while under a second has passed since the last one, unless the
			// stream has just reached its known size. Example: sourceSize 65536 and count 16384
			// give a stored value of 25.0.
			if (
				((System.currentTimeMillis() - jarVerifierLastUiUpdate.get()) < 1000L) &&
				!(sourceSize > 0L && count >= sourceSize)
			) {
				return;
			}

			synchronized (intent) {
				intent.putExtra(EXTRA_TASK_DONE, sourceSize > 0L ? count * 100f / sourceSize : Float.NaN);
			}

			notifyVerifyingFilesChanges();

			jarVerifierLastUiUpdate.set(System.currentTimeMillis());
		}

		@Override
		public
		int
		read(final byte[] buffer, final int offset, final int length)
			throws IOException
		{
			final
			int
			nRead = super.read(buffer, offset, length);

			// A return of -1 at end of stream is kept out of count, but the throttle check still
			// runs.
			if (nRead > 0) {
				count += nRead;
			}

			checkToNotifyClients();

			return nRead;
		}
	}

	public
	class
	JarVerifier
		extends CommandHandler
	{
		private final String CLASSNAME = JarVerifier.class.getName();

		private
		int
		jobErrorCode;

		/**
		 * Stamps the Intent with a task id equal to the negated uptime, for example -5000 for an
		 * uptime of 5000 ms. The id is negative and hence nonzero once uptime is positive, and
		 * cancel requests match against it.
		 */
		public
		JarVerifier(final Intent intent, final int flags, final int startId)
		{
			super(intent, flags, startId);

			jobErrorCode = 0;

			intent.putExtra(EXTRA_NEGATIVE_UPTIME_MILLIS, -SystemClock.uptimeMillis());

			if (!intent.hasExtra(EXTRA_ZIP_URI_DISPLAY_NAME)) {
				intent.putExtra(EXTRA_ZIP_URI_DISPLAY_NAME, Ssaf.getOpenableUriDisplayName(getContext(), intent.getData()));
			}

			intent.putExtra(EXTRA_TASK_NAME, getString(R.string.pending));
			intent.putExtra(EXTRA_TASK_DONE, Float.NaN);

			// The task becomes visible to clients as pending as soon as it is queued, before run
			// starts.
			verifyingFiles.add(intent);

			notifyVerifyingFilesChanges();
		}

		/**
		 * Returns null on any failure or cancellation, or when no cache file is available, and
		 * deletes a partly written copy. A non-null result is a file the caller must delete.
		 */
		private
		File
		copyInputUriToTempFile()
		{
			synchronized (getIntent()) {
				getIntent().putExtra(EXTRA_TASK_NAME, getString(R.string.caching));
				getIntent().putExtra(EXTRA_TASK_DONE, Float.NaN);
			}

			notifyVerifyingFilesChanges();

			final
			long
			size;

			final
			File
			tempFile;

			try {
				size = Ssaf.getSize(getContext(), getIntent().getData());

				tempFile = AppSettings.new_cache_file(getContext());
			}
			catch (final Throwable ex) {
				Log.e("APKS#201/7.4.4", ex.getMessage(), ex);

				return null;
			}

			if (null == tempFile) {
				return tempFile;
			}

			try {
				// Since the size is passed, the stream's percentage is copied bytes over the size
				// Ssaf reports.
				try (
					final BufferedInputStreamEx in = new BufferedInputStreamEx(getContentResolver().openInputStream(getIntent().getData()), getIntent(), size);
					final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
				) {
					final
					int
					bufferSize = 32768;

					final
					byte[]
					buffer = new byte[bufferSize];

					for (int bufferCount;;) {
						bufferCount = in.read(buffer);

						if (bufferCount < 0) {
							break;
						}

						// Checked after each read, so a cancel stops the copy within one 32 KB
						// buffer.
						if (isInterrupted() || isCancelled()) {
							break;
						}

						out.write(buffer, 0, bufferCount);
					}
				}

				if (isInterrupted() || isCancelled()) {
					tempFile.delete();

					return null;
				}
			}
			catch (final Throwable ex1) {
				Log.e("APKS#201/7.4.4", ex1.getMessage(), ex1);

				tempFile.delete();

				return null;
			}

			return tempFile;
		}

		@Override
		public
		boolean
		isCancelled()
		{
			// Merges the command handler's own cancellation with the per-task flag set by
			// ACTION_CANCEL_VERIFYING_TASK.
			if (super.isCancelled()) {
				return true;
			}

			synchronized (getIntent()) {
				return getIntent().getBooleanExtra(EXTRA_CANCELLED, false);
			}
		}

		/**
		 * Returns true only when the result row was inserted. Returns false when no file could be
		 * obtained, on cancellation during the scan, or when the row insert fails.
		 */
		private
		boolean
		verify()
			throws IOException, InterruptedException, NoSuchAlgorithmException
		{
			File
			apk;

			final
			boolean
			tempFile;

			// A file URI is used in place. Otherwise a matching local file is looked for, and the
			// content is copied to cache only as a last resort. tempFile ensures only that copy is
			// deleted in the finally block below.
			if ("file".equals(getIntent().getData().getScheme())) {
				apk = new File(getIntent().getData().getPath());

				tempFile = false;
			}
			else {
				apk = Ssaf.findFileSimilarTo(getContext(), getIntent().getData());

				if (apk == null) {
					apk = copyInputUriToTempFile();

					tempFile = (apk != null);
				}
				else {
					tempFile = false;
				}
			}

			if (apk == null) {
				// A missing file counts as an error only when the cause was not a cancel.
				if (!isCancelled()) {
					jobErrorCode = -2;
				}

				return false;
			}

			final
			HashSet<String>
			sha1HexFingerprintSet = new HashSet<>();

			int
			result;

			try {
				synchronized (getIntent()) {
					getIntent().putExtra(EXTRA_TASK_NAME, getString(R.string.verifying));
					getIntent().putExtra(EXTRA_TASK_DONE, Float.NaN);
				}

				notifyVerifyingFilesChanges();

				Log.i("APKS#201/7.4.4", CLASSNAME + "#verify() >> " + apk);

				final
				long
				size = apk.length();

				// The jar is opened with verification on. Each entry's certificates become
				// available only after that entry has been read to its end, which is why every
				// entry is fully drained below.
				try (final JarFile jarFile = new JarFile(apk, true)) {
					if (jarFile.getManifest() == null) {
						Log.d("APKS#201/7.4.4", CLASSNAME + "#verify() >> no manifest for: " + getIntent().getDataString());

						result = -1;
					}
					else {
						try {
							long
							totalRead = 0L;

							final
							Enumeration<JarEntry>
							jarEntries = jarFile.entries();

							boolean
							noneCertFound = false;

							entryLoop: while (jarEntries.hasMoreElements()) {
								if (isInterrupted()) {
									throw new InterruptedException();
								}

								if (isCancelled()) {
									return false;
								}

								final
								JarEntry
								entry = jarEntries.nextElement();

								// Signature metadata is not itself signed, so counting it would
								// wrongly set noneCertFound.
								if (
									entry.isDirectory() ||
									entry.getName().matches("(?i)^META-INF/(.+\\.(SF|[RD]SA)|MANIFEST\\.MF|SIG-.*)$")
								) {
									// ignore directory entries and files under META-INF/ dir that named:
									// * .RSA
									// * .DSA
									// * .SF
									// * MANIFEST.MF
									// * SIG-*
									continue entryLoop;
								}

								final
								InputStream
								in = jarFile.getInputStream(entry);

								try {
									final
									int
									bufferSize = 32768;

									final
									byte[]
									buffer = new byte[bufferSize];

									for (int bufferCount;;) {
										bufferCount = in.read(buffer);

										if (bufferCount < 0) {
											break;
										}

										if (isInterrupted()) {
											throw new InterruptedException();
										}

										if (isCancelled()) {
											return false;
										}

										totalRead += bufferCount;

										// Progress here is uncompressed bytes read over the file's
										// length on disk. The throttle rules are those of
										// BufferedInputStreamEx.
										if ((System.currentTimeMillis() - jarVerifierLastUiUpdate.get()) >= 1000L || (size > 0L && totalRead >= size)) {
											synchronized (getIntent()) {
												getIntent().putExtra(EXTRA_TASK_DONE, size > 0L ? totalRead * 100f / size : Float.NaN);
											}

											notifyVerifyingFilesChanges();

											jarVerifierLastUiUpdate.set(System.currentTimeMillis());
										}
									}
								}
								finally {
									in.close();
								}

								final
								Certificate[]
								certArr = entry.getCertificates();

								if (certArr == null) {
									noneCertFound = true;
								}
								else {
									for (final Certificate cert : certArr) {
										sha1HexFingerprintSet.add(
											JrAE.hexDigestAsFingerprint("SHA-512", cert.getEncoded()).toLowerCase()
										);
									}
								}
							}

							// Result codes are as follows. With no certificates on any entry the
							// result is -1. With some signed entries and at least one unsigned
							// entry it is -2. With every checked entry signed it is 0. A missing
							// manifest gives -1, and a signature or encoding failure gives -2.
							result = -1;

							if (!sha1HexFingerprintSet.isEmpty() && result == -1) {
								result = noneCertFound ? -2 : 0;
							}
						}
						catch (final SecurityException ex) {
							Log.e("APKS#201/7.4.4", ex.getMessage(), ex);

							result = -2;
						}
						catch (final CertificateEncodingException ex) {
							Log.e("APKS#201/7.4.4", ex.getMessage(), ex);

							result = -2;
						}
					}
				}
			}
			finally {
				// Runs even when the scan returns false on cancel or throws, so a cached copy is
				// always removed.
				if (tempFile) {
					apk.delete();
				}
			}

			final
			ContentValues
			values1 = new ContentValues();

			values1.put("result", result);
			values1.put("uri", getIntent().getDataString());
			synchronized (getIntent()) {
				values1.put("display_name", getIntent().getStringExtra(EXTRA_ZIP_URI_DISPLAY_NAME));
			}

			final
			Uri
			uri1 = getContentResolver().insert(
				SimpleContract.getContentUri(getContext(), VerificationJarFilesProvider.class, VerificationJarFilesProvider.JarFiles.class),
				values1
			);

			if (uri1 == null) {
				// The helper's exception, if thrown, reaches run, which maps an IOException to
				// error code -2.
				ThrowHelper.throwIOExceptionWithDetail(VerificationJarFilesProvider.JarFiles.class, "Failed inserting new row into ");

				return false;
			}
			else if (!sha1HexFingerprintSet.isEmpty()) {
				// The new row's id links each fingerprint row to this file. The set removes
				// duplicates, so a signer shared by many entries is stored once.
				final
				long
				_id = ContentUris.parseId(uri1);

				final
				ArrayList<ContentProviderOperation>
				cpoArr = CPOBuilder.newOperations();

				final
				Uri
				jarFileCertsBaseUri = SimpleContract.getContentUri(getContext(), VerificationJarFilesProvider.class, VerificationJarFilesProvider.JarFileCerts.class);

				for (final String sha1HexFingerprint : sha1HexFingerprintSet) {
					cpoArr.add(
						CPOBuilder.newInsert(jarFileCertsBaseUri)
							.withValue("jar_file_id", _id)
							.withValue("cert_sha512", sha1HexFingerprint)
							.build()
					);
				}

				try {
					getContentResolver().applyBatch(jarFileCertsBaseUri.getAuthority(), cpoArr);
				}
				catch (final Throwable ex) {
					// A failed fingerprint batch is only logged. The file row already exists, and
					// verify still reports success.
					Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
				}
			}

			return true;
		}

		@Override
		public
		void
		run()
		{
			// done stays false when verify throws or returns false.
			boolean
			done = false;

			try {
				done = (
					!isCancelled() && verify()
				);
			}
			catch (final Throwable ex) {
				Log.e("APKS#201/7.4.4", ex.getMessage(), ex);

				// Only the first error code is kept, so a -2 already set in verify is not
				// overwritten by the exception mapping below.
				if (jobErrorCode == 0) {
					if ((ex instanceof IOException) || (ex instanceof NoSuchAlgorithmException)) {
						jobErrorCode = -2;
					}
					else if (ex instanceof InterruptedException) {
						jobErrorCode = -3;
					}
					else {
						jobErrorCode = -1;
					}
				}
			}
			finally {
				// Removing is harmless if a cancel already removed the Intent. Clients are told
				// the task has gone either way.
				verifyingFiles.remove(getIntent());

				notifyVerifyingFilesChanges();

				if (jobErrorCode != 0) {
					final
					ContentValues
					values1 = new ContentValues();

					values1.put("type", "5bfb95cc-91b6-4516-880c-9393c39639d6");
					values1.put("status", JobsProvider.Jobs.STATUS_FAILED);
					values1.put("error_code", jobErrorCode);
					synchronized (getIntent()) {
						values1.put("name", getIntent().getStringExtra(EXTRA_ZIP_URI_DISPLAY_NAME));
					}
					values1.put("resource", getIntent().getDataString());

					getContentResolver().insert(
						SimpleContract.getContentUri(getContext(), JobsProvider.class, JobsProvider.Jobs.class),
						values1
					);
				}
			}

			// Follow-up intents are sent only when verify succeeded and nothing interrupted or
			// cancelled the task by this point.
			if (done && !isInterrupted() && !isCancelled()) {
				sendPostPendingIntents();
			}
		}
	}
}

/*
 * Runs APK signing jobs as a started service. A sign intent becomes a ZipSigner command, which
 * loads a key from the keystore row named in the intent, signs one or more input files with apksig
 * and writes the result to the output uri. With one input, the signed file is built in a cache
 * file and then copied to the output. With several inputs, each one is signed into the cache file
 * and stored as an entry of a zip written straight to the output. Each queued or running job is
 * tracked as its intent in signingFiles, and its id, progress, task name and cancel flag are kept
 * as extras on that same intent; after each change the service posts a snapshot of those intents
 * as SigningFile objects.
 */
package app.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;

import app.App;
import app.Debug;
import app.R;
import app.kit.Apk;
import app.kit.AppBundle;
import app.kit.TmpFiles;
import app.providers.JobsProvider;
import app.providers.SignedFilesProvider;
import app.server.Server;
import app.utils.AppSettings;
import app.utils.JS;
import app.utils.Ssaf;
import app.utils.Za;

import com.android.apksig.ApkSigner;
import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkUtils;

import d.res.IO;
import d.res.Timer;
import rw.Rw;
import d.sp.SimpleContract;
import d.wls.CommandHandler;
import d.wls.WakeLockService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import self.ApkSignerDataSource;

import unnamed.ThrowHelper;
import unnamed.StringHelpers;

/**
 * Inner ZipSigner and BufferedInputStreamEx instances read and update this service's signingFiles
 * list and zipSignerLastUiUpdate through the static accessors further down.
 */
public final
class  ZsService
extends WakeLockService
{
    static private final String CLASSNAME = "app.services.ZsService";
    static private final String ID = "ZsService";

    static private final String TEMP_FILE_PROVIDER_TAG = "9b6477aa-8c78-4e72-a66b-a29a3d3a4ade";
    static private final long TEMP_FILE_PROVIDER_EXPIRATION = 86400000L;

    static
    public final String ACTION_SIGN = StringHelpers.concatStrings(ZsService.class.getName(), ".SIGN");
    static
    public final String ACTION_CANCEL_SIGNING_TASK = StringHelpers.concatStrings(ZsService.class.getName(), ".CANCEL_SIGNING_TASK");
    static
    public final String EXTRA_INPUT_APK_URIS = StringHelpers.concatStrings(ZsService.class.getName(), ".EXTRA_INPUT_APK_URIS");
    static
    public final String EXTRA_KEYSTORE_FILE_ID = StringHelpers.concatStrings(ZsService.class.getName(), ".KEYSTORE_FILE_ID");
    static
    public final String EXTRA_ZIP_URI_DISPLAY_NAME = StringHelpers.concatStrings(ZsService.class.getName(), ".ZIP_URI_DISPLAY_NAME");
    static
    public final String EXTRA_OUTPUT_URI = StringHelpers.concatStrings(ZsService.class.getName(), ".OUTPUT_URI");
    static
    public final String EXTRA_ID = StringHelpers.concatStrings(ZsService.class.getName(), ".ID");
    static
    public final String EXTRA_CANCELLED = StringHelpers.concatStrings(ZsService.class.getName(), ".CANCELLED");
    /**
     * ID_SIGNING_FILES is the key given to getBundleValue to ask for the job list, while
     * EXTRA_SIGNING_FILES names the list inside the returned bundle; both get the same suffix.
     */
    static
    public final String ID_SIGNING_FILES = StringHelpers.concatStrings(ZsService.class.getName(), ".SIGNING_FILES");
    static
    public final String EXTRA_SIGNING_FILES = StringHelpers.concatStrings(ZsService.class.getName(), ".SIGNING_FILES");
    /**
     * These three extras hold per-job state on the job intent: the negative uptime, which doubles
     * as the job id, the current task label and the percent done.
     */
    static private final String EXTRA_NEGATIVE_UPTIME_MILLIS = StringHelpers.concatStrings(ZsService.class.getName(), ".NEGATIVE_UPTIME_MILLIS");
    static private final String EXTRA_TASK_DONE = StringHelpers.concatStrings(ZsService.class.getName(), ".TASK_DONE");
    static private final String EXTRA_TASK_NAME = StringHelpers.concatStrings(ZsService.class.getName(), ".TASK_NAME");

    /**
     * Holds one intent per queued or running ZipSigner. It is added in the ZipSigner constructor
     * and removed when run finishes or when a cancel intent matches it. The copy-on-write list
     * lets onStartCommand remove an entry while iterating it, and lets getBundleValue iterate
     * without locking.
     */
    private final List<Intent> signingFiles = new CopyOnWriteArrayList<Intent>();

    /**
     * Wall-clock time of the last progress notification sent by any BufferedInputStreamEx. It is
     * shared, so all running copies together notify at most about once per second, apart from
     * completion updates.
     */
    private final AtomicLong zipSignerLastUiUpdate = new AtomicLong();

    /**
     * The setters return this cast unchecked to the inferred type T, which is why the factory
     * methods cast the chained result back to IntentBuilder.
     */
    public static
    final class IntentBuilder
    extends WakeLockService.IntentBuilder
    {
        private
        IntentBuilder(Context context, String action, Uri apiValue)
        {
            super(context, ZsService.class, action, apiValue);
        }

        /**
         * The api zip uri becomes the intent's data, which later fills zip_uri in the signed-files
         * row and serves as the fallback display name. The input list is copied into a new
         * ArrayList before it is stored.
         */
        static
        public IntentBuilder newSigner(Context context, long keystore_file_id, Uri api_zip_uri, List<Uri> input_apk_uris, Uri output_uri)
        {
            return ((IntentBuilder)(new IntentBuilder(context, ZsService.ACTION_SIGN, api_zip_uri))
            .set_input_apk_uris(input_apk_uris)
            .setKeystoreFileId(keystore_file_id)
            .setOutputUri(output_uri));
        }

        /**
         * Builds a cancel intent with no data. The id must be a job id as found in SigningFile.id;
         * an id of 0 is ignored by onStartCommand.
         */
        static
        public IntentBuilder newSigningTaskCanceller(Context context, long id)
        {
            return ((IntentBuilder)(new IntentBuilder(context, ZsService.ACTION_CANCEL_SIGNING_TASK, null)).setId(id));
        }

        public
        <T extends IntentBuilder> T setId(long id)
        {
            getIntent().putExtra(EXTRA_ID, id);
            return (T) this;
        }

        public
        <T extends IntentBuilder> T setKeystoreFileId(long keystore_file_id)
        {
            getIntent().putExtra(EXTRA_KEYSTORE_FILE_ID, keystore_file_id);
            return (T) this;
        }

        /**
         * A null value removes any earlier output uri, so the intent never carries a stale target.
         */
        public
        <T extends IntentBuilder> T setOutputUri(Uri value)
        {
            if (value != null)
            {
                getIntent().putExtra(EXTRA_OUTPUT_URI, value);
            }
            else
            {
                getIntent().removeExtra(EXTRA_OUTPUT_URI);
            }
            return (T) this;
        }

        public
        <T extends IntentBuilder> T setZipUriDisplayName(String value)
        {
            if (value != null)
            {
                getIntent().putExtra(EXTRA_ZIP_URI_DISPLAY_NAME, value);
            }
            else
            {
                getIntent().removeExtra(EXTRA_ZIP_URI_DISPLAY_NAME);
            }
            return (T) this;
        }

        /**
         * The value must not be null, since new ArrayList of null throws NullPointerException.
         */
        public
        <T extends IntentBuilder> T set_input_apk_uris(List<Uri> value)
        {
            getIntent().putParcelableArrayListExtra(EXTRA_INPUT_APK_URIS, new ArrayList<Uri>(value));
            return (T) this;
        }
    }

    public static final int MIN_SUPPORTED_API_LEVEL = 19;

    /**
     * Message what code for the snapshot message; notifySigningFilesChanges passes the same
     * literal 0 to Message.obtain.
     */
    public static final int MSG_SIGNING_FILES_CHANGED = 0;

    protected static final int FIRST_MSG = 99;

    /**
     * Serializable snapshot of one job, built by getBundleValue. id is the negative uptime stored
     * when the job was queued and is the value a canceller must send back. taskDone is a
     * percentage, or NaN when progress is unknown.
     */
    static
    public class SigningFile implements Serializable
    {
        private static final long serialVersionUID = 0L;

        public long id;
        public String zipUriDisplayName;
        public String outputUriDisplayName;
        public String taskName;
        public float taskDone;

        private
        SigningFile()
        {}
    }

    public static List getSigningFiles(ZsService service) {
            return service.signingFiles;
          }

          /**
           * Counts the bytes read through the array read method. It writes the percent of the size
           * taken from available() at construction into the job intent, throttled by the shared
           * zipSignerLastUiUpdate.
           */
          public class BufferedInputStreamEx extends BufferedInputStream {
            private int count;

            private final Intent intent;

            private int sourceSize;

            /**
             * Skips the update while under 1000 ms have passed since the last one and the read is
             * not complete; once count reaches a known size, each call notifies. Example:
             * sourceSize 4,000,000 and count 1,000,000 give taskDone 25.0, while a sourceSize of 0
             * or less gives NaN.
             */
            private void checkToNotifyClients() {
              if (System.currentTimeMillis() - ZsService.getZipSignerLastUiUpdate(ZsService.this).get() < 1000L && (this.sourceSize <= 0 || this.count < this.sourceSize))
                return;
              this.intent.putExtra(getTaskDoneKey(),
                  (this.sourceSize > 0) ? this.count * 100.0F / this.sourceSize : Float.NaN);
              notifySigningFilesChanged(ZsService.this);
              ZsService.getZipSignerLastUiUpdate(ZsService.this)
                .set(System.currentTimeMillis());
            }

            public BufferedInputStreamEx(InputStream in, Intent i) {
              super(in);
              this.intent = i;
              try {
                // available() is treated as the total size. If it throws, sourceSize stays 0 and
                // progress is reported as NaN.
                this.sourceSize = in.available();
              } catch (IOException e) {
                Log.e("APKS#201/7.4.4", e.getMessage(), e);
              }
            }

            @Override
            public int read(byte[] buf, int offset, int length) throws IOException {
              // Only positive results are added; -1 at end of stream leaves count unchanged but
              // still runs the notify check.
              int ret = super.read(buf, offset, length);
              if (ret > 0)
                this.count += ret;
              checkToNotifyClients();
              return ret;
            }
          }

          /**
           * One signing job. run calls sign and then publishes the result, and it always removes
           * the job from signingFiles afterwards. jobErrorCode records the kind of failure: -2 for
           * cache file or copy problems, 3 for an unusable keystore, -1 for any other error.
           */
          public class ZipSigner extends CommandHandler {
            private final String CLASSNAME = ZipSigner.class.getName();

            /**
             * Copies the single signed cache file to the output uri and reports progress through
             * BufferedInputStreamEx. It returns null instead of the uri if the copy throws or the
             * job was interrupted or cancelled meanwhile; run then treats the job as failed and
             * deletes the output.
             */
            private Uri copy_tmp_file_to_output_uri(File tmp_signed_apk) throws IOException {
              getIntent().putExtra(getTaskNameKey(),
                  ZsService.this.getString(R.string.msg__copying_from_cache_to_target_file));
              // NaN marks progress as unknown until the stream's first throttled update.
              getIntent().putExtra(getTaskDoneKey(), Float.NaN);
              notifySigningFilesChanged(ZsService.this);
              boolean success = false;
              Uri output_uri = (Uri)getIntent().getParcelableExtra(ZsService.EXTRA_OUTPUT_URI);
              try (InputStream in = new BufferedInputStreamEx(new FileInputStream(tmp_signed_apk), getIntent())) {
                try (OutputStream out = new BufferedOutputStream(IO.open_output_stream_and_truncate(ZsService.this, output_uri))) {
                  IO.copy(in, out, null);
                  if (!isInterrupted() && !isCancelled())
                    success = true;
                }
              } catch (Throwable e) {
                Log.e("APKS#201/7.4.4", e.getMessage(), e);
                // The error is logged and turned into code -2 instead of being thrown, so run
                // still records the failure in the jobs table.
                this.jobErrorCode = -2;
              }
              if (!success)
                output_uri = null;
              return output_uri;
            }

            /**
             * Looks up the keystore row by EXTRA_KEYSTORE_FILE_ID, decrypts both stored passwords,
             * loads the keystore from its uri and returns the entry for the stored alias. A
             * missing row or any exception yields null with jobErrorCode 3, and sign then throws.
             */
            private KeyStore.PrivateKeyEntry loadPrivateKey() {
              KeyStore.PrivateKeyEntry privateKeyEntry;
              Uri tmp_uri = SimpleContract.getContentItemUri(ZsService.this.getContext(), SignedFilesProvider.class, SignedFilesProvider.KeystoreFiles.class, getIntent().getLongExtra(ZsService.EXTRA_KEYSTORE_FILE_ID, -1L));
              Cursor c = ZsService.this.getContentResolver().query(tmp_uri, null, null, null, null);
              try {
                if (c != null && c.moveToFirst()) {
                  Uri keystore_uri = Uri.parse(c.getString(c.getColumnIndex("uri")));
                  String keystore_type = c.getString(c.getColumnIndex("type"));
                  char[] keystore_password = SignedFilesProvider.KeystoreFiles.decryptPassword(ZsService.this.getContext(), c
                      .getString(c.getColumnIndex("encrypted_password")).toCharArray());
                  String alias = c.getString(c.getColumnIndex("alias"));
                  char[] alias_password = SignedFilesProvider.KeystoreFiles.decryptPassword(ZsService.this.getContext(), c
                      .getString(c.getColumnIndex("encrypted_alias_password")).toCharArray());
                  InputStream in = ZsService.this.getContentResolver().openInputStream(keystore_uri);
                  try {
                    KeyStore ks = KeyStore.getInstance(keystore_type);
                    ks.load(in, keystore_password);
                    KeyStore.PasswordProtection pass1 = new KeyStore.PasswordProtection(alias_password);
                    // A non-private-key entry makes the cast throw, which the catch turns into
                    // code 3. An unknown alias makes getEntry return null without setting 3, so
                    // run records -1 for it instead.
                    privateKeyEntry = (KeyStore.PrivateKeyEntry)ks.getEntry(alias, pass1);
                  } finally {
                    in.close();
                  }
                } else {
                  this.jobErrorCode = 3;
                  privateKeyEntry = null;
                }
              } catch (Throwable e) {
                Log.e("APKS#201/7.4.4", e.getMessage(), e);
                this.jobErrorCode = 3;
                privateKeyEntry = null;
              } finally {
                if (c != null)
                  c.close();
              }
              return privateKeyEntry;
            }

            /**
             * Returns the signed cache File for a single input, which run then copies to the
             * output. For several inputs it returns the output Uri, because they are zipped there
             * directly. Any failure deletes the cache file and rethrows the error.
             */
            private Object sign() throws Throwable {
              List<Uri> input_apk_uris = getIntent().getParcelableArrayListExtra(ZsService.EXTRA_INPUT_APK_URIS);
              if (input_apk_uris == null || input_apk_uris.isEmpty()) {
                ThrowHelper.throwIOExceptionMessage("Missing input apk(s)");
                return null;
              }
              KeyStore.PrivateKeyEntry keyEntry = loadPrivateKey();
              if (keyEntry == null)
                throw new IOException("Cannot load keystore #" +
                    getIntent().getLongExtra(ZsService.EXTRA_KEYSTORE_FILE_ID, -1L));
              File tmp_signed_apk = AppSettings.new_cache_file(ZsService.this.getContext());
              if (tmp_signed_apk == null) {
                this.jobErrorCode = -2;
                ThrowHelper.throwIOExceptionMessage("Cannot generate new temporary file");
                return null;
              }
              AtomicReference<Timer> timer = new AtomicReference<>(null);
              long totalSize = 0L;
              Uri output_uri = null;
              try {
                // Builds a single signer named by the hex string of App.CYRENOR.hash_str applied
                // to this package name, using the entry's private key and its one certificate.
                List<ApkSigner.SignerConfig> signer_config = Arrays.asList(new ApkSigner.SignerConfig[] { (new ApkSigner.SignerConfig.Builder(
                          Long.toHexString(App.CYRENOR.hash_str(ZsService.this.getPackageName())),
                          keyEntry.getPrivateKey(),
                          Arrays.asList(new X509Certificate[] { (X509Certificate)keyEntry.getCertificate() }
                            ))).build() });
                long src_size;
                // With one input, progress compares the growing cache file against the input size.
                // With several, it compares the output zip against the sum of the input sizes,
                // counting negative sizes as 0. Example: inputs of 3,000,000 and 1,000,000 bytes
                // give src_size 4,000,000, and an output of 2,000,000 bytes reports 50.0.
                if (input_apk_uris.size() == 1) {
                  src_size = Ssaf.getSize(ZsService.this, input_apk_uris.get(0));
                  output_uri = Uri.fromFile(tmp_signed_apk);
                } else {
                  for (Uri uri : input_apk_uris)
                    totalSize += Math.max(0L, Ssaf.getSize(ZsService.this, uri)); 
                  src_size = totalSize;
                  output_uri = (Uri)getIntent().getParcelableExtra(ZsService.EXTRA_OUTPUT_URI);
                } 
                // Effectively final copies for the lambda below.
                long src_size2 = src_size;
                Uri uri2 = output_uri;
                // Periodically reports the progress from the size written so far to the output.
                timer.set(Timer.loopAt(300L, () -> {
                      Intent intent = getIntent();
                      if (src_size2 > 0L) {
                        long count;
                        try {
                          // Clamped to src_size2 so the percent never exceeds 100. A size query
                          // that throws or returns 0 or less reports NaN.
                          count = Math.min(src_size2, Ssaf.getSize(ZsService.this, uri2));
                        } catch (Throwable e) {
                          Log.e("APKS#201/7.4.4", e.getMessage(), e);
                          count = -1L;
                        }
                        if (count > 0L) {
                          intent.putExtra(getTaskDoneKey(), count * 100.0F / src_size2);
                        } else {
                          intent.putExtra(getTaskDoneKey(), Float.NaN);
                        }
                      } else {
                        intent.putExtra(getTaskDoneKey(), Float.NaN);
                      }
                      notifySigningFilesChanged(ZsService.this);
                    }));
                if (input_apk_uris.size() == 1) {
                  // remove(0) takes the only element out of the intent's list.
                  ZsService.signApkUriUnchecked(ZsService.this, signer_config, input_apk_uris.remove(0), tmp_signed_apk);
                  ZsService.recordSignedApp(ZsService.this, tmp_signed_apk, null);
                } else {
                  // Sizes are summed again and the largest input is found. Only that input is
                  // passed to recordSignedApp, once, with the summed size; on ties the earlier
                  // input is kept, because the comparison is strict.
                  totalSize = 0L;
                  Uri src_apk_with_max_length = null;
                  long src_apk_with_max_length_size = 0L;
                  for (Uri uri : input_apk_uris) {
                    long m = Math.max(Ssaf.getSize(ZsService.this, uri), 0L);
                    totalSize += m;
                    if (src_apk_with_max_length == null || m > src_apk_with_max_length_size) {
                      src_apk_with_max_length = uri;
                      src_apk_with_max_length_size = m;
                    } 
                  } 
                  AtomicBoolean src_apk_with_max_length_logged = new AtomicBoolean(false);
                  // Each input is signed into the reused cache file and stored as a zip entry
                  // named by its display name. The cache file is then deleted before the next
                  // input.
                  try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(IO.open_output_stream_and_truncate(ZsService.this, output_uri)))) {
                    for (Uri uri : input_apk_uris) {
                      // Removes any file left at the cache path before apksig writes the next one.
                      if (tmp_signed_apk.isFile())
                        tmp_signed_apk.delete();
                      ZsService.signApkUriUnchecked(ZsService.this, signer_config, uri, tmp_signed_apk);
                      if (uri.equals(src_apk_with_max_length) && !src_apk_with_max_length_logged.get()) {
                        ZsService.recordSignedApp(ZsService.this, tmp_signed_apk, totalSize);
                        src_apk_with_max_length_logged.set(true);
                      } 
                      // Two inputs with the same display name would give duplicate entry names,
                      // which ZipOutputStream rejects with a ZipException, failing the whole job.
                      zos.putNextEntry(new ZipEntry(Ssaf.getOpenableUriDisplayName(ZsService.this, uri)));
                      try (InputStream in = new BufferedInputStream(new FileInputStream(tmp_signed_apk))) {
                        IO.copy(in, zos, null);
                      }
                      zos.closeEntry();
                      tmp_signed_apk.delete();
                    } 
                    zos.flush();
                    return output_uri;
                  } 
                } 
                // Only the single-input branch reaches this return.
                return tmp_signed_apk;
              } catch (Throwable e) {
                Log.e("APKS#201/7.4.4", e.getMessage(), e);
                try {
                  // Only the cache file is removed here; for several inputs, run deletes the
                  // partial output uri.
                  tmp_signed_apk.delete();
                } catch (Throwable e2) {
                  Log.e("APKS#201/7.4.4", e2.getMessage(), e2);
                }
                throw e;
              } finally {
                // Stops the progress timer on every exit path, success included.
                Timer t = timer.getAndSet(null);
                if (t != null)
                  t.cancel();
              }
            }

            /**
             * Inserts a signed-files row that links the source data uri, its display name, the
             * final output uri and the keystore id. A null result from insert makes run treat the
             * job as failed.
             */
            private Uri updateSignedFiles(Uri output_uri) {
              ContentValues values = new ContentValues();
              values.put("zip_uri", getIntent().getDataString());
              values.put("zip_uri_display_name", getIntent().getStringExtra(ZsService.EXTRA_ZIP_URI_DISPLAY_NAME));
              values.put("output_uri", output_uri.toString());
              values.put("keystore_file_id", Long.valueOf(getIntent().getLongExtra(ZsService.EXTRA_KEYSTORE_FILE_ID, -1L)));
              Uri uri = SimpleContract.getContentUri(ZsService.this.getContext(), SignedFilesProvider.class, SignedFilesProvider.SignedFiles.class);
              return ZsService.this.getContentResolver().insert(uri, values);
            }

            private int jobErrorCode = 0;

            /**
             * Also returns true once onStartCommand has set EXTRA_CANCELLED on the intent held in
             * signingFiles. The constructor adds the intent it was given, so a cancel reaches this
             * check through that shared object.
             */
            @Override
            public boolean isCancelled() {
              if (super.isCancelled())
                return true;
              return getIntent().getBooleanExtra(ZsService.EXTRA_CANCELLED, false);
            }

            /**
             * Queues the job as soon as it is built, before run starts. The negative uptime
             * becomes the job id, so an uptime of 123456 ms gives id -123456, and the task shows
             * as pending with unknown progress.
             */
            public ZipSigner(Intent intent, int flags, int startId) {
              super(intent, flags, startId);
              intent.putExtra(ZsService.getNegativeUptimeMillisKey(), -SystemClock.uptimeMillis());
              intent.putExtra(ZsService.getTaskNameKey(), ZsService.this.getString(R.string.pending));
              intent.putExtra(ZsService.getTaskDoneKey(), Float.NaN);
              getSigningFiles(ZsService.this).add(intent);
              notifySigningFilesChanged(ZsService.this);
            }

            @Override
            public void run() {
              boolean does_file_output_uri = false;
              try {
                if (isCancelled())
                  return;
                getIntent().putExtra(ZsService.getTaskNameKey(), ZsService.this.getString(R.string.signing));
                notifySigningFilesChanged(ZsService.this);
                Object signed_file_uri_object = sign();
                try {
                  // A File result is the single-input cache copy, and a Uri result is the zip that
                  // is already written. In either case a row is inserted only for a usable output.
                  if (signed_file_uri_object instanceof File) {
                    Uri returned_uri = copy_tmp_file_to_output_uri((File)signed_file_uri_object);
                    if (returned_uri != null && updateSignedFiles(returned_uri) != null)
                      does_file_output_uri = true; 
                  } else if (signed_file_uri_object instanceof Uri && 
                    updateSignedFiles((Uri)signed_file_uri_object) != null) {
                    does_file_output_uri = true;
                  } 
                } finally {
                  // The cache file is deleted whether or not the copy or the insert succeeded.
                  if (signed_file_uri_object instanceof File)
                    ((File)signed_file_uri_object).delete(); 
                } 
              } catch (Throwable e) {
                Log.e("APKS#201/7.4.4", e.getMessage(), e);
                // A ZipAbortException or a cancelled job leaves the code at 0, so no failed-job
                // row is written for it.
                if (this.jobErrorCode == 0 && !(e instanceof JS.IZipEntryFilter.ZipAbortException) && !isCancelled())
                  this.jobErrorCode = -1; 
              } finally {
                // The job leaves signingFiles on every outcome. An early return for a job
                // cancelled before it started also passes through here, so its output uri is
                // deleted too.
                ZsService.getSigningFiles(ZsService.this).remove(getIntent());
                notifySigningFilesChanged(ZsService.this);
                // A failure, an error code or a cancellation deletes the output uri, through
                // DocumentsContract for document uris and ContentResolver.delete otherwise. Errors
                // during deletion are only logged.
                if (!does_file_output_uri || this.jobErrorCode != 0 || isCancelled()) {
                  Uri output_uri = (Uri)getIntent().getParcelableExtra(ZsService.EXTRA_OUTPUT_URI);
                  if (output_uri != null)
                    try {
                      boolean does_doc_uri = DocumentsContract.isDocumentUri(ZsService.this.getContext(), output_uri);
                      if (does_doc_uri) {
                        DocumentsContract.deleteDocument(ZsService.this.getContentResolver(), output_uri);
                      } else {
                        ZsService.this.getContentResolver().delete(output_uri, null, null);
                      }
                    } catch (Throwable e) {
                      Log.e("APKS#201/7.4.4", e.getMessage(), e);
                    }  
                }
                // Records failed jobs in JobsProvider with the error code, the name from
                // EXTRA_ZIP_URI_DISPLAY_NAME and the data uri as the resource.
                if (this.jobErrorCode != 0) {
                  ContentValues values = new ContentValues();
                  values.put("type", "e03f95da-ee88-47fe-9f1d-29e2e4225b65");
                  values.put("status", JobsProvider.Jobs.STATUS_FAILED);
                  values.put("error_code", Integer.valueOf(this.jobErrorCode));
                  values.put("name", getIntent().getStringExtra(ZsService.EXTRA_ZIP_URI_DISPLAY_NAME));
                  values.put("resource", getIntent().getDataString());
                  Uri uri = SimpleContract.getContentUri(ZsService.this.getContext(), JobsProvider.class, JobsProvider.Jobs.class);
                  ZsService.this.getContentResolver().insert(uri, values);
                }
              }
              // Post pending intents are sent only for a job that finished with an output and was
              // neither interrupted nor cancelled.
              if (!does_file_output_uri || isInterrupted() || isCancelled())
                return; 
              sendPostPendingIntents();
            }
          }

          public static void notifySigningFilesChanged(ZsService service) {
            service.notifySigningFilesChanges();
          }

          public static AtomicLong getZipSignerLastUiUpdate(ZsService service) {
            return service.zipSignerLastUiUpdate;
          }

          public static String getNegativeUptimeMillisKey() {
            return EXTRA_NEGATIVE_UPTIME_MILLIS;
          }

          public static String getTaskDoneKey() {
            return EXTRA_TASK_DONE;
          }

          public static String getTaskNameKey() {
            return EXTRA_TASK_NAME;
          }

          /**
           * Scans the bundle's zip entries for base/manifest/AndroidManifest.xml and parses only
           * that entry. Returns null if the entry is absent, the thread is interrupted or anything
           * throws; failures are logged at info level.
           */
          private static Integer find_min_sdk_version_from_aab(Context context, Uri uri) {
            try {
              try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(context.getContentResolver().openInputStream(uri)))) {
                ZipEntry entry;
                while (!Thread.currentThread().isInterrupted() && (entry = zis.getNextEntry()) != null) {
                  try {
                    if (!entry.isDirectory() && "base/manifest/AndroidManifest.xml".equals(entry.getName())) {
                      Integer integer;
                      // 1,048,576 is only the starting capacity; the buffer grows if the entry is
                      // larger.
                      try (ByteArrayOutputStream baos = new ByteArrayOutputStream(1048576)) {
                        IO.copy(Rw.take(zis, 9437184), baos, null);
                        integer = AppBundle.find_min_sdk_version_from_manifest(baos.toByteArray());
                      } 
                      return integer;
                    } 
                  } finally {
                    // closeEntry runs from the finally block, before the return as well.
                    zis.closeEntry();
                  } 
                } 
              } 
            } catch (Throwable e) {
              Log.i("APKS#201/7.4.4", e.getMessage(), e);
            } 
            return null;
          }

          /**
           * When src_zip_file_length is given, it replaces the signed file's own length; the
           * multi-input case passes the summed input size this way.
           */
          public static void recordSignedApp(Context context, File output_file, Long src_zip_file_length) {
            log_signed_app(context, output_file, src_zip_file_length);
          }

          /**
           * Lets checked exceptions from sign_apk_uri escape unchanged through rethrow without
           * being declared.
           */
          public static void signApkUriUnchecked(Context context, List<ApkSigner.SignerConfig> signer_config, Uri src_apk_uri, File output_file) {
            try {
              sign_apk_uri(context, signer_config, src_apk_uri, output_file);
            } catch (Throwable e) {
              throw rethrow(e);
            }
          }

          /**
           * Reports the app only when the signed file verifies with at least one signer
           * certificate, and reads the package name from its binary manifest. Negative lengths
           * become 0, and every failure is logged and swallowed so the signing result is not
           * affected.
           */
          private static void log_signed_app(Context context, File output_file, Long src_zip_file_length) {
            try {
              long length;
              if (src_zip_file_length != null) {
                length = Math.max(src_zip_file_length.longValue(), 0L);
              } else {
                length = Math.max(output_file.length(), 0L);
              }
              ApkVerifier.Result verifier_result = (new ApkVerifier.Builder(ApkSignerDataSource.Companion.make(output_file))).build().verify();
              if (verifier_result.isVerified() && verifier_result.getSignerCertificates() != null)
                if (!verifier_result.getSignerCertificates().isEmpty()) {
                  String package_name = ApkUtils.getPackageNameFromBinaryAndroidManifest(ApkUtils.getAndroidManifest(ApkSignerDataSource.Companion.make(output_file)));
                  Server.log_signed_app(context, package_name, length);
                }
            } catch (Throwable e) {
              Log.e("APKS#201/7.4.4", e.getMessage(), e);
            } 
          }

          /**
           * Builds the message from a fresh getBundleValue snapshot and passes it to the base
           * service's sendMsg.
           */
          private void notifySigningFilesChanges() {
            Message msg = Message.obtain(null, 0);
            msg.setData(getBundleValue(ID_SIGNING_FILES));
            sendMsg(msg);
          }

          /**
           * Returns the source uri unchanged when the setting is off, when the zip has no
           * manifest, or when Apk.is_file_uri_zip_aligned is true. Otherwise it hands Za the
           * input, first copied to a temp file if it is not a file uri, and a new temp output uri,
           * which it returns. The caller owns that output file; the input copy is always deleted
           * here.
           */
          private static Uri run_zip_align(Context context, Uri src_apk_uri) throws Throwable {
            if (!AppSettings.isZipAlignEnabled(context) || !Apk.zip_has_android_manifest_file(context, src_apk_uri))
              return src_apk_uri; 
            boolean delete_temporary_file = false;
            if (Apk.is_file_uri_zip_aligned(src_apk_uri))
              return src_apk_uri; 
            File fileInput = null;
            File fileOutputFile = null;
            try {
              if ("file".equals(src_apk_uri.getScheme())) {
                fileInput = new File(src_apk_uri.getPath());
              } else {
                delete_temporary_file = true;
                fileInput = File.createTempFile(UUID.randomUUID().toString(), UUID.randomUUID().toString());
                try (InputStream in = new BufferedInputStream(context.getContentResolver().openInputStream(src_apk_uri))) {
                  try (OutputStream out = new BufferedOutputStream(new FileOutputStream(fileInput))) {
                    IO.copy(in, out, null);
                  }
                }
              }
              fileOutputFile = File.createTempFile(
                    UUID.randomUUID().toString(), UUID.randomUUID().toString());
              Uri fileOutput = Uri.fromFile(fileOutputFile);
              (new Za(context, fileInput, fileOutput)).run();
              return fileOutput;
            } catch (Throwable e) {
              // On failure the output temp file is removed before rethrowing, so no uri for it
              // ever reaches the caller.
              if (fileOutputFile != null)
                fileOutputFile.delete();
              throw e;
            } finally {
              if (delete_temporary_file && fileInput != null)
                fileInput.delete();
            }
          }

          /**
           * Signs one source into output_file, after optional alignment. V1 and V2 are enabled
           * only in release mode and only when their settings are on, V3 and V4 follow their
           * settings alone, and existing signatures are not kept.
           */
          private static void sign_apk_uri(Context context, List<ApkSigner.SignerConfig> signer_config, Uri src_apk_uri, File output_file) throws Throwable {
            Uri src_apk_uri_zip_aligned = run_zip_align(context, src_apk_uri);
            boolean src_apk_uri_zip_aligned_has_changed = !src_apk_uri.equals(src_apk_uri_zip_aligned);
            try (TmpFiles tmpFiles = new TmpFiles()) {
              ApkSigner.Builder builder = (new ApkSigner.Builder(signer_config))
                .setInputApk(ApkSignerDataSource.Companion.make(context, src_apk_uri_zip_aligned, tmpFiles))
                .setOutputApk(output_file)
                .setOtherSignersSignaturesPreserved(false)
                .setV1SigningEnabled((Debug.is_release_mode() && AppSettings.is_signing_v1_enabled(context)))
                .setV2SigningEnabled((Debug.is_release_mode() && AppSettings.is_signing_v2_enabled(context)))
                .setV3SigningEnabled(AppSettings.is_signing_v3_enabled(context))
                .setV4SigningEnabled(AppSettings.is_signing_v4_enabled(context))
                .setForceSourceStampOverwrite(false)
                .setVerityEnabled(false)
                .setV4ErrorReportingEnabled(false)
                .setDebuggableApkPermitted(true);
              // The .aab minimum SDK lookup runs only when alignment left the uri unchanged. The
              // manifest value is used if found, otherwise the running device's SDK_INT; for
              // example, a bundle manifest giving 21 sets minSdkVersion 21.
              if (!src_apk_uri_zip_aligned_has_changed) {
                String display_name = Ssaf.getOpenableUriDisplayName(context, src_apk_uri_zip_aligned);
                if (display_name != null && display_name.toLowerCase(Locale.getDefault()).endsWith(".aab")) {
                  Integer min_sdk_version = find_min_sdk_version_from_aab(context, src_apk_uri_zip_aligned);
                  Log.i("APKS#201/7.4.4", "ZsService::sign_apk_uri() -> " + src_apk_uri_zip_aligned + " -> min_sdk_version: " + min_sdk_version);
                  if (min_sdk_version != null) {
                    builder.setMinSdkVersion(min_sdk_version.intValue());
                  } else {
                    builder.setMinSdkVersion(Build.VERSION.SDK_INT);
                  } 
                } 
              } 
              ApkSigner signer = builder.build();
              try {
                signer.sign();
              } finally {
                // The aligned temp file is deleted even if sign throws; the original source is
                // never deleted here.
                if (src_apk_uri_zip_aligned_has_changed && "file".equals(src_apk_uri_zip_aligned.getScheme())) {
                  Log.i("APKS#201/7.4.4", "ZsService -> deleting temporary file: " + src_apk_uri_zip_aligned + " -> " + (new File(src_apk_uri_zip_aligned.getPath())).delete());
                }
              }
            } 
          }

          /**
           * For ID_SIGNING_FILES, turns each queued intent into a SigningFile, with the display
           * name from EXTRA_ZIP_URI_DISPLAY_NAME or else from the data uri, and taskDone
           * defaulting to 0 when unset. With no jobs the list stays null, so the bundle holds null
           * under EXTRA_SIGNING_FILES. Other keys go to the base class.
           */
          @Override
          public Bundle getBundleValue(String key) {
            if (ID_SIGNING_FILES.equals(key)) {
              List<SigningFile> files = null;
              // The copy-on-write iterator walks a fixed snapshot, so jobs added or removed
              // meanwhile do not disturb the loop.
              Iterator<Intent> it = this.signingFiles.iterator();
              if (it.hasNext())
                files = new ArrayList<>(); 
              while (it.hasNext()) {
                Intent i = it.next();
                SigningFile signing_file = new SigningFile();
                signing_file.id = i.getLongExtra(EXTRA_NEGATIVE_UPTIME_MILLIS, 0L);
                signing_file.zipUriDisplayName = i.hasExtra(EXTRA_ZIP_URI_DISPLAY_NAME) ? i
                  .getStringExtra(EXTRA_ZIP_URI_DISPLAY_NAME) : Ssaf.getOpenableUriDisplayName(this, i
                    .getData());
                signing_file.outputUriDisplayName = Ssaf.getOpenableUriDisplayName(this, (Uri)i
                    .getParcelableExtra(EXTRA_OUTPUT_URI));
                signing_file.taskName = i.getStringExtra(EXTRA_TASK_NAME);
                signing_file.taskDone = i.getFloatExtra(EXTRA_TASK_DONE, 0.0F);
                files.add(signing_file);
              } 
              Bundle b = new Bundle();
              b.putSerializable(EXTRA_SIGNING_FILES, (Serializable)files);
              return b;
            } 
            return super.getBundleValue(key);
          }

          /**
           * Returns 2, START_NOT_STICKY, for both handled actions. A cancel flags the first queued
           * job whose id matches, removes it from signingFiles and notifies. A running job sees
           * the flag through isCancelled, and one not yet started returns at the start of run.
           */
          @Override
          public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent == null)
              return super.onStartCommand(intent, flags, startId); 
            String action = intent.getAction();
            if (ACTION_SIGN.equals(action)) {
              executeCommand(new ZipSigner(intent, flags, startId));
              return 2;
            }
            if (ACTION_CANCEL_SIGNING_TASK.equals(action)) {
              long id = intent.getLongExtra(EXTRA_ID, 0L);
              // 0 is the default for a missing extra and is ignored.
              if (id == 0L)
                return 2; 
              for (Intent i : this.signingFiles) {
                if (i.getLongExtra(EXTRA_NEGATIVE_UPTIME_MILLIS, 0L) == id) {
                  i.putExtra(EXTRA_CANCELLED, true);
                  this.signingFiles.remove(i);
                  notifySigningFilesChanged(this);
                  break;
                }
              }
              return 2;
            }
            return super.onStartCommand(intent, flags, startId);
          }

          // Rethrows any throwable without declaring it.
          @SuppressWarnings("unchecked")
          private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The unchecked cast leaves the original throwable unchanged when it is thrown. The
            // RuntimeException return type lets callers write throw rethrow(e).
            throw (T) thrown;
          }
        }

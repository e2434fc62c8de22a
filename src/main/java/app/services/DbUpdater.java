/*
 * Fills in missing SHA-1 hashes for rows of the signed-files table of a content provider.
 * updateHashes queries every row, streams the file at each row's uri through a SHA-1 digest when
 * its stored hash is missing or malformed, and queues one update per hashed row. It then applies
 * all updates as a single batch. run submits updateSignedFileHashes to a shared executor, and
 * updateSignedFileHashes rethrows any exception unchecked.
 */
package app.services;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.App;
import app.providers.SignedFilesProvider;

import d.jrae.JrAE;
import d.sp.SimpleContract;
import d.sp.utils.CPOBuilder;

import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

public final class DbUpdater {

    /**
     * Returns TRUE when nothing needed doing or the batch applied, and FALSE when interrupted
     * mid-read or the batch failed; query errors propagate.
     */
    private static Boolean updateHashes(Context context) throws Exception {
        final Uri uri = SimpleContract.getContentUri(context, SignedFilesProvider.class, SignedFilesProvider.KeystoreFiles.class);
        final Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id", "uri", "sha1" }, null, null, null);
        try {
            // A null or empty cursor means there is nothing to hash, which counts as success.
            if (cursor == null || !cursor.moveToFirst()) return Boolean.TRUE;
            final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
            String hash;
            Uri u;
            long id;
            DigestInputStream dis;
            do {
                hash = cursor.getString(cursor.getColumnIndex("sha1"));
                // Only a null hash or one not exactly 40 characters long (20 digest bytes as hex)
                // is recomputed; other stored values are kept.
                if (hash == null || hash.length() != 40) {
                    id = cursor.getLong(cursor.getColumnIndex("_id"));
                    u = Uri.parse(cursor.getString(cursor.getColumnIndex("uri")));
                    // A file that cannot be opened or read is logged and skipped
                    try {
                        dis = new DigestInputStream(context.getContentResolver().openInputStream(u), MessageDigest.getInstance("SHA-1"));
                        try {
                            final byte[] buffer = new byte[8192];
                            // Reading to end of stream feeds every byte to the digest; the buffer
                            // contents themselves are discarded.
                            while (dis.read(buffer) >= 0) {
                                // Returning here drops all queued updates, while the finally
                                // blocks still close the stream and the cursor.
                                if (Thread.currentThread().isInterrupted()) return Boolean.FALSE;
                            }
                        } finally {
                            dis.close();
                        }
                    } catch (Throwable e) {
                        Log.e("APKS#201/7.4.4", e.getMessage(), e);
                        continue;
                    }
                    // Reached only after the whole file was read, so the digest covers all of it.
                    hash = JrAE.hexDigest(dis.getMessageDigest());
                    operations.add(CPOBuilder.newUpdate(ContentUris.withAppendedId(uri, id)).withValue("sha1", hash).build());
                }
            } while (cursor.moveToNext());
            if (operations.isEmpty()) return Boolean.TRUE;
            try {
                // Uses the table uri's authority so every update goes to the same provider in one
                // call.
                context.getContentResolver().applyBatch(uri.getAuthority(), operations);
                return Boolean.TRUE;
            } catch (Throwable e) {
                Log.e("APKS#201/7.4.4", e.getMessage(), e);
            }
            return Boolean.FALSE;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public static Boolean updateSignedFileHashes(Context context) {
        try {
            return updateHashes(context);
        } catch (Throwable e) {
            // sneakyThrow never returns; writing throw lets the method compile without a return
            // value.
            throw sneakyThrow(e);
        }
    }

    public static void run(Context context) {
        final Context app_context = context.getApplicationContext();
        // The application context is captured so the task does not keep the caller's context
        // alive; the returned Future is dropped.
        App.EXECUTOR_SERVICE.submit(() -> updateSignedFileHashes(app_context));
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

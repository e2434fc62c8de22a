package app.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.WorkerThread;

import d.jrae.JrAE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Helper class for Storage Access Framework.
 */
public final class Ssaf {

    /**
     * Disables the default constructor.
     */
    private Ssaf() {}

    /**
     * Calculates the SHA-1 of the first 1KB of the file.
     *
     * @param context this app's context
     * @param uri     file's URI
     * @return the calculated SHA-1 or {@code null}
     * @throws IOException              if I/O error occurs
     * @throws NoSuchAlgorithmException if something went wrong when calculating SHA-1
     */
    @RequiresPermission(value = Manifest.permission.READ_EXTERNAL_STORAGE)
    @WorkerThread
    private static byte[] calcPartialSha1(Context context, Uri uri)
            throws IOException, NoSuchAlgorithmException {
        // Just load very first 1KB of file.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // Holds at most BUFF_SIZE bytes, so the hash covers the first 1024 bytes, or the whole
            // file if it is shorter.
            try (ByteArrayOutputStream sha1Buff = new ByteArrayOutputStream()) {
                final int BUFF_SIZE = 1024;//bytes
                byte[] buff = new byte[BUFF_SIZE];
                int len;
                while ((len = input.read(buff)) >= 0) {
                    // Interruption yields null. findFileSimilarTo treats that as no match and ends
                    // its whole search.
                    if (Thread.currentThread().isInterrupted())
                        return null;
                    // Writes only what still fits under BUFF_SIZE. With 600 bytes held, a
                    // 1024-byte read adds 424.
                    sha1Buff.write(buff, 0, Math.min(BUFF_SIZE - sha1Buff.size(), len));
                    // Stops reading once 1024 bytes are held, so large files are never read past
                    // the first chunk.
                    if (sha1Buff.size() == BUFF_SIZE)
                        break;
                }

                return JrAE.digest("SHA-1", sha1Buff.toByteArray());
            }
        }
    }

    /**
     * Finds a file similar to the specified URI. To find this file, this method will navigate up
     * from an external app-specific storage, to find the possible original file.
     * <p/>
     * This method will finds and matches as much information as it can, to make sure it is the
     * possible original file. But anyway, if this method cannot find anything similar, it will
     * return {@code null}.
     *
     * @param context this app's context
     * @param uri     file's URI
     * @return the file similar to the URI, or {@code null} if there is no such file
     */
    @RequiresPermission(value = Manifest.permission.READ_EXTERNAL_STORAGE)
    @Nullable
    public static File findFileSimilarTo(Context context, Uri uri) {
        // Collect files similar to the URI.
        // This is the policy:
        //  1/ Filename must be identified.
        //  2/ Modified time must be matched.
        //  3/ First 1KB of file must be matched in SHA-1.

        final File[] externalAppFiles = context.getExternalFilesDirs(null);
        // Without external app directories there is no volume to search.
        if (externalAppFiles == null)
            return null;
        try {
            // The path after the first ':' of the last segment is taken as relative to a volume
            // root. For example, "abc:dir/x.apk" gives "dir/x.apk".
            String filePath = uri.getLastPathSegment();
            if (TextUtils.isEmpty(filePath)) // either null or empty
                return null;

            // Retrieve file path to compare.
            int i = filePath.indexOf(':');
            // No colon, or a colon as the last character, leaves no relative path to look up.
            if (i < 0 || i == filePath.length() - 1)
                return null;
            filePath = filePath.substring(i + 1);

            /*
             * The following paths were resolved from these.
             *      /external/Android/data/com.example.apksigner/files
             *
             * And the following ones were collected to verify.
             *      /external/Android/data
             *      /external/Android
             *      /external
             */
            File root, f;

            // The URI's hash is computed lazily, at most once, and reused for every candidate
            // volume.
            byte[] fileSha1Buff = null; // we do not load this unless we need to.
            for (File appDir : externalAppFiles) {
                // An unavailable volume yields a null entry; other volumes are still tried.
                if (appDir == null)
                    continue;
                // Walks up files, then the package directory, data and Android. Each level must
                // match its name exactly or the volume is skipped.
                root = appDir.getParentFile();
                if (root == null || !"com.example.apksigner".equals(root.getName()))
                    continue;

                root = root.getParentFile();
                if (root == null || !"data".equals(root.getName()))
                    continue;

                root = root.getParentFile();
                if (root == null || !"Android".equals(root.getName()))
                    continue;

                root = root.getParentFile();
                if (root == null)
                    continue;
                // The candidate is the volume root joined with the relative path taken from the
                // URI.
                f = new File(root + File.separator + filePath);

                // Checking order:
                //  1/ Existence
                //  2/ Modified time
                //  3/ Actual content (SHA-1)
                if (!f.isFile())
                    continue;
                // Check modified time (from actual URI).
                Cursor cursor = context.getContentResolver().query(
                        uri, new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED},
                        null, null, null);
                // A null cursor skips this volume only; other volumes are still tried.
                if (cursor == null)
                    continue;
                // We should at least put this into try-finally block to make sure cursor
                // closes properly.
                try {
                    // Modified times must be equal to the millisecond. A continue from inside try
                    // still runs the finally block and closes the cursor.
                    if (!cursor.moveToFirst() || f.lastModified() != cursor
                            .getLong(cursor.getColumnIndex(
                                    DocumentsContract.Document.COLUMN_LAST_MODIFIED)))
                        continue;
                } finally {
                    cursor.close();
                }
                // At this point we know it is similar.
                // Steps:
                //  1-  Load from actual URI.
                //  2-  Re-use loaded SHA-1 data to match with this file.
                if (null == fileSha1Buff)
                    fileSha1Buff = calcPartialSha1(context, uri);
                // A null hash means the URI read was interrupted, so the search ends instead of
                // moving to the next volume.
                if (null == fileSha1Buff)
                    return null;
                // A match needs equal hashes over the first 1KB of both the URI and the candidate
                // file.
                if (Arrays.equals(fileSha1Buff, calcPartialSha1(context, Uri.fromFile(f))))
                    return f;
            }

            // We have never found anything similar...
            return null;
        } catch (Throwable t) {
            // Any failure is logged and reported as no similar file.
            Log.e("APKS#201/7.4.4", t.getMessage(), t);
        }

        return null;
    }

    /**
     * Gets the display name of the specified openable URI.
     *
     * @param context this app's context
     * @param uri     the openable URI
     * @return the display name, or {@code null} if there is no such name
     */
    @SuppressLint("InlinedApi")
    @Nullable
    public static String getOpenableUriDisplayName(Context context, Uri uri) {
        // For file URIs the last path segment is used as the name without querying a provider.
        if ("file".equals(uri.getScheme()))
            return uri.getLastPathSegment();

        try {
            Cursor cursor = context.getContentResolver().query(
                    uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    // An empty cursor falls through to the null return.
                    if (cursor.moveToFirst())
                        return cursor.getString(
                                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                } finally {
                    cursor.close();
                }
            }

            return null;
        } catch (Throwable t) {
            Log.e("APKS#201/7.4.4", t.getMessage(), t);
        }

        return null;
    }

    /**
     * Gets the size of the specified URI (in bytes).
     *
     * @param context this app's context
     * @param uri     the URI
     * @return size of the URI, or {@code -1} if cannot determine the size
     * @throws IOException if I/O error occurs
     */
    @RequiresPermission(value = Manifest.permission.READ_EXTERNAL_STORAGE)
    @SuppressLint("InlinedApi")
    public static long getSize(Context context, Uri uri) throws IOException {
        // For file URIs the size comes straight from the file system.
        if ("file".equals(uri.getScheme()))
            return new File(uri.getPath()).length();
        else if (DocumentsContract.isDocumentUri(context, uri)) {
            Cursor cursor = context.getContentResolver().query(
                    uri, new String[]{DocumentsContract.Document.COLUMN_SIZE},
                    null, null, null);
            if (cursor != null) {
                try {
                    // For document URIs the provider's size column is used; no row gives -1.
                    if (cursor.moveToFirst())
                        return cursor.getLong(cursor.getColumnIndex(
                                DocumentsContract.Document.COLUMN_SIZE));
                } finally {
                    cursor.close();
                }
            }

            return -1;
        } else {
            InputStream istream = context.getContentResolver().openInputStream(uri);
            try {
                long size = 0;
                byte[] buff = new byte[8192];
                int len;
                while ((len = istream.read(buff)) >= 0)
                    size += len;
                return size;
            } finally {
                istream.close();
            }
        }
    }
}

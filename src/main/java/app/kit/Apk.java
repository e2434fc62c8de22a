package app.kit;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class Apk {
    // ==========================================================================
    // PRIVATE CONSTS
    // ==========================================================================

    private static final int ZIP_ENTRY_OFFSET_EXTRA_LEN = 28;
    private static final int ZIP_ENTRY_FIELD_EXTRA_LEN_SIZE = 2;
    private static final int ZIP_ENTRY_HEADER_LEN = 30;
    private static final int DEFAULT_ALIGNMENT = 4;

    // ==========================================================================
    // CONSTRUCTORS
    // ==========================================================================

    private Apk() {
    }// Apk()

    // ==========================================================================
    // PUBLIC METHODS
    // ==========================================================================

    /**
     * Check if an APK file is zip-aligned. Only file URIs are checked;
     * other schemes return false.
     */
    public static boolean is_file_uri_zip_aligned(Uri uri) throws Throwable {
        if ("file"
                .equals(uri.getScheme()))
            return is_file_zip_aligned(new File(uri.getPath()));
        return false;
    }// is_file_uri_zip_aligned()

    public static boolean is_file_zip_aligned(File apk) throws Throwable {
        try (final ZipFile apkzf = new ZipFile(apk);
             final RandomAccessFile raf =
                     new RandomAccessFile(apk, Character.toString('r'))) {// read-only

            long pos = 0;
            byte[] buf = new byte[2];
            for (Enumeration<? extends ZipEntry> elem =
                 apkzf.entries(); elem.hasMoreElements(); ) {
                ZipEntry ze = elem.nextElement();
                raf.seek(pos + ZIP_ENTRY_OFFSET_EXTRA_LEN);
                if (raf.read(buf) != ZIP_ENTRY_FIELD_EXTRA_LEN_SIZE)
                    return false;
                int extraLen = (buf[0] & 0xFF)
                                       | ((buf[1] & 0xFF) << 8);
                int zeSize = ZIP_ENTRY_HEADER_LEN + extraLen
                                     + ze.getName()
                                               .getBytes(StandardCharsets.UTF_8).length;
                // Stored entries must start their data on an aligned offset
                if (ze.getMethod() == ZipEntry.STORED)
                    if ((pos + zeSize) % DEFAULT_ALIGNMENT != 0)
                        return false;
                pos += zeSize + (ze.isDirectory() ? 0 : ze.getCompressedSize());
            }
            return true;
        }
    }

    public static boolean zip_has_android_manifest_file(Context context, Uri resource) throws Throwable {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
                context.getContentResolver()
                        .openInputStream(resource)))) {
            for (ZipEntry zentry = zis.getNextEntry(); zentry != null; zentry = zis.getNextEntry())
                try {
                    if (zentry.isDirectory())
                        continue;
                    if ("AndroidManifest.xml".equals(zentry.getName()))
                        return true;
                } finally {
                    zis.closeEntry();
                }
        }
        return false;
    }// zip_has_android_manifest_file()
}// Apk

/*
 * Reads byte ranges of a file or content URI, reopening an input stream for every copy. Each read
 * skips to the base offset plus the requested offset, then streams chunks into a DataSink or
 * ByteBuffer. The total size is measured once when make runs. Slices share the URI with a shifted
 * base offset and a smaller size, and a running count of requested bytes feeds a progress
 * percentage.
 */
package app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.apksig.util.DataSink;
import com.android.apksig.util.DataSource;

import d.res.IO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class UriDataSource implements DataSource
{
    private static final String ID = "UriDataSource";
    private static final boolean DEBUG = false;
    private static final int BUF_SIZE = 64 * 1024;

    /**
     * A file URI without an authority is measured with File.length. Any other URI asks its
     * provider for the "_size" column. A null or empty cursor, or any throwable, yields -1. With
     * -1, every later range check fails: offset 0 and size 0 give 0 > -1.
     */
    private static long get_uri_size(final Context context, final Uri uri)
    {
        try
        {
            if ("file".equals(uri.getScheme()) && TextUtils.isEmpty(uri.getAuthority()))
            /**/{ return new File(uri.getPath()).length(); }

            try (final Cursor cursor = context.getContentResolver().query(uri, new String[]{"_size"}, null, null, null))
            /**/{ return (cursor != null && cursor.moveToFirst()) ? cursor.getLong(cursor.getColumnIndex("_size")) : -1; }
        }

        catch (final Throwable ex)
        {
            Log.e("APKS#121/7.3.11", ex.getMessage(), ex);
            return -1;
        }
    }

    public static UriDataSource make(final Context context, final Uri uri)
            /**/{ return new UriDataSource(context, uri, 0, get_uri_size(context, uri)); }

    // ----------------------------------------------------------------------------------------------------------------

    private final Context context;
    private final Uri uri;
    /**
     * offset is where this view starts in the URI; size is the length of this view only.
     */
    private final long size, offset;

    private UriDataSource(final Context context, final Uri uri, final long offset, final long size)
            /**/{ this.context = context; this.uri = uri; this.offset = offset; this.size = size; }

    public Uri uri()
            /**/{ return uri; }

    @Override public String toString()
            /**/{ return uri.toString(); }

    @Override public long size()
            /**/{ return size; }

    @Override public void feed(final long offset, final long size, final DataSink sink) throws IOException
            /**/{ copy(offset, size, sink); }

    @Override public ByteBuffer getByteBuffer(final long offset, final int size) throws IOException
    {
        if (size < 0) { throw new IOException("Invalid size: " + size); }
        // After copyTo the position sits at size. The flip sets limit to size and position to 0,
        // so a 10-byte result reads from index 0 through 9.
        final ByteBuffer result = ByteBuffer.allocate(size); copyTo(offset, size, result); ((Buffer) result).flip();
        return result;
    }

    @Override public void copyTo(final long offset, final int size, final ByteBuffer dest) throws IOException
            /**/{ copy(offset, size, dest); }

    @Override public DataSource slice(final long offset, final long size)
    {
        // slice cannot declare IOException, so a range error is rethrown unchecked.
        try { verify_offset_and_size(offset, size); } catch (final IOException ex) { throw new RuntimeException(ex); }
        // Offsets add up for nested slices: base 100 sliced at 20 with size 30 gives base 120 and
        // size 30.
        return new UriDataSource(context, uri, this.offset + offset, size);
    }

    // ----------------------------------------------------------------------------------------------------------------

    private void verify_offset_and_size(final long offset, final long size) throws IOException
            /**/{ if (offset < 0 || size < 0 || offset + size > this.size) { throw new IOException("Invalid data: offset=" + offset + ", size=" + size); }}

    private void copy(final long offset, long size, final Object target) throws IOException
    {
        // Bounds are relative to this view: with size 50, offset 40 and size 20 give 60 > 50 and
        // throw.
        verify_offset_and_size(offset, size);
        // An empty range returns before the target type is checked, so any target is accepted for
        // zero bytes.
        if (size == 0) { return; }

        if (!(target instanceof  DataSink || target instanceof ByteBuffer))
        /**/{ throw new IOException("Target not supported: " + target); }

        // The full requested size is added, capped at the total, before any byte is read. Repeated
        // reads of one range count again.
        estimated_size_read = Math.min(estimated_size_read + size, this.size);

        try (final InputStream input = new BufferedInputStream(context.getContentResolver().openInputStream(uri)))
        {
            // A fresh stream starts at byte 0, so the skip must cover the view's base offset as
            // well.
            IO.skip_fully(input, this.offset + offset);

            // The buffer holds at most 64 KiB; a 10-byte read allocates only 10.
            final int buf_capacity = (int) Math.min(size, BUF_SIZE); final byte[] buf = new byte[buf_capacity];

            while (size > 0)
            {
                final int chunk_size = (int) Math.min(size, buf_capacity);
                // A short read just loops. A result of -1 while bytes remain throws instead of
                // returning partial data.
                final int chunk_actual = input.read(buf, 0, chunk_size);

                if (chunk_actual > 0)
                {
                    if      (target instanceof DataSink  ) { ((DataSink  ) target).consume(buf, 0, chunk_actual); }
                    else if (target instanceof ByteBuffer) { ((ByteBuffer) target).put    (buf, 0, chunk_actual); }

                    size -= chunk_actual;
                }

                else if (chunk_actual < 0) { throw new IOException("Failed to read, expecting data left: " + size); }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**/    private long estimated_size_read = 0;
    /**
     * Gives a percentage: 50 of 200 bytes yields 25.0. A size of zero or below returns 0 to avoid
     * dividing by it.
     */
    public float estimated_offset_indicator() { return size <= 0 ? 0 : estimated_size_read * 100.0f / size; }
}

/*
 * Wraps a content URI as a sink that can also be read back: writes go to an output stream opened
 * once on the URI, while every read builds a new UriDataSource on the same URI. Reads therefore go
 * back to the provider at call time and see what it holds then, not a copy of the bytes passed to
 * consume. The output stream is opened by make before any read.
 */
package app.utils;

import android.content.Context;
import android.net.Uri;

import com.android.apksig.util.DataSink;
import com.android.apksig.util.DataSinks;
import com.android.apksig.util.DataSource;
import com.android.apksig.util.ReadableDataSink;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class OutputUriSinkSource implements ReadableDataSink
{
    /**
     * Opens the output stream through the ContentResolver once, here. Failure to open surfaces as
     * an IOException from make itself, before any object exists.
     */
    public static ReadableDataSink make(final Context context, final Uri uri) throws IOException
            /**/{ return new OutputUriSinkSource(DataSinks.asDataSink(context.getContentResolver().openOutputStream(uri)), context, uri); }

    /**
     * Receives every consume call unchanged; this class adds no buffering of its own.
     */
    private final DataSink data_sink;
    private final Context context;
    private final Uri uri;

    private OutputUriSinkSource(final DataSink data_sink, final Context context, final Uri uri)
            /**/{ this.data_sink = data_sink; this.context = context; this.uri = uri; }

    /**
     * Made for each read, so its size is measured then and covers what has been written so far.
     */
    private DataSource data_source()
            /**/{ return UriDataSource.make(context, uri); }

    // ----------------------------------------------------------------------------------------------------------------

    @Override public void consume(final byte[] bytes, final int offset, final int length) throws IOException
            /**/{ data_sink.consume(bytes, offset, length); }

    @Override public void consume(final ByteBuffer buf) throws IOException
            /**/{ data_sink.consume(buf); }

    // ----------------------------------------------------------------------------------------------------------------

    @Override public long size()
            /**/{ return data_source().size(); }

    /**
     * The range is checked against a size measured freshly for this call, so offsets beyond what
     * the provider currently reports are rejected.
     */
    @Override public void feed(final long offset, final long size, final DataSink sink) throws IOException
            /**/{ data_source().feed(offset, size, sink); }

    @Override public ByteBuffer getByteBuffer(final long offset, final int size) throws IOException
            /**/{ return data_source().getByteBuffer(offset, size); }

    @Override public void copyTo(final long offset, final int size, final ByteBuffer dest) throws IOException
            /**/{ data_source().copyTo(offset, size, dest); }

    /**
     * The slice keeps the bounds measured now. Later writes do not enlarge it, and bad bounds
     * throw an unchecked exception.
     */
    @Override public DataSource slice(final long offset, final long size)
            /**/{ return data_source().slice(offset, size); }
}

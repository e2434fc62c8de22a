package app.io;

import java.io.IOException;
import java.io.InputStream;

public final class CounterInputStream extends InputStream {
    // ==========================================================================
    // PUBLIC METHODS
    // ==========================================================================

    public CounterInputStream(InputStream in) {
        mIn = in;
    }// CounterInputStream()

    public long count() {
        return mCount;
    }// count()

    @Override
    public int read(byte[] b) throws IOException {
        int read = mIn.read(b);
        if (read > 0)
            mCount += read;
        return read;
    }// read()

    @Override
    public int read() throws IOException {
        int read = mIn.read();
        if (read >= 0)
            mCount++;
        return read;
    }// read()

    @Override
    public void close() throws IOException {
        mIn.close();
    }// close()


    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = mIn.read(b, off, len);
        if (read > 0)
            mCount += read;
        return read;
    }// read()

    private final InputStream mIn;

    private long mCount = 0;
}

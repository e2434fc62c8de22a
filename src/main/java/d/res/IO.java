/*
 * Groups stream helpers around copying and closing. It offers closing with errors logged instead
 * of thrown, a chunked copy loop that stops on a cancel flag or an interrupt, a sink that discards
 * writes, exact skipping, and opening a content URI for truncating writes.
 */
package d.res;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.ThrowHelper;

public final class IO
{
    private IO() {}
    
    /**
     * Returns false rather than throwing when close fails, after logging the error under the res
     * tag.
     */
    public static boolean close_stream_write_error_to_log(Closeable closeable)
    {
        try
        {
            closeable.close();
            
            return true;
        }
        catch(Throwable thr)
        {
            Log.e(D.TAG, thr.getMessage(), thr);
            
            return false;
        }
    }
    
    public static final int BUF_SIZE = 65536;
    
    /**
     * Copies in 64 KiB chunks until the end of input and returns the byte count. If cancelVar
     * holds true, the copy stops early without a flush and still returns the bytes copied so far.
     */
    public static int copy(InputStream inputStream, OutputStream outputStream, AtomicOnce<Boolean> cancelVar) throws IOException
    {
        Boolean isCanceled;
        
        int readed = 0;
        int wasReaded;
        
        final byte[] data = new byte[BUF_SIZE];
        
        final Thread currentThread = Thread.currentThread();
        
        while(true)
        {
            if(cancelVar != null)
            {
                isCanceled = cancelVar.get();
                
                // The flag is checked before each read, so a cancel takes effect at most one chunk
                // later.
                if(isCanceled != null && isCanceled.booleanValue()) break;
            }
            
            wasReaded = inputStream.read(data);
            
            // A read of zero bytes writes nothing and the loop simply runs again.
            if(wasReaded > 0)
            {
                outputStream.write(data, 0, wasReaded);
                
                readed += wasReaded;
            }
            else if(wasReaded < 0)
            {
                outputStream.flush();
                
                break;
            }
            
            // The interrupt flag is tested, not cleared, after each chunk. An interrupt makes the
            // copy fail with an IOException and leaves the output partly written.
            if(currentThread.isInterrupted())
            {
                throw ThrowHelper.new_io_ex("Current thread has been interrupted");
            }
        }
        
        return readed;
    }
    
    /**
     * Every byte written is dropped, which suits draining an input through copy.
     */
    public static OutputStream new_sink()
    {
        final OutputStream result =
                new OutputStream()
                {
                    @Override
                    public void write(int data) throws IOException { /* nothing */ }
                };
        
        return result;
    }
    
    /**
     * Skips exactly n bytes. skip may return 0 without being at the end; reading one byte tells a
     * stall apart from end of stream, and it still advances by one.
     */
    public static void skip_fully(InputStream input, long n) throws IOException
    {
        // An n of 0 or less returns at once.
        long other = n;
        while (other > 0)
        {
            final long skipped = input.skip(other);
            if      (skipped > 0      ) { other -= skipped; }
            else if (input.read() >= 0) { other--; }
            else { throw new IOException("Failed to skip, expecting data left: " + other); }
        }
    }
    
    /**
     * The caller owns the returned stream and must close it.
     */
    public static OutputStream open_output_stream_and_truncate(Context context, Uri fileUri) throws IOException
    {
        final OutputStream result;
        
        {
            final ContentResolver cResolver = context.getContentResolver();
            
            // Режим "wt": запись с отсечением старого содержимого файла
            result = cResolver.openOutputStream(fileUri, "wt");
        }
        
        return result;
    }
}

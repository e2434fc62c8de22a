package app.utils;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers over d.res.IO.
 */
public final class IO {
    private IO() {
    }

    public static byte[] new_buffer() {
        return new byte[d.res.IO.BUF_SIZE];
    }

    /**
     * Copies the content of source over the content of target (truncated first).
     */
    public static void copySmallUriStream(final Context context, final Uri source, final Uri target) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = d.res.IO.open_output_stream_and_truncate(context, target)) {
            if (in == null) {
                throw new FileNotFoundException(String.valueOf(source));
            }
            d.res.IO.copy(in, out, null);
        }
    }
}

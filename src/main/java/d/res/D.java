/*
 * Reads the library version from the classpath resource /d/res/version when the class initialises
 * and builds the log tag from it. A mutable DEBUG flag is kept alongside.
 */
package d.res;

import java.io.BufferedInputStream;
import java.io.InputStream;

import unnamed.StringHelpers;
import unnamed.ThrowHelper;

public final class D
{
    public static final String CODE_NAME = "res";
    public static final String TAG;
    public static final String ID = "5d25fcbf-f676241a-ec1d415a-87343c27";
    public static final String VERSION;

    static
    {
        {
            try (final InputStream bis = new BufferedInputStream(D.class.getResourceAsStream("/d/res/version")))
            {
                final byte[] buff = new byte[256];

                // At most 256 bytes are read in one call, then trimmed. Any failure is rethrown
                // wrapped, which makes class initialisation fail.
                final int n = bis.read(buff);

                VERSION = new String(buff, 0, n, "UTF-8").trim();
            } catch(Throwable thr)
            {
                throw ThrowHelper.throwWrapped(thr);
            }
        }

        TAG = StringHelpers.concat("res::", VERSION);
    }

    public static boolean DEBUG = false;
    
    private D() {}
}

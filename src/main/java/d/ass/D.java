/*
 * Holds the library name, a version and log tag loaded once from the /d/ass/version resource at
 * class initialization, and prints tagged INFO and ERROR lines to standard error through LogKind.
 * DEBUG starts false and stays a mutable static flag.
 */
package d.ass;

import java.io.BufferedInputStream;
import java.io.InputStream;

import unnamed.StringHelpers;
import unnamed.ThrowHelper;

public final class D {
    public static final String NAME = "ass";
    public static final String VERSION;
    public static final String TAG;
    public static boolean DEBUG;

    private D() {
    }

    public static void print_err(final Throwable e) {
        print_err_with(e, (String) null);
    }

    public static void print_err_with(final Throwable e, final String s) {
        LogKind.log(LogKind.ERROR, e, s);
    }

    public static void print_info(final String s) {
        LogKind.log(LogKind.INFO, (Throwable) null, s);
    }

    public static enum LogKind {
        INFO,
        ERROR;

        public static void log(final LogKind logKind, final Throwable t, final String s) {
            logKind.print(t, s);
        }

        /**
         * Output is [TAG][KIND] followed by the throwable, the message, or both joined by " -> ",
         * e.g. "[TAG][ERROR] java.io.IOException -> read failed".
         */
        private void print(final Throwable obj, final String str) {
            if (str != null) {
                if (obj == null) {
                    System.err.printf("[%s][%s] %s\n", D.TAG, this, str);
                } else {
                    System.err.printf("[%s][%s] %s -> %s\n", D.TAG, this, obj, str);
                }
            } else if (obj == null) {
                System.err.printf("[" + D.TAG + "][" + this + "]\n", new Object[0]);
            } else {
                System.err.printf("[%s][%s] %s\n", D.TAG, this, obj);
            }
        }
    }

    static {
        String version = null;
        String tag = null;
        try (InputStream bufferedInputStream = new BufferedInputStream(D.class.getResourceAsStream("/d/ass/version"))) {
            final byte[] buf = new byte[256];
            // Only what one read call returns, at most 256 bytes, becomes the version; an empty
            // resource makes read return -1, so the String constructor throws and the error goes
            // to ThrowHelper.throwWrapped.
            final int read = bufferedInputStream.read(buf);
            version = new String(buf, 0, read, "UTF-8").trim();
            tag = StringHelpers.concat("ass::", version);
        } catch (final Throwable e) {
            ThrowHelper.throwWrapped(e);
        }
        VERSION = version;
        TAG = tag;
        D.DEBUG = false;
    }
}

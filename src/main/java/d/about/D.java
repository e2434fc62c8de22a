/*
 * Reads the app version once, when the class is loaded, from the classpath resource
 * /d/about/version, and builds the log tag "about::" plus that version.
 */
package d.about;

import java.io.BufferedInputStream;
import java.io.InputStream;

import unnamed.StringHelpers;
import unnamed.ThrowHelper;

/**
 *  Get the app version, stored in some text file.
 */
public final class D {
    public static final String VERSION;
    public static final String TAG;
    public static boolean DEBUG;

    private D() {
    }

    static {
      try (final InputStream in = new BufferedInputStream(D.class.getResourceAsStream("/d/about/version"))) {
        // Only one read call of at most 256 bytes is made, and surrounding whitespace is trimmed
        // away.
        final byte[] buff = new byte[256];
        final int len = in.read(buff);
        VERSION = new String(buff, 0, len, "UTF-8").trim();
      } catch (final Throwable t) {
        // Any failure is rethrown wrapped, so the class fails to initialise.
        throw ThrowHelper.throwWrapped(t);
      }
      TAG = StringHelpers.concat("about::", VERSION);
      DEBUG = false;
    }

 }

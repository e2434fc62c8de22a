/*
 * Holds the service's fixed identity constants and, at class load, reads VERSION from a bundled
 * resource to build TAG.
 */
package d.wls;

import java.io.BufferedInputStream;
import java.io.InputStream;

import unnamed.StringHelpers;
import unnamed.ThrowHelper;

public final class Wls
{

public static final String CODE_NAME = "wake-lock-service";
public static final String NAME = "Wake Lock Service";
public static final String ID = "c87d1ef1-b67100c9-06155553-6a10e22e";
public static final String VERSION;
public static final String TAG;

public static boolean DEBUG = false;

private Wls()
{ }

static
{
	try(
		final InputStream is = new BufferedInputStream(
			Wls.class.getResourceAsStream("/d/wls/version")))
	{
		final byte[] bo = new byte[256];
		// Reads once into a 256-byte buffer, so anything past what that single read returns is
		// dropped.
		final int l = is.read(bo);
		VERSION = new String(bo, 0, l, "UTF-8").trim();
	}
	catch (final Throwable x)
	{
		throw ThrowHelper.wrap(x);
	}

	// Must stay after the try block because it reads VERSION.
	TAG = StringHelpers.concat("wls::c87d1ef1::", VERSION);
}

}

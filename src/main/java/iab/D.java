/*
 * Holds library-wide constants: a version string read once at class load from the bundled resource
 * "/d/iab/version", an identifier, and a log tag built from that version.
 */
package iab;

import java.io.BufferedInputStream;
import java.io.InputStream;

import unnamed.StringHelpers;
import unnamed.ThrowHelper;

public final class D {

	public static final String VERSION;

	public static final String ID = "ba8d3abf-78995b67-64a77cc2-ec2e5838-0a3d7ae6-918da0bf-f58e5ff1-5a85f985-8543c9bd-e77db7ba-fb761bd6-9686c96f-b16dd8fd-8d58d1e7-05d3f7bc-de549a08";

	static {
		String version = null;
		try (InputStream is = new BufferedInputStream(
				D.class.getResourceAsStream("/d/iab/version"));) {
			// Only one read of at most 256 bytes is made, and the text is trimmed of surrounding
			// whitespace.
			final byte[] buf = new byte[256];
			final int len = is.read(buf);
			version = new String(buf, 0, len, "UTF-8").trim();
		} catch (Throwable e) {
			throw ThrowHelper.wrap(e);
		}
		VERSION = version;
	}

	/**
	 * TAG is declared after the static block, so it is initialized after VERSION is assigned.
	 * Moving it above the block would make it see VERSION still unset.
	 */
	public static final String TAG = StringHelpers
			.concat("iab::", D.VERSION);

	private D() {
		super();
	}

}

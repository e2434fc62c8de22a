package app.utils;

import static app.fragments.SigningFilesFragmentTest.put;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Za, the zipalign step of signing: stored entries start on 4-byte boundaries, old signatures go. */
@RunWith(RobolectricTestRunner.class)
public class ZaTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] read(ZipFile zip, String name) throws Exception {
		try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
			return out.toByteArray();
		}
	}

	@Test
	public void stored_entries_are_aligned_and_old_signature_files_dropped() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File input = tmp.newFile("in.apk");
		byte[] arsc = new byte[]{1, 2, 3, 4, 5, 6, 7};
		byte[] so = new byte[1000];
		for (int i = 0; i < so.length; i++) so[i] = (byte) i;
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(input))) {
			put(zos, "AndroidManifest.xml", "manifest manifest manifest".getBytes(), false);
			put(zos, "a.txt", new byte[]{9}, true);
			put(zos, "resources.arsc", arsc, true);
			put(zos, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n".getBytes(), false);
			put(zos, "META-INF/CERT.SF", "x".getBytes(), false);
			put(zos, "META-INF/CERT.RSA", new byte[]{0}, true);
			put(zos, "lib/arm64-v8a/libx.so", so, true);
		}
		File output = tmp.newFile("out.apk");

		new Za(context, input, Uri.fromFile(output)).run();

		try (ZipFile zip = new ZipFile(output)) {
			assertEquals(4, zip.size());
			assertNull(zip.getEntry("META-INF/MANIFEST.MF"));
			assertNull(zip.getEntry("META-INF/CERT.SF"));
			assertNull(zip.getEntry("META-INF/CERT.RSA"));
			assertArrayEquals(arsc, read(zip, "resources.arsc"));
			assertArrayEquals(so, read(zip, "lib/arm64-v8a/libx.so"));
			assertArrayEquals("manifest manifest manifest".getBytes(), read(zip, "AndroidManifest.xml"));
		}

		// Walk the local headers: every stored entry's data starts at a multiple of 4.
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(output.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int stored = 0;
		for (int off = 0; b.getInt(off) == 0x04034b50; ) {
			int method = b.getShort(off + 8), flags = b.getShort(off + 6);
			int csize = b.getInt(off + 18);
			int data = off + 30 + b.getShort(off + 26) + b.getShort(off + 28);
			if (method == ZipEntry.STORED) {
				assertEquals(0, data % Za.DEFAULT_ALIGNMENT);
				stored++;
			}
			off = data + csize + ((flags & Za.ZIP_ENTRY_USES_DATA_DESCR) != 0 ? Za.ZIP_ENTRY_DATA_DESCRIPTOR_LEN : 0);
		}
		assertEquals(3, stored);
	}
}

package app.verification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import d.nairud.Bytes;
import d.nairud.Nairud;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A stored verification comes back from its own Nairud encoding, certificates included. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {
	@Test
	public void try_from_nairud_reads_back_to_nairud() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("src/main/res/raw/jks__debugging")) {
			ks.load(in, "debugging".toCharArray());
		}
		X509Certificate cert = (X509Certificate) ks.getCertificate("debugging");
		Map<Bytes, X509Certificate> certificates = new TreeMap<>();
		certificates.put(new Bytes(new byte[]{1, 2, 3}), cert);
		certificates.put(new Bytes(new byte[]{4}), null);
		Verification v = new Verification(7L, "com.example", null, Uri.parse("content://x/y"),
				Verification.Source.APK_FILE, "Example", "Other", 1234L, certificates);

		Verification back = Verification.try_from_nairud(v.to_nairud());

		assertEquals(7L, back.id);
		assertEquals("com.example", back.package_name);
		assertNull(back.display_name);
		assertEquals(Uri.parse("content://x/y"), back.uri);
		assertEquals(Verification.Source.APK_FILE, back.source);
		assertEquals("Example", back.expected_brand);
		assertEquals("Other", back.brand);
		assertEquals(1234L, back.time);
		assertEquals(2, back.certificates.size());
		assertArrayEquals(cert.getEncoded(), back.certificates.get(new Bytes(new byte[]{1, 2, 3})).getEncoded());
		assertNull(back.certificates.get(new Bytes(new byte[]{4})));
	}
}

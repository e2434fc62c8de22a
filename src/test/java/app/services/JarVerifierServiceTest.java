package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.R;
import app.providers.VerificationJarFilesProvider;

import d.jrae.JrAE;
import d.sp.SimpleContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JarVerifierService checks a JAR's signature entry by entry and stores its result in VerificationJarFilesProvider. */
@RunWith(RobolectricTestRunner.class)
public class JarVerifierServiceTest {
	@Rule public final TemporaryFolder tmp = new TemporaryFolder();

	private final Application context = RuntimeEnvironment.getApplication();
	private PrivateKey key;
	private X509Certificate certificate;

	@Before
	public void setUp() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = context.getResources().openRawResource(R.raw.jks__debugging)) {
			ks.load(in, "debugging".toCharArray());
		}
		key = (PrivateKey) ks.getKey("debugging", "debugging".toCharArray());
		certificate = (X509Certificate) ks.getCertificate("debugging");
	}

	/** A signed JAR is stored as signed (0), with its signer's SHA-512 fingerprint. */
	@Test
	public void signed_jar_is_stored_with_its_certificate() throws Exception {
		File jar = signed_jar();

		assertEquals(0, verify(jar));

		try (Cursor c = context.getContentResolver().query(
			SimpleContract.getContentUri(context, VerificationJarFilesProvider.class, VerificationJarFilesProvider.JarFileCerts.class),
			null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getCount());
			assertEquals(JrAE.hexDigestAsFingerprint("SHA-512", certificate.getEncoded()).toLowerCase(),
				c.getString(c.getColumnIndexOrThrow(VerificationJarFilesProvider.JarFileCerts.COLUMN_CERT_SHA512)));
		}
	}

	/** A JAR whose entry was altered after signing is flagged as signed but modified (-2). */
	@Test
	public void jar_altered_after_signing_is_flagged() throws Exception {
		File signed = signed_jar();
		File altered = tmp.newFile("altered.jar");
		try (ZipFile in = new ZipFile(signed); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(altered))) {
			for (Enumeration<? extends ZipEntry> entries = in.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				out.putNextEntry(new ZipEntry(entry.getName()));
				if (entry.getName().equals("assets/readme.txt")) {
					out.write("altered after signing".getBytes(StandardCharsets.UTF_8));
				} else {
					try (InputStream data = in.getInputStream(entry)) { data.transferTo(out); }
				}
				out.closeEntry();
			}
		}

		assertEquals(-2, verify(altered));
	}

	/** Starts the verifier as the Verifying-files list does, runs the started service, and returns the stored result. */
	private int verify(File jar) throws Exception {
		JarVerifierService.IntentBuilder.newVerifier(context, Uri.fromFile(jar)).start();
		Intent started = shadowOf(context).getNextStartedService();
		JarVerifierService service = Robolectric.buildService(JarVerifierService.class, started).create().startCommand(0, 1).get();

		// the service lists the file until its verification has ended
		long end = System.currentTimeMillis() + 30_000;
		while (service.getBundleValue(JarVerifierService.ID_VERIFYING_FILES).getSerializable(JarVerifierService.EXTRA_VERIFYING_FILES) != null) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		try (Cursor c = context.getContentResolver().query(
			SimpleContract.getContentUri(context, VerificationJarFilesProvider.class, VerificationJarFilesProvider.JarFiles.class), null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(Uri.fromFile(jar).toString(), c.getString(c.getColumnIndexOrThrow(VerificationJarFilesProvider.JarFiles.COLUMN_URI)));
			return c.getInt(c.getColumnIndexOrThrow(VerificationJarFilesProvider.JarFiles.COLUMN_RESULT));
		}
	}

	/** A JAR of two entries, signed by jarsigner's API with the bundled keystore's key. */
	private File signed_jar() throws Exception {
		File unsigned = tmp.newFile("unsigned.jar");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(unsigned))) {
			out.putNextEntry(new ZipEntry("assets/readme.txt"));
			out.write("signed content".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
			out.putNextEntry(new ZipEntry("classes.txt"));
			out.write("more signed content".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		File signed = tmp.newFile("signed.jar");
		try (ZipFile in = new ZipFile(unsigned); FileOutputStream out = new FileOutputStream(signed)) {
			new JarSigner.Builder(key, CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(certificate)))
				.build().sign(in, out);
		}
		return signed;
	}
}

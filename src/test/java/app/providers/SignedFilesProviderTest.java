package app.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import d.sp.SimpleContract;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On create the provider seeds keystore row 1 from raw jks__debugging with encrypted passwords and its SHA-1. */
@RunWith(RobolectricTestRunner.class)
public class SignedFilesProviderTest {

	@Test
	public void default_keystore_is_seeded_and_its_passwords_open_the_key() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Uri uri = SimpleContract.getContentItemUri(context, SignedFilesProvider.class, SignedFilesProvider.KeystoreFiles.class, 1L);
		try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
			assertNotNull(c);
			assertTrue(c.moveToFirst());
			assertEquals("debugging", c.getString(c.getColumnIndex("alias")));
			assertEquals("PKCS12", c.getString(c.getColumnIndex("type")));
			String encrypted = c.getString(c.getColumnIndex("encrypted_password"));
			assertTrue(!encrypted.contains("debugging"));
			char[] password = SignedFilesProvider.KeystoreFiles.decryptPassword(context, encrypted.toCharArray());
			char[] alias_password = SignedFilesProvider.KeystoreFiles.decryptPassword(context, c.getString(c.getColumnIndex("encrypted_alias_password")).toCharArray());
			assertEquals("debugging", new String(password));

			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(c.getString(c.getColumnIndex("uri"))))) {
				ks.load(in, password);
			}
			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry("debugging", new KeyStore.PasswordProtection(alias_password));
			assertEquals(((X509Certificate) entry.getCertificate()).getNotAfter().getTime(), c.getLong(c.getColumnIndex("alias_expiration_date")));

			// the details page's SHA-1 is the shipped keystore's own
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			try (InputStream in = context.getResources().openRawResource(app.R.raw.jks__debugging)) {
				sha1.update(in.readAllBytes());
			}
			assertEquals(HexFormat.of().formatHex(sha1.digest()), c.getString(c.getColumnIndex("sha1")));
		}
	}
}

package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.kit.Hash;
import app.verification.Verification;

import com.android.apksig.ApkSigner;

import d.kargadan.Key;
import d.nairud.Bytes;
import d.nairud.Nairud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import kotlin.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppServer;

/**
 * The Verifying tab hosted as a Fad7 fragment in DialogWhenLargeActivity, against the app-server
 * stand-in, whose brand table names the certificate of the bundled keystore (raw jks__debugging).
 * Files to verify are the app's own linked resources (an APK without code), signed here.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentOfVerifyingTest {
	/** keytool -list -v -keystore src/main/res/raw/jks__debugging -storepass debugging: SHA256 of alias debugging */
	private static final String KEYTOOL_SHA256 =
		"71:7A:14:4A:82:4C:B5:D3:B7:E9:24:47:12:87:91:90:A8:A6:FA:A7:F7:62:95:B8:69:4C:A9:D4:3A:EA:34:38";
	private static final String BRAND = "Debugging Brand";

	@Rule public final TemporaryFolder tmp = new TemporaryFolder();

	private PrivateKey key;
	private X509Certificate certificate;
	/** the brand table of the server stand-in */
	private final Map<Bytes, String> brands = new HashMap<>();
	private AppServer server;
	private ActivityController<DialogWhenLargeActivity> controller;
	private FragmentActivity activity;
	private FragmentOfVerifying fragment;

	@Before
	public void setUp() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.jks__debugging)) {
			ks.load(in, "debugging".toCharArray());
		}
		key = (PrivateKey) ks.getKey("debugging", "debugging".toCharArray());
		certificate = (X509Certificate) ks.getCertificate("debugging");

		brands.put(new Bytes(Hash.sha3_512(certificate.getEncoded())), BRAND);
		Pair<Long, Key> server_key;
		try (InputStream in = new FileInputStream("stubs/data/server-key")) {
			server_key = Key.decode_key_stream(in);
		}
		server = new AppServer(server_key.getFirst(), server_key.getSecond(), brands, Nairud.None.INSTANCE, PORT).start();

		// the tab as the app hosts a Fad7 fragment

		Intent intent = DialogWhenLargeActivity.newIntentBuilder(RuntimeEnvironment.getApplication())
			.setFragment(FragmentOfVerifying.class).build();
		controller = Robolectric.buildActivity(DialogWhenLargeActivity.class, intent).setup();
		activity = controller.get();
		idle();
		fragment = (FragmentOfVerifying) activity.getSupportFragmentManager().getFragments().get(0);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy(); // cancels the tab's timer
		server.close();
	}

	/** An APK signed with v1, v2 and v3 is verified by apksig; its item shows source, id and brand. */
	@Test
	public void verifies_a_signed_apk() throws Exception {
		File apk = sign(tmp.newFile("app.apk"), true, true);

		Verification verification = verify(apk);

		assertEquals("com.bratania.apksigner", verification.package_name);
		assertEquals(Verification.Source.APK_FILE, verification.source);
		assertEquals(BRAND, verification.brand);
		assertEquals(KEYTOOL_SHA256, sha256_of_the_only_certificate(verification));
		RecyclerView.ViewHolder item = item(0);
		assertEquals("app.apk", ((TextView) item.itemView.findViewById(R.id.text__title)).getText().toString());
		assertEquals("com.bratania.apksigner", ((TextView) item.itemView.findViewById(R.id.text__id)).getText().toString());
		assertEquals(BRAND, ((TextView) item.itemView.findViewById(R.id.text__brand)).getText().toString());
		assertEquals(activity.getString(R.string.text__apk_file), ((TextView) item.itemView.findViewById(R.id.text__source)).getText().toString());
	}

	/**
	 * A JAR signed with the JAR signature (v1) only, as jarsigner signs it: apksig refuses it (target SDK 34
	 * wants v2), so the certificates come from the JarInputStream pass.
	 */
	@Test
	public void verifies_a_jar_signed_with_v1_only() throws Exception {
		File jar = tmp.newFile("app.jar");
		try (ZipFile in = new ZipFile(resources_apk()); FileOutputStream out = new FileOutputStream(jar)) {
			new JarSigner.Builder(key, CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(certificate)))
				.build().sign(in, out);
		}

		Verification verification = verify(jar);

		assertEquals("com.bratania.apksigner", verification.package_name);
		assertEquals(BRAND, verification.brand);
		assertEquals(KEYTOOL_SHA256, sha256_of_the_only_certificate(verification));
	}

	/** A split-APKs zip: every APK entry is verified; the splits agree on package and certificates. */
	@Test
	public void verifies_split_apks() throws Exception {
		File apk = sign(tmp.newFile("base.apk"), true, true);
		File zip = tmp.newFile("app.split-apks");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "base.apk", "split_config.en.apk" }) {
				out.putNextEntry(new ZipEntry(name));
				Files.copy(apk.toPath(), out);
				out.closeEntry();
			}
		}

		Verification verification = verify(zip);

		assertEquals("com.bratania.apksigner", verification.package_name);
		assertEquals(BRAND, verification.brand);
		assertEquals(KEYTOOL_SHA256, sha256_of_the_only_certificate(verification));
	}

	/** A file that is not a zip has no certificates: its item says the brand is unknown and nothing can be copied. */
	@Test
	public void a_file_that_is_not_a_zip_has_an_unknown_brand() throws Exception {
		File file = tmp.newFile("notes.txt");
		Files.write(file.toPath(), "This is a plain text note, not a zip archive of any kind.".getBytes());

		Verification verification = verify(file);

		assertNull(verification.certificates);
		assertNull(verification.brand);
		assertEquals(activity.getString(R.string.unknown), ((TextView) item(0).itemView.findViewById(R.id.text__brand)).getText().toString());
		assertFalse(menu_item(R.id.action__copy_x509_certificates_to).isEnabled());
	}

	/** A file that cannot be read gives the unknown-error toast, and nothing is listed. */
	@Test
	public void a_file_that_cannot_be_read_gives_the_error_toast() throws Exception {
		pick(Uri.fromFile(new File(tmp.getRoot(), "gone.apk")));
		wait_for(() -> activity.getString(R.string.msg__unknown_error_try_again).equals(ShadowToast.getTextOfLatestToast()));

		assertTrue(Verification.load_from_db(activity).isEmpty());
	}

	/**
	 * An item without a brand offers a request for verification (not one for correction); the request
	 * with its note reaches the server, and the tab's counter shows the server's count once the tab reloads.
	 */
	@Test
	public void request_for_verification_is_sent_and_counted() throws Exception {
		brands.clear();
		verify(sign(tmp.newFile("app.apk"), true, true));
		assertFalse(menu_item(R.id.action__request_for_correction).isEnabled());

		choose(R.id.action__request_for_verification);
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) dialog.findViewById(R.id.edit__note)).setText("signed by us");
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		wait_for(() -> statistics().verification_requests == 1);

		controller.recreate();
		fragment = (FragmentOfVerifying) controller.get().getSupportFragmentManager().getFragments().get(0);
		wait_for(() -> "1".equals(((garbage.dgtv.Dgtv) controller.get().findViewById(R.id.dgtv__requests)).getText()));
	}

	/** The item's menu copies the certificates into a zip document whose .der entries are X.509. */
	@Test
	public void copies_x509_certificates_to_a_zip_document() throws Exception {
		verify(sign(tmp.newFile("app.apk"), true, true));
		item(0).itemView.findViewById(R.id.image__menu).performClick();
		idle();
		ListView menu = list_view(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		int position = position_of(menu, R.id.action__copy_x509_certificates_to);
		menu.performItemClick(null, position, menu.getItemIdAtPosition(position));
		idle();

		File zip = tmp.newFile("certificates.zip");
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
		idle();

		try (ZipFile certificates = new ZipFile(zip)) {
			List<? extends ZipEntry> entries = Collections.list(certificates.entries());
			assertEquals(1, entries.size());
			assertTrue(entries.get(0).getName(), entries.get(0).getName().matches("00-[0-9a-f]{16}\\.der"));
			try (InputStream in = certificates.getInputStream(entries.get(0))) {
				assertEquals(certificate, CertificateFactory.getInstance("X.509").generateCertificate(in));
			}
		}
	}

	/** Picks the file through the tab's button, waits until its verification is listed and returns it. */
	private Verification verify(File file) {
		pick(Uri.fromFile(file));
		wait_for(() -> {
			RecyclerView list = fragment.getRecyclerView();
			return (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0) && (list.findViewHolderForAdapterPosition(0) != null);
		});
		List<Verification> verifications = Verification.load_from_db(activity);
		assertEquals(1, verifications.size());
		return verifications.get(0);
	}

	private void pick(Uri uri) {
		activity.findViewById(R.id.button__verify_a_file).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private static app.server.Statistics statistics() {
		try {
			return app.server.Statistics.try_from_nairud(app.server.Server.get_statistics().data);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the first item's menu and returns the item with this id. */
	private android.view.MenuItem menu_item(int item_id) {
		item(0).itemView.findViewById(R.id.image__menu).performClick();
		idle();
		ListView menu = list_view(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		return (android.view.MenuItem) menu.getAdapter().getItem(position_of(menu, item_id));
	}

	/** Chooses the item with this id in the first item's menu. */
	private void choose(int item_id) {
		item(0).itemView.findViewById(R.id.image__menu).performClick();
		idle();
		ListView menu = list_view(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		int position = position_of(menu, item_id);
		menu.performItemClick(null, position, menu.getItemIdAtPosition(position));
		idle();
	}

	private static ListView list_view(android.view.View view) {
		if (view instanceof ListView) return (ListView) view;
		for (int i = 0; (view instanceof android.view.ViewGroup) && (i < ((android.view.ViewGroup) view).getChildCount()); i++) {
			ListView found = list_view(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private RecyclerView.ViewHolder item(int position) {
		return fragment.getRecyclerView().findViewHolderForAdapterPosition(position);
	}

	private static int position_of(ListView menu, int item_id) {
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == item_id) return i;
		}
		throw new AssertionError("no menu item " + item_id);
	}

	private static String sha256_of_the_only_certificate(Verification verification) throws Exception {
		assertEquals(1, verification.certificates.size());
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(verification.certificates.values().iterator().next().getEncoded());
		StringBuilder s = new StringBuilder();
		for (byte b : digest) s.append(s.length() == 0 ? "" : ":").append(String.format("%02X", b));
		return s.toString();
	}

	/** The app's linked resources (AndroidManifest.xml of com.bratania.apksigner, resources.arsc, res/): an APK without code. */
	private static File resources_apk() throws Exception {
		Properties config = new Properties();
		try (InputStream in = FragmentOfVerifyingTest.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
			config.load(in);
		}
		return new File(config.getProperty("android_resource_apk"));
	}

	private File sign(File out, boolean v1, boolean v2_v3) throws Exception {
		new ApkSigner.Builder(Collections.singletonList(
				new ApkSigner.SignerConfig.Builder("debugging", key, Collections.singletonList(certificate)).build()))
			.setInputApk(resources_apk()).setOutputApk(out)
			.setV1SigningEnabled(v1).setV2SigningEnabled(v2_v3).setV3SigningEnabled(v2_v3)
			.build().sign();
		return out;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds: the verification and the list's timer work on other threads. */
	static void wait_for(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30_000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** The port of the setting (Maven's surefire sets it); run elsewhere, a free port, set here. */
	public static final int PORT = init_port();

	private static int init_port() {
		Integer port = Integer.getInteger("app.server.port");
		if (port != null) return port;
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("app.server.address", "127.0.0.1");
			System.setProperty("app.server.port", Integer.toString(s.getLocalPort()));
			return s.getLocalPort();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}

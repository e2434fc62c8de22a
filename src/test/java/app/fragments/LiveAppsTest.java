package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.fragments.FragmentOfVerifyingTest.PORT;
import static app.fragments.FragmentOfVerifyingTest.idle;
import static app.fragments.FragmentOfVerifyingTest.wait_for;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.kit.Hash;
import app.services.ZsService;
import app.verification.Verification;

import com.android.apksig.ApkSigner;
import com.android.apksig.ApkVerifier;

import d.kargadan.Key;
import d.nairud.Bytes;
import d.nairud.Nairud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

import stubs.server.AppServer;

/**
 * The live-app paths of the signing and verifying tabs: each tab opens FragmentOfApps as a
 * picker in DialogWhenLargeActivity; the app tapped there is signed or verified from its installed APKs.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveAppsTest {
	private static final String LIVE = "com.example.live";

	@Rule public final TemporaryFolder tmp = new TemporaryFolder();

	private Context context;
	private PrivateKey key;
	private X509Certificate certificate;
	private AppServer server;
	private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> CONTROLLERS = new java.util.ArrayList<>();

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = context.getResources().openRawResource(R.raw.jks__debugging)) {
			ks.load(in, "debugging".toCharArray());
		}
		key = (PrivateKey) ks.getKey("debugging", "debugging".toCharArray());
		certificate = (X509Certificate) ks.getCertificate("debugging");
		Map<Bytes, String> brands = new HashMap<>();
		brands.put(new Bytes(Hash.sha3_512(certificate.getEncoded())), "Debugging Brand");
		Pair<Long, Key> server_key;
		try (InputStream in = new FileInputStream("stubs/data/server-key")) {
			server_key = Key.decode_key_stream(in);
		}
		server = new AppServer(server_key.getFirst(), server_key.getSecond(), brands, Nairud.None.INSTANCE, PORT).start();
	}

	@After
	public void tearDown() {
		for (org.robolectric.android.controller.ActivityController<?> c : CONTROLLERS) c.pause().stop().destroy(); // cancels the tabs' timers
		CONTROLLERS.clear();
		server.close();
	}

	/** The smallest APK of the picked app (here its signed base, not its larger unsigned split) is verified. */
	@Test
	public void verify_a_live_app_shows_its_certificate() throws Exception {
		File base = sign(tmp.newFile("base.apk"));
		File split = tmp.newFile("split_config.xxhdpi.apk");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(split))) {
			zos.putNextEntry(new ZipEntry("res/raw/padding"));
			zos.setLevel(0);
			zos.write(new byte[(int) base.length() * 2]);
			zos.closeEntry();
		}
		install(LIVE, "Live", base, split);

		DialogWhenLargeActivity tab = host(FragmentOfVerifying.class);
		tab.findViewById(R.id.button__verify_a_live_app).performClick();
		pick_in_picker(tab, LIVE);

		FragmentOfVerifying fragment = (FragmentOfVerifying) tab.getSupportFragmentManager().getFragments().get(0);
		wait_for(() -> {
			RecyclerView list = fragment.getRecyclerView();
			return list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null;
		});
		List<Verification> verifications = Verification.load_from_db(tab);
		assertEquals(1, verifications.size());
		Verification verification = verifications.get(0);
		assertEquals(Verification.Source.INSTALLED_APP, verification.source);
		assertEquals(1, verification.certificates.size());
		assertEquals(certificate, verification.certificates.values().iterator().next());
		View item = fragment.getRecyclerView().findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Debugging Brand", ((TextView) item.findViewById(R.id.text__brand)).getText().toString());
		assertEquals(context.getString(R.string.text__installed_app), ((TextView) item.findViewById(R.id.text__source)).getText().toString());
	}

	/** The picked app's installed APKs are signed into one .split-apks file whose APKs apksig verifies. */
	@Test
	@org.robolectric.annotation.Config(shadows = FragmentOfAppsTest.ShadowOsUname.class)
	public void sign_a_live_app_writes_a_split_apks_file_of_verified_apks() throws Exception {
		File base = sign(tmp.newFile("base.apk"));
		File split = tmp.newFile("split_config.xxhdpi.apk");
		java.nio.file.Files.copy(resources_apk().toPath(), split.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		install(LIVE, "Live", base, split);
		ZsService service = Robolectric.buildService(ZsService.class).create().get();
		shadowOf((android.app.Application) context).setComponentNameAndServiceForBindService(new ComponentName(context, ZsService.class), service.onBind(null));

		DialogWhenLargeActivity tab = host(SigningFilesFragment.class);
		androidx.fragment.app.Fragment fragment = tab.getSupportFragmentManager().getFragments().get(0);
		// Outside the app's own release signature v1 and v2 stay off: the settings sheet turns v3 on.
		SigningFilesFragmentTest.setSwitch(fragment, R.id.switch__v3_signing, true);
		// with the one default keystore the keystore picker is skipped
		java.lang.reflect.Field count = SigningFilesFragment.class.getDeclaredField("keyStoreCount");
		count.setAccessible(true);
		wait_for(() -> { try { return count.getInt(fragment) == 1; } catch (IllegalAccessException e) { throw new AssertionError(e); } });

		tab.findViewById(R.id.button__sign_a_live_app).performClick();
		pick_in_picker(tab, LIVE);
		org.robolectric.shadows.ShadowActivity.IntentForResult create = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
		String title = create.intent.getStringExtra(Intent.EXTRA_TITLE);
		assertTrue(title, title.endsWith(".split-apks"));
		File output = tmp.newFile(title);
		shadowOf(tab).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(output)));
		SigningFilesFragmentTest.deliverStartedServices(service);
		wait_for(() -> shadowOf(service).isStoppedBySelf());

		int apks = 0;
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(output)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				if (!entry.getName().endsWith(".apk")) continue;
				File apk = tmp.newFile("out-" + apks++ + ".apk");
				try (InputStream in = zip.getInputStream(entry)) {
					java.nio.file.Files.copy(in, apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
				ApkVerifier.Result result = new ApkVerifier.Builder(apk).setMinCheckedPlatformVersion(28).build().verify();
				assertTrue(entry.getName() + ": " + result.getErrors(), result.isVerified());
				assertTrue(result.isVerifiedUsingV3Scheme());
				assertEquals(certificate, result.getSignerCertificates().get(0));
			}
		}
		assertEquals(2, apks);
	}

	// ----- helpers

	private static DialogWhenLargeActivity host(Class<? extends androidx.fragment.app.Fragment> cls) {
		Intent intent = DialogWhenLargeActivity.newIntentBuilder(RuntimeEnvironment.getApplication()).setFragment(cls).build();
		org.robolectric.android.controller.ActivityController<DialogWhenLargeActivity> controller = Robolectric.buildActivity(DialogWhenLargeActivity.class, intent).setup();
		CONTROLLERS.add(controller);
		idle();
		return controller.get();
	}

	/** Runs the picker that the tab started, taps the app's row and hands the picker's result back to the tab. */
	private static void pick_in_picker(DialogWhenLargeActivity tab, String package_name) {
		Intent request = shadowOf(tab).getNextStartedActivityForResult().intent;
		assertEquals(DialogWhenLargeActivity.class.getName(), request.getComponent().getClassName());
		DialogWhenLargeActivity picker = Robolectric.buildActivity(DialogWhenLargeActivity.class, request).setup().get();
		FragmentOfApps apps = (FragmentOfApps) picker.getSupportFragmentManager().getFragments().get(0);
		wait_for(() -> apps.getRecyclerView().getAdapter() != null && apps.getRecyclerView().getAdapter().getItemCount() > 0);
		RecyclerView rv = apps.getRecyclerView();
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 20000);
		for (int i = 0; i < rv.getChildCount(); i++) {
			TextView tv = rv.getChildAt(i).findViewById(R.id.text__package_name);
			if (tv != null && package_name.contentEquals(tv.getText())) rv.getChildAt(i).performClick();
		}
		assertTrue(picker.isFinishing());
		shadowOf(tab).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	private void install(String pkg, String label, File base, File... splits) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.nonLocalizedLabel = label;
		ai.enabled = true;
		ai.sourceDir = ai.publicSourceDir = base.getAbsolutePath();
		ai.splitSourceDirs = new String[splits.length];
		for (int i = 0; i < splits.length; i++) ai.splitSourceDirs[i] = splits[i].getAbsolutePath();
		ai.splitPublicSourceDirs = ai.splitSourceDirs;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "2.0";
		pi.setLongVersionCode(20);
		pi.applicationInfo = ai;
		shadowOf(context.getPackageManager()).installPackage(pi);
	}

	/** The app's linked resources (AndroidManifest.xml, resources.arsc, res/): an APK without code. */
	private static File resources_apk() throws Exception {
		Properties config = new Properties();
		try (InputStream in = LiveAppsTest.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
			config.load(in);
		}
		return new File(config.getProperty("android_resource_apk"));
	}

	private File sign(File out) throws Exception {
		new ApkSigner.Builder(Collections.singletonList(
				new ApkSigner.SignerConfig.Builder("debugging", key, Collections.singletonList(certificate)).build()))
			.setInputApk(resources_apk()).setOutputApk(out)
			.build().sign();
		return out;
	}

}

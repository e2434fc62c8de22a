package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.providers.JobsProvider;
import app.providers.SignedFilesProvider;
import app.services.ZsService;

import com.android.apksig.ApkVerifier;

import d.sp.SimpleContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The signing tab: sign a file through the fragment's buttons and document pickers,
 * the ZsService job, the signed-files list, the settings sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class SigningFilesFragmentTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	final Application app = RuntimeEnvironment.getApplication();
	ZsService service;
	AppCompatActivity activity;
	Fragment fragment;

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The binary AndroidManifest.xml of the project's own linked resources. */
	static byte[] binaryManifest() throws Exception {
		Properties p = new Properties();
		try (InputStream in = SigningFilesFragmentTest.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
			p.load(in);
		}
		try (ZipFile zip = new ZipFile(p.getProperty("android_resource_apk"))) {
			try (InputStream in = zip.getInputStream(zip.getEntry("AndroidManifest.xml"))) {
				return in.readAllBytes();
			}
		}
	}

	public static void put(ZipOutputStream zos, String name, byte[] data, boolean stored) throws Exception {
		ZipEntry e = new ZipEntry(name);
		if (stored) {
			CRC32 crc = new CRC32();
			crc.update(data);
			e.setMethod(ZipEntry.STORED);
			e.setSize(data.length);
			e.setCompressedSize(data.length);
			e.setCrc(crc.getValue());
		}
		zos.putNextEntry(e);
		zos.write(data);
		zos.closeEntry();
	}

	/** A small APK: the manifest, an old v1 signature file and a stored entry at an odd offset. */
	File makeApk(String name) throws Exception {
		File apk = tmp.newFile(name);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(apk))) {
			put(zos, "AndroidManifest.xml", binaryManifest(), false);
			put(zos, "META-INF/OLD.SF", "Signature-Version: 1.0\r\n".getBytes(), false);
			put(zos, "a", new byte[]{1, 2, 3}, true);
			put(zos, "resources.arsc", new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, true);
		}
		return apk;
	}

	@Before
	public void setUp() {
		service = Robolectric.buildService(ZsService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZsService.class), service.onBind(null));
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		controller.get().setTheme(R.style.AppTheme_Dark);
		activity = controller.setup().get();
		fragment = activity.getSupportFragmentManager().getFragmentFactory()
				.instantiate(getClass().getClassLoader(), "app.fragments.SigningFilesFragment");
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the intents that the screen started for ZsService to the service, as the system would. */
	void deliverStartedServices() {
		deliverStartedServices(service);
	}

	static void deliverStartedServices(ZsService service) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		int startId = 1;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Robolectric lists the fragment's bindService intent (no action) here too: only started ones go.
			if (ZsService.class.getName().equals(intent.getComponent().getClassName()) && intent.getAction() != null) {
				service.onStartCommand(intent, 0, startId++);
			}
		}
	}

	void setSwitch(int id, boolean checked) {
		setSwitch(fragment, id, checked);
	}

	/** Turns a switch of the signing settings sheet on or off, as the user does. */
	static void setSwitch(Fragment fragment, int id, boolean checked) {
		fragment.requireView().findViewById(R.id.cmd__open_signing_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog sheet = ShadowDialog.getLatestDialog();
		CompoundButton s = sheet.findViewById(id);
		if (s.isChecked() != checked) s.performClick();
		sheet.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps "sign a file", answers the open and create pickers with file Uris; returns the suggested output name. */
	String signThroughPickers(Uri input, File output) throws Exception {
		// the keystore count arrives from a background query: with one keystore the picker is skipped
		java.lang.reflect.Field count = SigningFilesFragment.class.getDeclaredField("keyStoreCount");
		count.setAccessible(true);
		waitFor(() -> { try { return count.getInt(fragment) == 1; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
		fragment.requireView().findViewById(R.id.button__sign_a_file).performClick();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult open = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
		shadow.receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(input));
		ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
		shadow.receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(output)));
		deliverStartedServices();
		return create.intent.getStringExtra(Intent.EXTRA_TITLE);
	}

	int rows(Class<?> provider, Class<?> table, String selection) {
		try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, (Class) provider, table), null, selection, null, null)) {
			return c.getCount();
		}
	}

	RecyclerView list() {
		return fragment.requireView().findViewById(d.fad7.R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
	}

	@Test
	public void signs_a_file_with_the_default_keystore_and_lists_it() throws Exception {
		// Outside the app's own release signature v1 and v2 stay off: the settings sheet turns v3 on.
		setSwitch(R.id.switch__v3_signing, true);
		File input = makeApk("app.apk");
		File output = tmp.newFile("app.signed.apk");

		assertEquals("app.signed.apk", signThroughPickers(Uri.fromFile(input), output));
		waitFor(() -> rows(SignedFilesProvider.class, SignedFilesProvider.SignedFiles.class, null) == 1 && list().getAdapter().getItemCount() >= 1
				&& list().getChildCount() >= 1);

		ApkVerifier.Result result = new ApkVerifier.Builder(output).setMinCheckedPlatformVersion(28).build().verify();
		assertTrue(result.getErrors().toString(), result.isVerified());
		assertTrue(result.isVerifiedUsingV3Scheme());
		assertFalse(result.isVerifiedUsingV1Scheme());
		assertEquals("CN=Debugging", result.getSignerCertificates().get(0).getSubjectX500Principal().getName().replaceAll(",.*", ""));

		waitFor(() -> "app.signed.apk".contentEquals(((TextView) list().getChildAt(0).findViewById(R.id.text__output_uri)).getText()));
		assertEquals("app.apk", ((TextView) list().getChildAt(0).findViewById(R.id.text__zip_uri)).getText().toString());
		assertEquals(0, rows(JobsProvider.class, JobsProvider.Jobs.class, null));
	}

	/** Local file headers: name -> {offset of the data, compressed size written in the local header}. */
	static java.util.Map<String, long[]> localHeaders(File file) throws Exception {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		java.util.Map<String, long[]> headers = new java.util.LinkedHashMap<>();
		try (ZipFile zip = new ZipFile(file)) {
			for (int off = 0; b.getInt(off) == 0x04034b50; ) {
				int nameLen = b.getShort(off + 26), extraLen = b.getShort(off + 28);
				String name = new String(b.array(), off + 30, nameLen, java.nio.charset.StandardCharsets.UTF_8);
				int data = off + 30 + nameLen + extraLen;
				headers.put(name, new long[]{data, b.getInt(off + 18)});
				// Sizes from the central directory: a local header may hold 0 with a data descriptor after the data.
				off = data + (int) zip.getEntry(name).getCompressedSize() + ((b.getShort(off + 6) & 8) != 0 ? 16 : 0);
			}
		}
		return headers;
	}

	/**
	 * The aligning switch decides whether Za rewrites the input before apksig signs it. apksig aligns
	 * stored entries itself (the app does not ask it to preserve alignment), so both outputs have
	 * them on 4-byte boundaries; what Za leaves behind is its rewritten local headers, which carry
	 * the sizes that the input's headers leave to data descriptors.
	 */
	@Test
	public void aligning_switch_decides_whether_za_rewrites_the_input() throws Exception {
		setSwitch(R.id.switch__v3_signing, true);
		File input = makeApk("in.apk");
		assertEquals(0L, localHeaders(input).get("AndroidManifest.xml")[1]);
		assertTrue(localHeaders(input).get("a")[0] % 4 != 0);

		File plain = tmp.newFile("plain.apk");
		signThroughPickers(Uri.fromFile(input), plain);
		waitFor(() -> rows(SignedFilesProvider.class, SignedFilesProvider.SignedFiles.class, null) == 1);

		setSwitch(R.id.switch__aligning, true);
		File aligned = tmp.newFile("aligned.apk");
		signThroughPickers(Uri.fromFile(input), aligned);
		waitFor(() -> rows(SignedFilesProvider.class, SignedFilesProvider.SignedFiles.class, null) == 2);

		long manifestSize;
		try (ZipFile zip = new ZipFile(aligned)) {
			manifestSize = zip.getEntry("AndroidManifest.xml").getCompressedSize();
		}
		assertEquals(0L, localHeaders(plain).get("AndroidManifest.xml")[1]);
		assertEquals(manifestSize, localHeaders(aligned).get("AndroidManifest.xml")[1]);
		for (File f : new File[]{plain, aligned}) {
			assertEquals(0L, localHeaders(f).get("a")[0] % 4);
			assertEquals(0L, localHeaders(f).get("resources.arsc")[0] % 4);
			assertTrue(new ApkVerifier.Builder(f).setMinCheckedPlatformVersion(28).build().verify().isVerified());
		}
	}

	/** An input that is not a zip ends as a failed signing job (status -2, unknown error) and no signed file. */
	@Test
	public void input_that_is_not_a_zip_ends_as_a_failed_job() throws Exception {
		setSwitch(R.id.switch__v3_signing, true);
		File input = tmp.newFile("notes.apk");
		Files.write(input.toPath(), "not a zip".getBytes());
		File output = tmp.newFile("notes.signed.apk");

		signThroughPickers(Uri.fromFile(input), output);
		waitFor(() -> rows(JobsProvider.class, JobsProvider.Jobs.class, FailedJobsFragment.QUERY_SELECTION) == 1);
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(0, rows(SignedFilesProvider.class, SignedFilesProvider.SignedFiles.class, null));
		assertEquals(0, output.length());

		try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, JobsProvider.class, JobsProvider.Jobs.class), null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("e03f95da-ee88-47fe-9f1d-29e2e4225b65", c.getString(c.getColumnIndex("type")));
			assertEquals(-1, c.getInt(c.getColumnIndex("error_code")));
			assertEquals(Uri.fromFile(input).toString(), c.getString(c.getColumnIndex("resource")));
		}
	}

	/** An input that blocks its reader until the test lets it go; queries off the main thread wait too. */
	public static class SlowProvider extends android.content.ContentProvider {
		static final String AUTHORITY = "com.bratania.apksigner.test.slow";
		static volatile File file;
		static volatile java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(0);
		static final java.util.concurrent.CountDownLatch blocked = new java.util.concurrent.CountDownLatch(1);

		static void await() {
			if (Looper.myLooper() == Looper.getMainLooper()) return;
			blocked.countDown();
			try { gate.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			await();
			String[] columns = projection != null ? projection : new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE};
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				row[i] = android.provider.OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? "slow.apk"
						: android.provider.OpenableColumns.SIZE.equals(columns[i]) ? (Object) file.length()
						: "mime_type".equals(columns[i]) ? getType(uri) : null;
			}
			android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
			c.addRow(row);
			return c;
		}
		@Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			await();
			return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
		@Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The cancel button of a running task: the task leaves the list at once; when the worker ends,
	 * neither a signed file nor a failed job is recorded.
	 */
	@Test
	public void cancel_during_signing() throws Exception {
		setSwitch(R.id.switch__v3_signing, true);
		SlowProvider.file = makeApk("slow.apk");
		Robolectric.setupContentProvider(SlowProvider.class, SlowProvider.AUTHORITY);
		File output = tmp.newFile("slow.signed.apk");
		SlowProvider.gate = new java.util.concurrent.CountDownLatch(1);

		Uri input = new Uri.Builder().scheme("content").authority(SlowProvider.AUTHORITY).path("slow.apk").build();

		assertEquals("slow.signed.apk", signThroughPickers(input, output));
		assertTrue(SlowProvider.blocked.await(10, java.util.concurrent.TimeUnit.SECONDS));
		waitFor(() -> list().getChildCount() == 1 && list().getChildAt(0).findViewById(R.id.image__cancel) != null);
		assertEquals("slow.apk", ((TextView) list().getChildAt(0).findViewById(R.id.text__zip_uri)).getText().toString());

		list().getChildAt(0).findViewById(R.id.image__cancel).performClick();
		deliverStartedServices();
		waitFor(() -> list().getAdapter().getItemCount() == 0);
		SlowProvider.gate.countDown();

		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(0, rows(SignedFilesProvider.class, SignedFilesProvider.SignedFiles.class, null));
		assertEquals(0, rows(JobsProvider.class, JobsProvider.Jobs.class, null));
		assertEquals(0, list().getAdapter().getItemCount());
	}
}

package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.system.Os;
import android.system.StructUtsname;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.kit.UserAddedApps;
import d.apps.AppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The Apps tab: installed packages listed, searched, copied; the system-apps toggle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FragmentOfAppsTest.ShadowOsUname.class)
public class FragmentOfAppsTest {
	/** Robolectric's host answers android.system.Os.uname() with null; a device names its machine. */
	@Implements(Os.class)
	public static class ShadowOsUname {
		@Implementation
		protected static StructUtsname uname() {
			return new StructUtsname("Linux", "localhost", "6.1", "#1", "aarch64");
		}
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	private File apk(String name, String content) throws Exception {
		File f = tmp.newFile(name);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
			zos.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zos.write(content.getBytes("UTF-8"));
			zos.closeEntry();
		}
		return f;
	}

	private ApplicationInfo install(String pkg, String label, int flags, File base, File... splits) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.nonLocalizedLabel = label;
		ai.flags = flags;
		ai.enabled = true;
		ai.sourceDir = ai.publicSourceDir = base.getAbsolutePath();
		if (splits.length > 0) {
			ai.splitSourceDirs = new String[splits.length];
			for (int i = 0; i < splits.length; i++) ai.splitSourceDirs[i] = splits[i].getAbsolutePath();
			ai.splitPublicSourceDirs = ai.splitSourceDirs;
		}
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.0";
		pi.setLongVersionCode(7);
		pi.applicationInfo = ai;
		shadowOf(context.getPackageManager()).installPackage(pi);
		return ai;
	}

	private DialogWhenLargeActivity startTab() throws Exception {
		Intent intent = DialogWhenLargeActivity.newIntentBuilder(context)
		                                       .setFragment(FragmentOfApps.class, null)
		                                       .build();
		DialogWhenLargeActivity activity = Robolectric.buildActivity(DialogWhenLargeActivity.class, intent).setup().get();
		waitForList(activity);
		return activity;
	}

	private static FragmentOfApps fragment(DialogWhenLargeActivity activity) {
		return (FragmentOfApps) activity.getSupportFragmentManager().findFragmentById(d.fad7.R.id.fad7_f5f48ccd__fragment);
	}

	/** Runs the main looper until the app query has posted its adapter. */
	private static void waitForList(DialogWhenLargeActivity activity) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			RecyclerView rv = fragment(activity).getRecyclerView();
			if (rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0) break;
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> shownPackages(DialogWhenLargeActivity activity) {
		RecyclerView rv = fragment(activity).getRecyclerView();
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
		           View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 20000);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < rv.getChildCount(); i++) {
			TextView tv = rv.getChildAt(i).findViewById(R.id.text__package_name);
			if (tv != null) out.add(tv.getText().toString());
		}
		return out;
	}

	private static void clickRowCommand(DialogWhenLargeActivity activity, String pkg, int viewId) {
		RecyclerView rv = fragment(activity).getRecyclerView();
		shownPackages(activity);
		for (int i = 0; i < rv.getChildCount(); i++) {
			View row = rv.getChildAt(i);
			TextView tv = row.findViewById(R.id.text__package_name);
			if (tv != null && pkg.contentEquals(tv.getText())) {
				row.findViewById(viewId).performClick();
				return;
			}
		}
		throw new AssertionError(pkg + " not shown");
	}

	/** Picks an item of the popup menu that the row's more-menu button shows. */
	private static void clickPopupItem(CharSequence title) {
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		android.widget.ListView list = (android.widget.ListView) popup.getContentView().findViewById(android.R.id.list);
		if (list == null && popup.getContentView() instanceof android.widget.ListView) list = (android.widget.ListView) popup.getContentView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.MenuItem mi = (android.view.MenuItem) list.getAdapter().getItem(i);
			if (title.equals(mi.getTitle())) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError(title + " not in popup");
	}

	private static File copyApksOf(DialogWhenLargeActivity activity, String pkg, File out) throws Exception {
		clickRowCommand(activity, pkg, R.id.cmd__more_menu);
		shadowOf(Looper.getMainLooper()).idle();
		clickPopupItem(activity.getString(R.string.text__copy_apks_to));
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
		shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(out)));
		for (int i = 0; i < 300 && out.length() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		return out;
	}

	@Test
	public void search_narrows_the_list() throws Exception {
		install("com.example.alpha", "Alpha", 0, apk("alpha.apk", "a"));
		install("com.example.beta", "Beta", 0, apk("beta.apk", "b"));
		install("org.sample.gamma", "Gamma", 0, apk("gamma.apk", "g"));
		DialogWhenLargeActivity activity = startTab();
		android.view.Menu menu = shadowOf(activity).getOptionsMenu();
		androidx.appcompat.widget.SearchView sv = (androidx.appcompat.widget.SearchView)
				androidx.core.view.MenuItemCompat.getActionView(menu.findItem(R.id.cmd__search));
		sv.setIconified(false);
		sv.setQuery("EXAMPLE", false);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> shown = shownPackages(activity);
		assertEquals(2, shown.size());
		assertTrue(shown.contains("com.example.alpha"));
		assertTrue(shown.contains("com.example.beta"));
		// the label matches too
		sv.setQuery("gam", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(java.util.Collections.singletonList("org.sample.gamma"), shownPackages(activity));
	}

	@Test
	public void system_apps_toggle_hides_a_system_app() throws Exception {
		install("com.example.alpha", "Alpha", 0, apk("alpha.apk", "a"));
		install("com.example.systemui", "System UI", ApplicationInfo.FLAG_SYSTEM, apk("sys.apk", "s"));
		DialogWhenLargeActivity activity = startTab();
		assertTrue(shownPackages(activity).contains("com.example.systemui"));
		android.view.MenuItem toggle = shadowOf(activity).getOptionsMenu().findItem(R.id.cmd__system_apps);
		assertTrue(toggle.isChecked());
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, toggle);
		for (int i = 0; i < 200 && shownPackages(activity).contains("com.example.systemui"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		List<String> shown = shownPackages(activity);
		assertTrue(shown.toString(), shown.contains("com.example.alpha"));
		assertTrue(shown.toString(), !shown.contains("com.example.systemui"));
	}

	@Test
	public void copy_apks_writes_the_apk_or_a_zip_of_base_and_splits() throws Exception {
		File alpha = apk("alpha.apk", "alpha-base");
		install("com.example.alpha", "Alpha", 0, alpha);
		install("com.example.beta", "Beta", 0, apk("base.apk", "beta-base"), apk("split_config.en.apk", "beta-split"));
		DialogWhenLargeActivity activity = startTab();

		File single = copyApksOf(activity, "com.example.alpha", tmp.newFile("out.apk"));
		assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(alpha.toPath()), java.nio.file.Files.readAllBytes(single.toPath())));

		File zip = copyApksOf(activity, "com.example.beta", tmp.newFile("out.zip"));
		try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zip)) {
			assertTrue(zf.getEntry("base.apk") != null);
			assertTrue(zf.getEntry("split_config.en.apk") != null);
			assertEquals(2, zf.size());
		}
	}

	@Test
	public void a_picked_launcher_activity_adds_its_app_once() throws Exception {
		install("com.example.alpha", "Alpha", 0, apk("alpha.apk", "a"));
		DialogWhenLargeActivity activity = startTab();
		// without QUERY_ALL_PACKAGES on API 30+ the user can add an app the list may miss
		View add = fragment(activity).getView().findViewById(R.id.button__add_missing_app);
		assertEquals(View.VISIBLE, fragment(activity).getView().findViewById(R.id.container__bottom_cmds).getVisibility());
		add.performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
		Intent launcher = pick.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(launcher.hasCategory(Intent.CATEGORY_LAUNCHER));
		shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
				new Intent().setComponent(new android.content.ComponentName("com.example.alpha", "com.example.alpha.Main")));
		waitForList(activity);
		List<AppInfo> added = UserAddedApps.load(context);
		assertEquals(1, added.size());
		assertEquals("com.example.alpha", added.get(0).package_name);
		assertEquals(1, java.util.Collections.frequency(shownPackages(activity), "com.example.alpha"));
	}

	@Test
	public void as_a_picker_a_tapped_row_returns_its_app() throws Exception {
		install("com.example.alpha", "Alpha", 0, apk("alpha.apk", "a"));
		install("com.example.beta", "Beta", 0, apk("beta.apk", "b"));
		DialogWhenLargeActivity host = Robolectric.buildActivity(DialogWhenLargeActivity.class,
				DialogWhenLargeActivity.newIntentBuilder(context).build()).setup().get();
		Intent intent = FragmentOfApps.makePickerIntent(host, R.string.apps);
		DialogWhenLargeActivity picker = Robolectric.buildActivity(DialogWhenLargeActivity.class, intent).setup().get();
		waitForList(picker);
		shownPackages(picker);
		RecyclerView rv = fragment(picker).getRecyclerView();
		for (int i = 0; i < rv.getChildCount(); i++) {
			View row = rv.getChildAt(i);
			TextView tv = row.findViewById(R.id.text__package_name);
			if (tv != null && "com.example.beta".contentEquals(tv.getText())) {
				// the picker shows no per-app commands
				assertEquals(View.GONE, row.findViewById(R.id.cmd__more_menu).getVisibility());
				row.performClick();
			}
		}
		assertTrue(picker.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(picker).getResultCode());
		AppInfo app = (AppInfo) shadowOf(picker).getResultIntent().getSerializableExtra(FragmentOfApps.EXTRA_APP);
		assertEquals("com.example.beta", app.package_name);
	}

	@Test
	public void lists_installed_apps() throws Exception {
		install("com.example.alpha", "Alpha", 0, apk("alpha.apk", "a"));
		install("com.example.beta", "Beta", 0, apk("beta.apk", "b"));
		DialogWhenLargeActivity activity = startTab();
		List<String> shown = shownPackages(activity);
		assertTrue(shown.toString(), shown.contains("com.example.alpha"));
		assertTrue(shown.toString(), shown.contains("com.example.beta"));
	}
}

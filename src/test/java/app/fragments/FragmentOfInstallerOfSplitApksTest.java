package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import d.fad7.ActivityWithFragments;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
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
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

/** The split-APKs installer streams a zip's APK entries into an install session and shows the system's answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FragmentOfInstallerOfSplitApksTest.RecordingSession.class)
public class FragmentOfInstallerOfSplitApksTest {
    /** The system's side of an install session: keeps what the app writes, and the receiver of the result. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        static final Map<String, ByteArrayOutputStream> written = Collections.synchronizedMap(new LinkedHashMap<>());
        static volatile IntentSender status_receiver;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            written.put(name, out);
            return out;
        }

        @Implementation
        @Override
        protected void commit(IntentSender receiver) {
            status_receiver = receiver;
        }
    }

    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void clear() {
        RecordingSession.written.clear();
        RecordingSession.status_receiver = null;
    }

    private File zip(String... names_and_contents) throws Exception {
        File file = tmp.newFile("app.apks");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < names_and_contents.length; i += 2) {
                out.putNextEntry(new ZipEntry(names_and_contents[i]));
                out.write(names_and_contents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /** Opens the installer as the main screen does with the picked file; returns once the session is committed. */
    private FragmentManager install(File zip) throws Exception {
        FragmentManager fm = Robolectric.buildActivity(ActivityWithFragments.class,
                new ActivityWithFragments.IntentBuilder(context).build()).setup().get().getSupportFragmentManager();
        FragmentOfInstallerOfSplitApks.show_as_dialog(fm, Uri.fromFile(zip));
        shadowOf(Looper.getMainLooper()).idle();
        for (long end = System.currentTimeMillis() + 10_000; RecordingSession.status_receiver == null; Thread.sleep(10))
            assertTrue("no commit", System.currentTimeMillis() < end);
        return fm;
    }

    /** The system answers the commit through the status receiver the app gave it. */
    private void answer(int status) throws Exception {
        RecordingSession.status_receiver.sendIntent(context, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean installer_shown(FragmentManager fm) {
        return fm.getFragments().stream().anyMatch(f -> f instanceof FragmentOfInstallerOfSplitApks);
    }

    @Test
    public void apk_entries_go_into_the_committed_session_and_success_closes_the_dialog() throws Exception {
        FragmentManager fm = install(zip(
                "base.apk", "base code",
                "toc.pb", "table of contents",
                "split_config.arm64_v8a.apk", "native code"));

        Map<String, String> entries = new LinkedHashMap<>();
        RecordingSession.written.forEach((name, out) -> entries.put(name, out.toString()));
        assertEquals(Map.of("base.apk", "base code", "split_config.arm64_v8a.apk", "native code"), entries);
        assertTrue(installer_shown(fm));

        answer(PackageInstaller.STATUS_SUCCESS);

        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        assertFalse(installer_shown(fm));
    }

    @Test
    public void zip_without_apk_entries_commits_an_empty_session_and_shows_the_systems_refusal() throws Exception {
        FragmentManager fm = install(zip("README.txt", "not an app"));

        assertEquals(Map.of(), RecordingSession.written);

        answer(PackageInstaller.STATUS_FAILURE_INVALID);

        assertEquals(context.getString(app.R.string.package_installer__err__invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(installer_shown(fm));
    }
}

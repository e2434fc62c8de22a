package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import app.utils.AppSettings;

import d.fad7.ActivityWithFragments;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppServer;

/** The coupon dialog asks the app's server to spend the code; the server refuses it, and the dialog says so. */
@RunWith(RobolectricTestRunner.class)
public class FragmentCouponCodeVerifierTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void start() throws Exception {
        server = AppServer.Companion.load(new File("stubs/data"), FragmentOfVerifyingTest.PORT).start();
    }

    @After
    public void stop() {
        server.close();
    }

    private static boolean verifier_shown(FragmentManager fm) {
        return fm.getFragments().stream().anyMatch(f -> f instanceof FragmentCouponCodeVerifier);
    }

    @Test
    public void a_refused_code_is_shown_as_invalid_and_leaves_the_account_unpaid() throws Exception {
        FragmentManager fm = Robolectric.buildActivity(ActivityWithFragments.class,
                new ActivityWithFragments.IntentBuilder(context).build()).setup().get().getSupportFragmentManager();

        // as the main screen does with the code that the user entered
        FragmentCouponCodeVerifier.show_as_dialog(fm, "ab-cd-ef");
        // the dialog polls its job on the main looper
        SigningFilesFragmentTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(context.getString(app.R.string.msg__invalid_code), ShadowToast.getTextOfLatestToast());
        assertFalse(verifier_shown(fm));
        assertFalse(AppSettings.isProAccount(context));
    }
}

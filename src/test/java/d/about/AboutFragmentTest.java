package d.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.activities.DialogWhenLargeActivity;
import app.fragments.FragmentOfVerifyingTest;

import d.ass.App;

import java.io.File;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AppServer;

/** The About tab lists the other apps that the server sent; a tap opens an app's page. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;
    /** The server's setting, also for the test without a server: the app then asks this machine. */
    private static final int PORT = FragmentOfVerifyingTest.PORT;

    @After
    public void stop() {
        if (server != null) server.close();
    }

    private static TextView name_of(RecyclerView.ViewHolder row) {
        return row.itemView.findViewById(R.id.about__text__app_name);
    }

    /** Opens the About tab and waits a few seconds at most for its list. */
    private Activity open_about_tab_with_its_list() throws InterruptedException {
        Intent intent = DialogWhenLargeActivity.newIntentBuilder(context).setFragment(AboutFragment.class).build();
        Activity activity = Robolectric.buildActivity(DialogWhenLargeActivity.class, intent).setup().get();
        RecyclerView list = list_of(activity);
        for (long end = System.currentTimeMillis() + 5_000; list.getAdapter() == null || list.getChildCount() == 0; Thread.sleep(10)) {
            assertTrue("no apps listed", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static RecyclerView list_of(Activity activity) {
        return activity.findViewById(d.fad7.R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
    }

    @Test
    public void lists_the_synced_apps_and_a_tap_opens_the_apps_page() throws Exception {
        server = AppServer.Companion.load(new File("stubs/data"), PORT).start();
        // the main screen's 30-second sync
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> App.Database.Companion.sync(context, continuation));
        App.Database synced = (App.Database) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> App.Database.Companion.load_from_db(context, continuation));
        assertEquals(2, synced.getApps().size());

        Activity activity = open_about_tab_with_its_list();
        RecyclerView list = list_of(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Example Notes", name_of(list.findViewHolderForAdapterPosition(0)).getText().toString());
        RecyclerView.ViewHolder files = list.findViewHolderForAdapterPosition(1);
        assertEquals("Example Files", name_of(files).getText().toString());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Uri.parse("https://example.org/apps/notes"), shadowOf(activity.getApplication()).getNextStartedActivity().getData());
        // an app without its own address opens its store page
        files.itemView.performClick();
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=example.files"), store.getData());
    }

    @Test
    public void with_the_server_down_lists_the_bundled_apps() throws Exception {
        RecyclerView list = list_of(open_about_tab_with_its_list());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Example Notes", name_of(list.findViewHolderForAdapterPosition(0)).getText().toString());
        assertEquals("Example Files", name_of(list.findViewHolderForAdapterPosition(1)).getText().toString());
    }
}

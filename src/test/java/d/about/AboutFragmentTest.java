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

import d.ass.App;

import java.io.File;
import java.net.ServerSocket;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AppServer;

/** J27: the About tab lists the other apps that the server sent; a tap opens an app's page. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void start() throws Exception {
        Integer port = Integer.getInteger("app.server.port");
        if (port == null) {
            try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
            System.setProperty("app.server.address", "127.0.0.1");
            System.setProperty("app.server.port", port.toString());
        }
        server = AppServer.Companion.load(new File("stubs/data"), port).start();
    }

    @After
    public void stop() {
        server.close();
    }

    private static TextView name_of(RecyclerView.ViewHolder row) {
        return row.itemView.findViewById(R.id.about__text__app_name);
    }

    @Test
    public void lists_the_synced_apps_and_a_tap_opens_the_apps_page() throws Exception {
        // the main screen's 30-second sync
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> App.Database.Companion.sync(context, continuation));

        // The tab's first load waits 3 s for its list, then 30 s for the next round: a first activity
        // (resources loaded) keeps the tab's own start within the first round.
        Robolectric.buildActivity(DialogWhenLargeActivity.class, DialogWhenLargeActivity.newIntentBuilder(context).build()).setup();
        Intent intent = DialogWhenLargeActivity.newIntentBuilder(context).setFragment(AboutFragment.class).build();
        Activity activity = Robolectric.buildActivity(DialogWhenLargeActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(d.fad7.R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
        for (long end = System.currentTimeMillis() + 40_000; list.getAdapter() == null || list.getChildCount() == 0; Thread.sleep(10)) {
            assertTrue("no apps listed", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }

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
}

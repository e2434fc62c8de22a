package d.recent_updates;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import d.fad7.ActivityWithFragments;
import d.recent_updates.AdapterOfRecentUpdates.RecentUpdates;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer's "recent updates" dialog lists each version with its date and its details. */
@RunWith(RobolectricTestRunner.class)
public class FragmentOfRecentUpdatesTest {
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void lists_versions_with_date_and_details() {
        FragmentManager fm = Robolectric.buildActivity(ActivityWithFragments.class,
                new ActivityWithFragments.IntentBuilder(RuntimeEnvironment.getApplication()).build()).setup().get().getSupportFragmentManager();

        // as the main screen's drawer item opens it
        FragmentOfRecentUpdates fragment = new FragmentOfRecentUpdates();
        fragment.getArguments().putSerializable(
                "b942116b-9b0078f1-f967855d-a56c4a57.FragmentOfRecentUpdates.recent_updates",
                new RecentUpdates[] {
                        new RecentUpdates("7.4.0", new GregorianCalendar(2026, Calendar.SEPTEMBER, 15), app.R.array.html__update_details_of_v7_4_0),
                        new RecentUpdates("7.3.14", new GregorianCalendar(2026, Calendar.SEPTEMBER, 3), app.R.array.html__update_details_of_v7_3_14)});
        fragment.setUseToolbarAsActionBar()
                .setTitle(app.R.string.text__recent_updates)
                .setPositiveButton(android.R.string.ok)
                .show(fm);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = fragment.getDialog();
        RecyclerView list = dialog.findViewById(d.fad7.R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("7.3.14", text(row, R.id.recent_updates__text__version_info));
        assertEquals("Sep 3, 2026", text(row, R.id.recent_updates__text__date));
        RecyclerView details = row.findViewById(R.id.recent_updates__recycler_view__details);
        View detail = details.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Details of this version are not available.", text(detail, R.id.recent_updates__text__details));
        // a lone detail has no bullet
        assertEquals(View.GONE, detail.findViewById(R.id.recent_updates__text__bullet).getVisibility());
    }
}

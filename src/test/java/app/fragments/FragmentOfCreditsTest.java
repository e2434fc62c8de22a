package app.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.activities.DialogWhenLargeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Credits tab lists the translators; a tap writes an e-mail to the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class FragmentOfCreditsTest {
    @Test
    public void tapping_a_translator_opens_an_email_to_them() {
        Intent intent = DialogWhenLargeActivity.newIntentBuilder(RuntimeEnvironment.getApplication())
                .setFragment(FragmentOfCredits.class).build();
        Activity activity = Robolectric.buildActivity(DialogWhenLargeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(d.fad7.R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        assertEquals("Translated into Indonesian by Sam Taylor",
                ((TextView) row.itemView.findViewById(app.R.id.text__title)).getText().toString());
        row.itemView.performClick();

        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Uri.parse("mailto:sam.taylor@mail.example"), email.getData());
        assertArrayEquals(new String[] {"sam.taylor@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}

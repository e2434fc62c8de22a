package app.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.R;

@RunWith(RobolectricTestRunner.class)
public class FragmentKeySenderSetupTest {
    @Test
    public void share_button_hands_on_the_bundled_key_sender_jar() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme_Dark);
        FragmentKeySenderSetup setup = new FragmentKeySenderSetup();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, setup).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = setup.getRecyclerView();
        list.measure(0, 0); list.layout(0, 0, 1000, 5000);
        Button button = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            Button b = list.getChildAt(i).findViewById(R.id.button);
            if (b != null) button = b;
        }
        button.performClick();
        Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/key-sender-for-apk-signer-6.x.jar")), in.readAllBytes());
        }
    }
}

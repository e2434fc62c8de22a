package app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The linked resources reach Robolectric, with the ids of the hand-written R files. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void hand_written_id_resolves_to_its_string() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(2131886125, R.string.app_name);
		assertEquals("APK Signer", context.getString(R.string.app_name));
	}
}

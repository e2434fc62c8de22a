package d.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.utils.AppSettings;
import app.utils.Theme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings store that AppSettings writes through, as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class SimpleSettingsProviderTest {
	@Test
	public void settings_read_back_after_a_write_and_default_when_absent() {
		Context context = RuntimeEnvironment.getApplication();

		assertEquals(1, AppSettings.getTheme(context).id);
		AppSettings.setTheme(context, Theme.fromId(3));
		assertEquals(3, AppSettings.getTheme(context).id);

		assertTrue(AppSettings.should_show_fg_services_warning(context));
		AppSettings.store_show_fg_services_warning(context, false);
		assertFalse(AppSettings.should_show_fg_services_warning(context));

		// the encrypted (X) flag: unpaid until a purchase sets it
		assertFalse(AppSettings.isProAccount(context));
	}
}

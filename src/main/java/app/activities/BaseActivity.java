/*
 * Sets up the toolbar and the night mode before the superclass runs onCreate. Pro accounts get the
 * night mode from their stored theme, and all other accounts are forced dark. The toolbar is used
 * as the action bar unless the intent already carries that choice.
 */
package app.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import app.utils.AppSettings;

import d.fad7.ActivityWithFragments;

public class BaseActivity extends ActivityWithFragments {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only supplies the toolbar default when the intent has no value for this extra.
		if (!getIntent().hasExtra("1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.use_toolbar_as_action_bar"))
			assignIntentBuilder().setUseToolbarAsActionBar(true);

		if (AppSettings.isProAccount(this)) {
			// Theme ids outside 0 to 4 leave the delegate's night mode unchanged.
			switch (AppSettings.getTheme(this).id) {
				case 0:
					getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
					break;
				case 1:
					getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
					break;
				case 2:
					getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
					break;
				case 3:
					getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
					break;
				case 4:
					getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
					break;
			}
		} else// Always dark theme
			getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);

		super.onCreate(savedInstanceState);
	}
}

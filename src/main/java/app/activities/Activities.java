/*
 * Holds static helpers that open app screens; its one helper launches a dark dialog-style activity
 * hosting the key store creation fragment.
 */
package app.activities;

import android.content.Context;

import app.R;
import app.fragments.KeyStoreCreatorFragment;

public final class Activities {
	public static void start_new_activity_to_create_key_store(Context ctx) {
		DialogActivity.newIntentBuilder(ctx)
				.setUseToolbarAsActionBar().setHomeAsUp()
				.setFragment(KeyStoreCreatorFragment.class).setTitle(R.string.text__new_keystore)
				.setTheme(R.style.AppTheme_Dark_DialogWhenLarge)
				.start();
	}

	/**
	 * Private constructor keeps this helper class from being instantiated.
	 */
	private Activities() {
	}
}

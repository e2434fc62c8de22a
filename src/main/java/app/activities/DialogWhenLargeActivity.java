package app.activities;

import android.content.Context;

import d.fad7.ActivityWithFragments;

/**
 * Hosts the fragments that its intent builder names: full screen on small screens, a dialog on large ones.
 */
public class DialogWhenLargeActivity extends BaseActivity {
	public static ActivityWithFragments.IntentBuilder newIntentBuilder(Context context) {
		return new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class);
	}
}

package app.activities;

import android.content.Context;

import d.fad7.ActivityWithFragments;

/**
 * Hosts the fragments that its intent builder names, themed as a dialog.
 */
public class DialogActivity extends BaseActivity {
	public static ActivityWithFragments.IntentBuilder newIntentBuilder(Context context) {
		return new ActivityWithFragments.IntentBuilder(context, DialogActivity.class);
	}
}

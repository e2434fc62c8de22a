/*
 * Hosts a layout and, once resumed, forwards to the system activity chooser, passing its own
 * result back to its caller. On the first resume, and only while the forwarded flag is absent, it
 * waits 500 ms and then starts a PICK_ACTIVITY request with code 99, copying the TITLE and INTENT
 * extras when present. Whatever that chooser returns under code 99 becomes this activity's result,
 * and the activity finishes.
 */
package app.picker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

public final class ActivityPicker extends ActivityWithFragments {
    private static final String className = ActivityPicker.class.getName();


    /**
     * Extra stored on this activity's own intent to record that the chooser was already launched.
     */
    private static final String forwardedCallKey = className + ".FORWARDED_CALL";


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code used when the chooser is started below.
        if (requestCode == 99) {
            setResult(resultCode, data);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getOptions().setLayoutId(LayoutResources.fad7_f5f48ccd__activity__picker);
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        boolean forwardedCall = getIntent().getBooleanExtra(forwardedCallKey, false);
        if (!forwardedCall) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the launch if the activity began finishing during the delay.
                    if (isFinishing()) {
                        return;
                    }
                    // Set before launching so the onResume that follows the chooser's return does
                    // not start it again.
                    getIntent().putExtra(forwardedCallKey, true);
                    Intent intent = new Intent("android.intent.action.PICK_ACTIVITY");
                    if (getIntent().hasExtra("android.intent.extra.TITLE")) {
                        CharSequence label = getIntent().getCharSequenceExtra("android.intent.extra.TITLE");
                        intent.putExtra("android.intent.extra.TITLE", label);
                    }
                    if (getIntent().hasExtra("android.intent.extra.INTENT")) {
                        Parcelable filterIntent = (Parcelable) getIntent().getParcelableExtra("android.intent.extra.INTENT");
                        intent.putExtra("android.intent.extra.INTENT", filterIntent);
                    }
                    startActivityForResult(intent, 99);
                }
            }, 500);
        }
    }
}

/*
 * Shows its own layout, then, after a 500 ms delay, starts the system activity chooser
 * (ACTION_PICK_ACTIVITY) with the title and target intent its caller placed in its intent extras.
 * Whatever the chooser returns is passed back unchanged as this activity's result, and the
 * activity then finishes. IntentBuilder writes those extras. A flag extra on the activity's own
 * intent stops the chooser from being launched again when onResume runs after the chooser returns.
 */
package d.fad7;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import unnamed.StringHelpers;

public final class ActivityPicker extends ActivityWithFragments {

    private static final String CLASSNAME = ActivityPicker.class.getName();
    private static final String EXTRA_FORWARDED_CALL = StringHelpers.concatStrings(ActivityPicker.class.getName(), ".FORWARDED_CALL");
    /**
     * Ties the chooser's reply in onActivityResult back to the call forwarded from onResume.
     */
    private static final int REQ_FORWARD_CALL = 99;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Relays the chooser's result code and data to this activity's own caller, then
            // closes, so the activity is only a pass-through.
            case REQ_FORWARD_CALL:
                setResult(resultCode, data);
                finish();
                break;
            default: {
                // NOP
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        assignIntentBuilder().setLayoutId(R.layout.fad7_f5f48ccd__activity__picker);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the chooser fires onResume again; once the flag is set, this exits before
        // a second launch is scheduled.
        if (getIntent().getBooleanExtra(EXTRA_FORWARDED_CALL, false)) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed launch is skipped if the activity began finishing during the 500 ms
                // wait.
                if (isFinishing()) {
                    return;
                }
                // The flag is set before the chooser starts, so the onResume that follows its
                // return exits early.
                getIntent().putExtra(EXTRA_FORWARDED_CALL, true);
                Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
                // Each extra is copied only when its key exists; a null title from newPicker still
                // counts as present, because the key is stored with a null value.
                if (getIntent().hasExtra(Intent.EXTRA_TITLE)) {
                    intent.putExtra(
                            Intent.EXTRA_TITLE,
                            getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE)
                    );
                }
                if (getIntent().hasExtra(Intent.EXTRA_INTENT)) {
                    intent.putExtra(
                            Intent.EXTRA_INTENT,
                            (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_INTENT)
                    );
                }
                startActivityForResult(intent, REQ_FORWARD_CALL);
            }
        }, 500);
    }

    public final static class IntentBuilder extends ActivityWithFragments.IntentBuilder {
        private IntentBuilder(Context context) {
            super(context, ActivityPicker.class);
        }

        /**
         * Missing arguments become null, and setPickerTitle and setPickerIntent store them as null
         * extras.
         */
        public static IntentBuilder newPicker(Context context) {
            return newPicker(context, null);
        }

        public static IntentBuilder newPicker(Context context, CharSequence title) {
            return newPicker(context, title, null);
        }

        public static IntentBuilder newPicker(Context context, CharSequence title, Intent intent) {

            return new IntentBuilder(context)
                    .setPickerTitle(title)
                    .setPickerIntent(intent);
        }

        /**
         * The generic return lets subclass builders keep chaining; the cast is unchecked, so a
         * mismatched T fails with ClassCastException at the call site.
         */
        public <T extends IntentBuilder> T setPickerIntent(Intent intent) {
            getIntent().putExtra(Intent.EXTRA_INTENT, intent);
            return (T) this;
        }

        public <T extends IntentBuilder> T setPickerTitle(CharSequence title) {
            getIntent().putExtra(Intent.EXTRA_TITLE, title);
            return (T) this;
        }

    }
}

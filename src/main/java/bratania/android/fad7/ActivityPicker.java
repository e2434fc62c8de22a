package bratania.android.fad7;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An activity for picking another activity. The result will be
 * forwarded to whoever launched this.
 */
public final class ActivityPicker extends ActivityWithFragments {

    private static final String className = ActivityPicker.class.getName();
    private static final String forwardedCallExtra =
            className + ".FORWARDED_CALL";

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode,
                               resultCode,
                               data);
        switch (requestCode) {
            // Request code 99 is the one passed to startActivityForResult in onResume. The
            // picker's result is handed back unchanged to whoever launched this activity, and then
            // this activity closes.
            case 99:
                setResult(resultCode,
                          data);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        // This is set ahead of super.onCreate, so the layout ID is already in the options when the
        // base class runs its onCreate.
        getOptions().setLayoutId(R.layout.fad7_f5f48ccd__activity__picker);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs again when the picker returns or the activity comes back to the front. The
        // flag stored in this activity's own intent makes sure the system picker is launched only
        // on the first pass.
        if (!getIntent().getBooleanExtra(forwardedCallExtra,
                                         false)) {
            // Starts the system picker once, after a short delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If finish() was called during the 500 ms delay, nothing is launched.
                    if (isFinishing())
                        return;

                    // The flag is set before launching, so every later onResume skips this block.
                    getIntent().putExtra(forwardedCallExtra,
                                         true);
                    Intent intent =
                            new Intent(
                                    "android.intent.action.PICK_ACTIVITY");
                    // Only the title and the target intent are copied to the system picker. Any
                    // other extras stay behind.
                    if (getIntent().hasExtra("android.intent.extra.TITLE"))
                        intent.putExtra("android.intent.extra.TITLE",
                                        getIntent().getCharSequenceExtra(
                                                "android.intent.extra.TITLE"));
                    if (getIntent().hasExtra("android.intent.extra.INTENT"))
                        intent.putExtra("android.intent.extra.INTENT",
                                        (Parcelable) getIntent().getParcelableExtra(
                                                "android.intent.extra.INTENT"));
                    startActivityForResult(intent,
                                           99);
                }
            }, 500);
        }
    }

    /**
     * Builds an intent that starts ActivityPicker. The title and target intent are stored as
     * EXTRA_TITLE and EXTRA_INTENT, which onResume copies to the system picker.
     */
    public static final class Builder extends IntentBuilder {

        /**
         * The intent builder.
         *
         * @param context a {@link android.content.Context} object.
         * @see #create(Context, CharSequence, Intent)
         */
        private Builder(@NonNull final Context context) {
            super(context,
                  ActivityPicker.class);
        }

        /**
         * Factory method.
         *
         * @param context       a {@link android.content.Context} object.
         * @param title         the title. See {@link #withTitle(CharSequence)}.
         * @param intentForPick the intent. See {@link #withIntent(Intent)}.
         * @return the intent builder.
         */
        public static Builder create(@NonNull Context context,
                                     @Nullable CharSequence title,
                                     @NonNull Intent intentForPick) {
            return new Builder(context).withTitle(title)
                                       .withIntent(intentForPick);
        }

        /**
         * The intent to pick an activity for.
         * <p/>
         * <p>A call to this method is equivalent to:
         * <blockquote><pre>
         * i.putExtra({@link Intent#EXTRA_INTENT},
         *            intent)
         * </pre></blockquote>
         * </p>
         *
         * @param intent the intent. See {@link Intent#EXTRA_INTENT}.
         * @return this intent builder.
         */
        public <T extends Builder> T withIntent(@NonNull Intent intent) {
            getIntent().putExtra("android.intent.extra.INTENT",
                                 intent);
            // This is an unchecked cast. Because Builder is final, T can only be Builder itself.
            return (T) this;
        }

        /**
         * The custom title.
         * <p/>
         * <p>A call to this method is equivalent to:
         * <blockquote><pre>
         * i.putExtra({@link Intent#EXTRA_TITLE},
         *            title)
         * </pre></blockquote>
         * </p>
         *
         * @param title the title. See {@link Intent#EXTRA_TITLE}.
         * @return this intent builder.
         */
        public <T extends Builder> T withTitle(@Nullable CharSequence title) {
            getIntent().putExtra("android.intent.extra.TITLE",
                                 title);
            return (T) this;
        }
    }
}

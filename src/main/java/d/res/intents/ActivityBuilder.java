package d.res.intents;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

/**
 * Builds an intent for an activity. The extras below are read by the started activity (see
 * {@code d.fad7.ActivityWithFragments#onCreate}).
 */
public class ActivityBuilder extends IntentBuilder {
    private static final String ID = "5d25fcbf-f676241a-ec1d415a-87343c27.ActivityBuilder";

    /** Theme resource to set before the activity is created. */
    public static final String EXTRA_THEME = ID + ".THEME";
    /** {@code ArrayList<Integer>} of style resources applied to the theme, in order. */
    public static final String EXTRA_STYLES = ID + ".STYLES";
    /** {@code ArrayList<Integer>} of theme attributes whose styles are applied to the theme, in order. */
    public static final String EXTRA_ATTR_STYLES = ID + ".ATTR_STYLES";
    /** The title: a string resource ({@code Integer}) or a {@code CharSequence}. */
    public static final String EXTRA_TITLE = ID + ".TITLE";

    public ActivityBuilder(final Context context, final Class<? extends Activity> activity) {
        this(context, new Intent(context, activity));
    }

    public ActivityBuilder(final Context context, final Intent intent) {
        super(context, intent);
    }

    public <T extends ActivityBuilder> T setTheme(@StyleRes final int theme) {
        getIntent().putExtra(EXTRA_THEME, theme);
        return (T) this;
    }

    public <T extends ActivityBuilder> T setTitle(@StringRes final int title) {
        getIntent().putExtra(EXTRA_TITLE, title);
        return (T) this;
    }

    public <T extends ActivityBuilder> T setTitle(final CharSequence title) {
        getIntent().putExtra(EXTRA_TITLE, title);
        return (T) this;
    }

    /**
     * Makes the activity the root of a new task, closing the task it replaces.
     */
    public <T extends ActivityBuilder> T makeRestartTask() {
        getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return (T) this;
    }

    @Override
    public PendingIntent buildPendingIntent(final int requestCode, final int flags) {
        return buildPendingIntent(requestCode, flags, null);
    }

    public PendingIntent buildPendingIntent(final int requestCode, final int flags, final Bundle options) {
        return buildActivityPendingIntent(requestCode, flags, options);
    }

    /**
     * Starts the activity; from a context that is not an activity it starts in a new task.
     */
    @Override
    public ComponentName start() {
        final Intent intent = build();
        if (!(getContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getContext().startActivity(intent);
        return intent.getComponent();
    }
}

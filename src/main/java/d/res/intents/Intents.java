package d.res.intents;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import d.res.D;

import java.util.Arrays;
import java.util.Set;

/**
 * Collection of intent utility functions.
 */
public final class Intents {
    /*
     * Fields
     */
    /** Uri scheme to indicate a composed mailto URI. */
    public static final String SCHEME_MAILTO = "mailto";
    /** Uri scheme to indicate a composed package URI. */
    public static final String SCHEME_PACKAGE = "package";
    /** Uri scheme to indicate a composed tel URI. */
    public static final String SCHEME_TEL = "tel";

    /*
     * Constructor
     */
    /**
     * No instances.
     */
    private Intents() {
    }

    /*
     * Methods
     */
    /**
     * Build the intent's data URI based the {@code context}'s package name and
     * the intent's extras, then returns the modified intent.
     *
     * @param context
     *         The context
     * @param intent
     *         The intent to build its data URI
     * @param scheme
     *         Optional URI scheme
     *
     * @return The modified {@code intent}
     */
    public static Intent buildUri(
            final Context context,
            final Intent intent,
            final String scheme
    ) {
        Uri data = intent.getData();
        if (data == null) {
            final Uri.Builder builder
                    = new Uri.Builder().authority(context.getPackageName());
            if (!TextUtils.isEmpty(scheme)) {
                builder.scheme(scheme);
            }
            final ComponentName componentName = intent.getComponent();
            if (componentName != null) {
                final String className = componentName.getClassName();
                if (!TextUtils.isEmpty(className)) {
                    builder.appendPath(className);
                }
            }
            final Set<String> categories = intent.getCategories();
            if (categories != null) {
                final String[] sorted = categories
                        .toArray(new String[categories.size()]);
                Arrays.sort(sorted);
                for (final String category : sorted) {
                    if (!TextUtils.isEmpty(category)) {
                        builder.appendPath(category);
                    }
                }
            }
            final String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                builder.appendPath(action);
            }
            data = builder.build();
        }
        final BaseBundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            final String[] sorted = extras.keySet()
                    .toArray(new String[extras.size()]);
            Arrays.sort(sorted);
            final Uri.Builder builder = data.buildUpon();
            for (final String key : sorted) {
                final String value = String.valueOf(extras.get(key));
                builder.appendQueryParameter(key, value);
            }
            data = builder.build();
        }
        intent.setData(data);
        return intent;
    }

    /**
     * Clone the given message instance.
     *
     * @param intent
     *         The intent
     * @param name
     *         The message extra name
     *
     * @return The cloned message or null if no such extra can be found
     */
    public static Message cloneMessage(final Intent intent, final String name) {
        final Message message = intent.getParcelableExtra(name);
        return message != null ? Message.obtain(message) : null;
    }

    /**
     * Returns {@code intent} as is; the calling activity's package is only
     * compared with the activity's own package, and failures are logged.
     *
     * @see Activity#getCallingActivity()
     */
    public static Intent fk_internal_redirected_intents(
            final Activity activity,
            final Intent intent
    ) {
        if (activity != null && intent != null) {
            try {
                final ComponentName componentName = activity.getCallingActivity();
                if (componentName != null) {
                    final String activityPackageName = activity.getPackageName();
                    final String callingPackageName = componentName.getPackageName();
                    TextUtils.equals(activityPackageName, callingPackageName);
                }
            } catch (final Throwable throwable) {
                Log.e(D.TAG, throwable.getMessage(), throwable);
            }
        }
        return intent;
    }

    /**
     * Take every persistable permissions from the given intent.
     */
    public static void takeAllPersistableUriPermissions(
            final Context context,
            final Intent intent
    ) {
        takeAllPersistableUriPermissions(context.getContentResolver(), intent);
    }

    /**
     * Take every persistable permissions from the given intent.
     */
    public static void takeAllPersistableUriPermissions(
            final ContentResolver contentResolver,
            final Intent intent
    ) {
        takePersistableUriPermission(contentResolver, intent,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    /**
     * Take given permissions from the given intent's data uri.
     */
    public static void takePersistableUriPermission(
            final Context context,
            final Intent intent,
            final int flags
    ) {
        takePersistableUriPermission(context.getContentResolver(), intent, flags);
    }

    /**
     * Take given permissions from the given intent's data uri.
     */
    public static void takePersistableUriPermission(
            final ContentResolver contentResolver,
            final Intent intent,
            final int flags
    ) {
        final Uri data = intent.getData();
        final int intentFlags = intent.getFlags();
        final int filteredFlags = intentFlags & flags
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        contentResolver.takePersistableUriPermission(data, filteredFlags);
    }
}

package d.sp.services;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import d.res.intents.ServiceBuilder;
import d.sp.SimpleContract;
import d.sp.Sp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import unnamed.ExceptionHelpers;
import unnamed.StringHelpers;

/**
 * Service that applies content provider batches or bulk inserts from intents, one intent per
 * onHandleIntent call. It then notifies content observers and reports back through an optional
 * ResultReceiver and/or PendingIntent.
 */
public class CPOExecutor extends BaseIntentService
{
    /**
     * The name of this class, used as the service name and in debug logs.
     */
    private static final java.lang.String CLASSNAME = CPOExecutor.class.getName();
    /**
     * No error.
     */
    public static final int RESULT_OK = 0;

    /**
     * Is error.
     */
    public static final int RESULT_ERROR = 1;

    /**
     * An {@link Intent#getAction() action} to {@link #executeOperations execute a (batched) array
     * of {@link ContentProviderOperation ContentProviderOperations}
     * ({@link #EXTRA_OPERATIONS extra}) against an {@link SimpleContract authority}
     * ({@link #EXTRA_AUTHORITY extra}).
     */
    public static final java.lang.String ACTION_EXECUTE_OPERATIONS = StringHelpers.concatStrings(CLASSNAME, ".EXECUTE_OPERATIONS");

    /**
     * An {@link Intent#getAction() action} to {@link #bulkInsert bulk insert multiple {@link
     * ContentValues}} ({@link #EXTRA_CONTENT_VALUES extra}) into a collection
     * Uri ({@link #EXTRA_URI extra}).
     */
    public static final java.lang.String ACTION_BULK_INSERT = StringHelpers.concatStrings(CLASSNAME, ".BULK_INSERT");

    /**
     * Extra used to carry a task key back to the caller. Required for all actions.
     */
    public static final java.lang.String EXTRA_TASK_ID = StringHelpers.concatStrings(CLASSNAME, ".TASK_ID");

    /**
     * Extra used to execute a CPO operation.
     * <p/>
     * Type: {@link String}; Required with {@link #ACTION_EXECUTE_OPERATIONS}
     */
    public static final java.lang.String EXTRA_AUTHORITY = StringHelpers.concatStrings(CLASSNAME, ".AUTHORITY");

    /**
     * Extra used to execute against a {@linkplain ContentProvider content provider}.
     * <p/>
     * Type: {@link ArrayList <ContentProviderOperation>}; Required with {@link #ACTION_EXECUTE_OPERATIONS}
     *
     * @see ContentResolver#applyBatch(String, ArrayList)
     */
    public static final java.lang.String EXTRA_OPERATIONS = StringHelpers.concatStrings(CLASSNAME, ".OPERATIONS");

    /**
     * Extra used to bulk insert rows.
     * <p/>
     * Type: {@link Uri}; Required with {@link #ACTION_BULK_INSERT}
     *
     * @see ContentResolver#bulkInsert(Uri, ContentValues[])
     */
    public static final java.lang.String EXTRA_URI = StringHelpers.concatStrings(CLASSNAME, ".URI");

    /**
     * Extra used to supply values to bulk insert <i>to</i> a URI.
     * <p/>
     * Type: {@link ArrayList<ContentValues>}; Required with {@link #ACTION_BULK_INSERT}
     *
     * @see #EXTRA_URI
     */
    public static final java.lang.String EXTRA_CONTENT_VALUES = StringHelpers.concatStrings(CLASSNAME, ".CONTENT_VALUES");

    /**
     * Extra used to marshal results back to a listener.
     * <p/>
     * Type: {@link ResultReceiver}; Optional with all actions
     *
     * @see ResultReceiver
     * @see IntentBuilder#setResultReceiver(ResultReceiver)
     */
    public static final java.lang.String EXTRA_RESULT_RECEIVER = StringHelpers.concatStrings(CLASSNAME, ".RESULT_RECEIVER");

    /**
     * Extra used to marshal results back to a listener.
     * <p/>
     * Type: {@link PendingIntent}; Optional with all actions
     *
     * @see PendingIntent
     * @see IntentBuilder#setPendingIntentResult(PendingIntent)
     */
    public static final java.lang.String EXTRA_PENDING_INTENT_RESULT = StringHelpers.concatStrings(CLASSNAME, ".PENDING_INTENT_RESULT");

    /**
     * Extra holding the Uris whose content observers are notified after a successful action.
     * <p/>
     * Type: {@link ArrayList<Uri>}
     *
     * @see ContentResolver#notifyChange(Uri, ContentObserver, boolean)
     */
    public static final java.lang.String EXTRA_NOTIFICATION_URIS = StringHelpers.concatStrings(CLASSNAME, ".NOTIFICATION_URIS");

    /**
     * Extra used to deliver results from performing a batch of operations back to the caller.
     * <p/>
     * Type: {@link ContentProviderResult[]}; Available with all actions
     *
     * @see ContentProviderResult
     */
    public static final java.lang.String EXTRA_CONTENT_PROVIDER_RESULTS = StringHelpers.concatStrings(CLASSNAME, ".CONTENT_PROVIDER_RESULTS");

    /**
     * Extra used to deliver the count of bulk inserted values back to the caller.
     * <p/>
     * Type: {@link Integer}; Available with {@link #ACTION_BULK_INSERT}
     *
     */
    public static final java.lang.String EXTRA_BULK_INSERT_COUNT = StringHelpers.concatStrings(CLASSNAME, ".BULK_INSERT_COUNT");

    /**
     * Extra used to deliver any {@link Throwable} results from performing a transaction back to
     * the caller.
     * <p/>
     * Type: {@link Throwable}; Available with all actions
     *
     */
    public static final java.lang.String EXTRA_THROWABLE = StringHelpers.concatStrings(CLASSNAME, ".THROWABLE");

    /**
     * Boolean query parameter of a notification Uri, telling whether the change is synced to the
     * network.
     */
    public static final java.lang.String PARAM_SYNC_TO_NETWORK = "4210a3a5-141f0147-11609534-6f7cc523.SYNC_TO_NETWORK";

    /**
     * Creates the service named after this class.
     */
    public CPOExecutor()
    {
        // Android instantiates services through this public no-argument constructor. The class
        // name becomes the service name.
        this(CLASSNAME);
    }

    public CPOExecutor(final java.lang.String name)
    {
        super(name);
    }

    /**
     * Use the {@link ContentResolver} expose by {@link #getContentResolver()} to {@linkplain
     * ContentResolver#bulkInsert(Uri, ContentValues[]) bulk insert} values into a collection URI
     * held by {@link #EXTRA_URI}. When all values are inserted, {@linkplain #notifyChangesToUris(Intent)
     * changes are notified} for any {@link #EXTRA_NOTIFICATION_URIS added notification Uris}.
     * Finally, results {@link ResultReceiver#send(int, android.os.Bundle) are sent} to a {@link ResultReceiver}
     * and a {@link PendingIntent#send(Context, int, Intent) sent} to a PendingIntent if exists.
     */
    public void bulkInsert(final Intent aIntent)
    {
        boolean success = false;
        int count = 0;
        Throwable throwable = null;

        // The task id is only echoed back so a caller can match results to the request it made.
        final java.lang.String taskId = aIntent.getStringExtra(EXTRA_TASK_ID);
        final Uri uri = aIntent.getParcelableExtra(EXTRA_URI);
        final ArrayList<ContentValues> values = aIntent.getParcelableArrayListExtra(EXTRA_CONTENT_VALUES);


        try
        {
            // A missing Uri or values extra fails inside the try. The Throwable is then reported
            // to the caller with RESULT_ERROR rather than crashing the worker.
            count = getContentResolver().bulkInsert(uri, values.toArray(new ContentValues[values.size()]));
            // Success needs every value inserted. For 5 values where the provider returns 3,
            // success is false, so there is no change notification and no post intents, yet the
            // result code is still RESULT_OK because it depends only on a thrown exception.
            // Callers must compare EXTRA_BULK_INSERT_COUNT to detect a short insert. An empty list
            // gives 0 == 0, which counts as success.
            success = (count == values.size());


            if (success)
            {
                notifyChangesToUris(aIntent);
            }
        }
        catch (Throwable t)
        {
            throwable = t;
            Log.e("D::SP::0.3.0+d", t.getMessage(), t);
        }


        // Results are read and sent after the try, so listeners hear about failures too. When both
        // a ResultReceiver and a PendingIntent are set, both are notified with the same data.
        final ResultReceiver rr = aIntent.getParcelableExtra(EXTRA_RESULT_RECEIVER);

        if (rr != null)
        {
            final Bundle b = new Bundle();
            b.putString(EXTRA_TASK_ID, taskId);
            b.putInt(EXTRA_BULK_INSERT_COUNT, count);
            // The Throwable is null when the insert did not throw.
            b.putSerializable(EXTRA_THROWABLE, throwable);

            final int resultCode = throwable == null ? RESULT_OK : RESULT_ERROR;
            rr.send(resultCode, b);
        }

        final PendingIntent pi = aIntent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);

        if (pi != null)
        {
            final Intent intent = new Intent()
                    .putExtra(EXTRA_TASK_ID, taskId)
                    .putExtra(EXTRA_BULK_INSERT_COUNT, count)
                    .putExtra(EXTRA_THROWABLE, throwable);
            final int resultCode = throwable == null ? RESULT_OK : RESULT_ERROR;
            try {
                // A cancelled PendingIntent throws on send. It is caught so the post pending
                // intents below still run.
                pi.send(this, resultCode, intent);
            } catch (Throwable t) {
                Log.e("D::SP::0.3.0+d", t.getMessage(), t);
            }
        }

        // Post pending intents run only on full success, and only after both result channels were
        // notified.
        if (success) {
            d.res.intents.IntentBuilder.sendPostPendingIntents(aIntent);
        }
    }

    /**
     * Use the {@link ContentResolver} expose by {@link #getContentResolver()} to {@linkplain
     * ContentResolver#applyBatch(String, ArrayList) batch execute} an array of {@linkplain
     * ContentProviderOperation operation} held by {@link #EXTRA_OPERATIONS}. When every operation
     * had an effect, {@linkplain #notifyChangesToUris(Intent) changes are notified} for any
     * {@link #EXTRA_NOTIFICATION_URIS added notification Uris}. Finally, results {@link
     * ResultReceiver#send(int, android.os.Bundle) are sent} to a {@link ResultReceiver} and a {@link
     * PendingIntent#send(Context, int, Intent) sent} to a PendingIntent if exists.
     */
    public void executeOperations(final Intent aIntent)
    {
        boolean success = false;
        ContentProviderResult[] results = null;
        Throwable throwable = null;

        // The task id is only echoed back so a caller can match results to the request it made.
        final java.lang.String taskId = aIntent.getStringExtra(EXTRA_TASK_ID);
        final java.lang.String authority = aIntent.getStringExtra(EXTRA_AUTHORITY);
        final ArrayList<ContentProviderOperation> operations = aIntent.getParcelableArrayListExtra(EXTRA_OPERATIONS);

        try
        {
            results = getContentResolver().applyBatch(authority, operations);
            success = true;

            // a result with neither a count nor a uri means the operation had no effect
            for (final ContentProviderResult r : results) {
                if ((r.count == null || r.count == 0) && r.uri == null) {
                    success = false;
                    break;
                }
            }

            if (success) {
                notifyChangesToUris(aIntent);
            }
        }
        catch (Throwable t)
        {
            throwable = t;
            Log.e("D::SP::0.3.0+d", t.getMessage(), t);
        }

        final ResultReceiver rr = aIntent.getParcelableExtra(EXTRA_RESULT_RECEIVER);

        if (rr != null)
        {
            final Bundle b = new Bundle();
            b.putString(EXTRA_TASK_ID, taskId);
            // On failure the results are null, so the listener receives a null array alongside the
            // Throwable.
            b.putParcelableArray(EXTRA_CONTENT_PROVIDER_RESULTS, results);
            b.putSerializable(EXTRA_THROWABLE, throwable);

            final int resultCode = throwable == null ? RESULT_OK : RESULT_ERROR;
            rr.send(resultCode, b);
        }

        final PendingIntent pi = aIntent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);

        if (pi != null)
        {
            final Intent intent = new Intent()
                    .putExtra(EXTRA_TASK_ID, taskId)
                    .putExtra(EXTRA_CONTENT_PROVIDER_RESULTS, results)
                    .putExtra(EXTRA_THROWABLE, throwable);
            final int resultCode = throwable == null ? RESULT_OK : RESULT_ERROR;
            try {
                pi.send(this, resultCode, intent);
            } catch (Throwable t) {
                Log.e("D::SP::0.3.0+d", t.getMessage(), t);
            }
        }

        if (success) {
            d.res.intents.IntentBuilder.sendPostPendingIntents(aIntent);
        }
    }


    public void notifyChangesToUris(final Intent aIntent)
    {
        // Without a notification Uri list nothing is notified. Duplicate Uris are notified once
        // per occurrence.
        final ArrayList<Uri> uris = aIntent.getParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS);

        if (uris != null)
        {
            for (final Uri uri : uris)
            {
                // Each Uri decides for itself whether the change syncs to the network, through its
                // query parameter, defaulting to false. The null observer means no observer is
                // excluded from the notification.
                final boolean syncToNetwork = SimpleContract.getBooleanQueryParameter(uri, PARAM_SYNC_TO_NETWORK, false);
                getContentResolver().notifyChange(uri, null, syncToNetwork);
            }
        }
    }

    @Override // IntentService
    public void onHandleIntent(final Intent aIntent)
    {
        if (Sp.DEBUG) Log.d("D::SP::0.3.0+d", (CLASSNAME + "#onHandleIntent() >> " + aIntent));

        // The intent can be null, and then it is ignored. An action other than the two above is
        // also ignored without a reply.
        if (aIntent != null)
        {
            if (ACTION_EXECUTE_OPERATIONS.equals(aIntent.getAction()))
            {
                executeOperations(aIntent);
            }
            else if (ACTION_BULK_INSERT.equals(aIntent.getAction()))
            {
                bulkInsert(aIntent);
            }
        }
    }

    /**
     * A {@link ServiceBuilder} to create and construct an {@link CPOExecutor} {@link Intent}.
     */
    public static class IntentBuilder extends ServiceBuilder
    {
        /**
         * Map from {@link Intent#getAction()} to required extras for that action. This
         * is used to for validations during the {@link #build()} process.
         */
        private static final Map<java.lang.String, java.lang.String[]> MAP__ACTIONS__REQUIRED_EXTRAS;

        /**
         * Required extras per action, checked by build(). The map is wrapped unmodifiable because
         * it is shared by all builders.
         */
        static
        {
            final Map<java.lang.String, java.lang.String[]> actionMap = new HashMap<java.lang.String, java.lang.String[]>();

            java.lang.String action = null;
            action = ACTION_EXECUTE_OPERATIONS;
            actionMap.put(action, new java.lang.String[] { EXTRA_TASK_ID, EXTRA_AUTHORITY, EXTRA_OPERATIONS });
            action = ACTION_BULK_INSERT;
            actionMap.put(action, new java.lang.String[] { EXTRA_TASK_ID, EXTRA_URI, EXTRA_CONTENT_VALUES });

            MAP__ACTIONS__REQUIRED_EXTRAS =  Collections.unmodifiableMap(actionMap);
        }

        private IntentBuilder(final Context aContext)
        {
            super(aContext, CPOExecutor.class);
            setAutoBuildUriForPendingIntent(true);
        }

        public static IntentBuilder newBatchOperations(final Context aContext, final java.lang.String aTaskId, final java.lang.String aAuthority)
        {
            // The factory sets only the task id, target and action. Operations must still be
            // added, or build() rejects the intent.
            return (IntentBuilder) new IntentBuilder(aContext)
                    .setTaskId(aTaskId)
                    .setAuthority(aAuthority)
                    .setAction(ACTION_EXECUTE_OPERATIONS);
        }

        public static IntentBuilder newBulkInsert(final Context aContext, final java.lang.String aTaskId, final Uri aCollectionUri)
        {
            // The factory sets only the task id, collection Uri and action. Values must still be
            // added, or build() rejects the intent.
            return (IntentBuilder) new IntentBuilder(aContext)
                    .setTaskId(aTaskId)
                    .setUri(aCollectionUri)
                    .setAction(ACTION_BULK_INSERT);
        }

        /**
         * Adds the provided URIs to the saved list of notification URIs, creating the list if
         * it does not exist yet.
         */
        public <T extends IntentBuilder> T addNotificationUris(final Uri... aUris)
        {
            final Intent intent = getIntent();
            final java.lang.String extra = EXTRA_NOTIFICATION_URIS;

            // The existing list is extended and written back, so repeated calls accumulate Uris;
            // duplicates are kept.
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(extra);

            if (uris == null)
            {
                uris = new ArrayList<Uri>();
            }

            // Unlike addOperations and addValues there is no null guard, so a null array throws
            // NullPointerException.
            Collections.addAll(uris, aUris);
            getIntent().putParcelableArrayListExtra(extra, uris);
            return (T) this;
        }

        /**
         * Adds the provided {@linkplain ContentProviderOperation operations} to the saved list of
         * operations maintained at {@link #EXTRA_OPERATIONS}. If {@link ArrayList} does not yet
         * exists, one is created for you.
         *
         * @param aOperations any number of {@link #EXTRA_AUTHORITY authority} specific
         *                    {@linkplain ContentProviderOperation operations}.
         *
         * @return this builder.
         */
        public <T extends IntentBuilder> T addOperations(final ContentProviderOperation... aOperations)
        {
            // A null or empty argument leaves the extra untouched. So setOperations() with no
            // arguments leaves no EXTRA_OPERATIONS at all, and build() then rejects the intent.
            if (aOperations == null || aOperations.length == 0)
            {
                return (T) this;
            }

            // The varargs are wrapped so the collection overload holds the single append rule.
            final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            Collections.addAll(operations, aOperations);
            return addOperations(operations);
        }

        /**
         * Adds the provided {@linkplain ArrayList<ContentProviderOperation> operations} to the
         * saved list of operations maintained at {@link #EXTRA_OPERATIONS}. If {@link ArrayList}
         * does not yet exists, one is created for you.
         *
         * @return this builder.
         */
        public <T extends IntentBuilder> T addOperations(final Collection<ContentProviderOperation> aOperations)
        {
            if (aOperations == null || aOperations.isEmpty())
            {
                return (T) this;
            }

            final Intent intent = getIntent();

            final java.lang.String extra = EXTRA_OPERATIONS;
            ArrayList<ContentProviderOperation> operations = intent.getParcelableArrayListExtra(extra);

            if (operations == null)
            {
                operations = new ArrayList<ContentProviderOperation>();
            }

            // New operations are appended after existing ones. Earlier operations keep their
            // indices, which back-references in a batch depend on, and applyBatch runs them in
            // list order.
            operations.addAll(aOperations);
            getIntent().putParcelableArrayListExtra(extra, operations);
            return (T) this;
        }

        /**
         * Adds the provided {@linkplain ContentValues values} to the saved list of values
         * maintained at {@link #EXTRA_CONTENT_VALUES}. If {@link ArrayList} does not yet exists,
         * one is created for you.
         *
         * @param aValues any number of {@link ContentValues values} for operations.
         *
         * @return this builder.
         */
        public <T extends IntentBuilder> T addValues(final ContentValues... aValues)
        {
            // A null or empty argument leaves the extra untouched. So setValues() with no
            // arguments leaves no EXTRA_CONTENT_VALUES, and build() then rejects the intent.
            if (aValues == null || aValues.length == 0)
            {
                return (T) this;
            }

            // The varargs are wrapped so the collection overload holds the single append rule.
            final ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
            Collections.addAll(contentValues, aValues);
            return addValues(contentValues);
        }

        /**
         * Adds the provided {@linkplain ContentValues values} to the saved list of values
         * maintained at {@link #EXTRA_CONTENT_VALUES}. If {@link ArrayList} does not yet exists,
         * one is created for you.
         *
         * @return this builder.
         */
        public <T extends IntentBuilder> T addValues(final Collection<ContentValues> aValues)
        {
            if (aValues == null || aValues.isEmpty())
            {
                return (T) this;
            }

            final Intent intent = getIntent();

            final java.lang.String extra = EXTRA_CONTENT_VALUES;
            ArrayList<ContentValues> values = intent.getParcelableArrayListExtra(extra);

            if (values == null)
            {
                values = new ArrayList<ContentValues>();
            }

            values.addAll(aValues);
            getIntent().putParcelableArrayListExtra(extra , values);
            return (T) this;
        }



        @Override
        public Intent build() throws IllegalArgumentException
        {
            // A null or unrecognised action finds no entry here and is rejected as a missing
            // action.
            final java.lang.String[] extras = IntentBuilder.MAP__ACTIONS__REQUIRED_EXTRAS.get(getIntent().getAction());

            if (extras == null)
            {
                ExceptionHelpers.throwIllegalArgument("Missing action");
                return null;
            }
            else
            {
                for (String extra : extras)
                {
                    // Only the key's presence is checked. A required extra set to null, as with
                    // setTaskId(null), passes here and reaches the service as null.
                    if (!getIntent().hasExtra(extra))
                    {
                        ExceptionHelpers.throwIllegalArgument(StringHelpers.concat("Missing required extra: ", extra));
                        return null;
                    }
                }
            }

            return super.build();
        }

        /**
         * @see #EXTRA_AUTHORITY
         */
        public <T extends IntentBuilder> T setAuthority(final java.lang.String aSimpleContractAuthority)
        {
            getIntent().putExtra(EXTRA_AUTHORITY, aSimpleContractAuthority);
            return (T) this;
        }

        /**
         * Replaces the saved list of {@link #EXTRA_OPERATIONS operations} with the provided ones.
         *
         * @param aOperations any number of {@link #EXTRA_AUTHORITY authority} specific
         *                    {@linkplain ContentProviderOperation operations}.
         *
         * @return this builder.
         *
         * @see #EXTRA_OPERATIONS
         */
        public <T extends IntentBuilder> T setOperations(final ContentProviderOperation... aOperations)
        {
            // Removing first makes this a replace rather than an append.
            getIntent().removeExtra(EXTRA_OPERATIONS);
            return addOperations(aOperations);
        }

        /**
         * After an action has completed, a {@link
         * PendingIntent#getTarget() target} can be notified.
         */
        public <T extends IntentBuilder> T setPendingIntentResult(final PendingIntent aResultReceiver)
        {
            getIntent().putExtra(EXTRA_PENDING_INTENT_RESULT, aResultReceiver);
            return (T) this;
        }

        /**
         * After an action has completed, a {@link
         * ResultReceiver#onReceiveResult(int, android.os.Bundle) listener} can be notified.
         *
         * @see ResultReceiver
         */
        public <T extends IntentBuilder> T setResultReceiver(final ResultReceiver aResultReceiver)
        {
            getIntent().putExtra(EXTRA_RESULT_RECEIVER, aResultReceiver);
            return (T) this;
        }

        /**
         * @see #EXTRA_TASK_ID
         */
        public <T extends IntentBuilder> T setTaskId(final java.lang.String aTaskId)
        {
            getIntent().putExtra(EXTRA_TASK_ID, aTaskId);
            return (T) this;
        }

        /**
         * @see #EXTRA_URI
         */
        public <T extends IntentBuilder> T setUri(final Uri aCollectionUri)
        {
            getIntent().putExtra(EXTRA_URI, aCollectionUri);
            return (T) this;
        }

        /**
         * Replaces the saved list of {@link #EXTRA_CONTENT_VALUES values} with the provided
         * {@linkplain ContentValues values}.
         *
         * @param aValues any number of {@link ContentValues values} for operations.
         *
         * @return this builder.
         *
         * @see #addValues(ContentValues...)
         */
        public <T extends IntentBuilder> T setValues(final ContentValues... aValues)
        {
            // Removing first makes this a replace rather than an append.
            getIntent().removeExtra(EXTRA_CONTENT_VALUES);
            return addValues(aValues);
        }

        /**
         * @see #addOperations(java.util.Collection)
         */
        public <T extends IntentBuilder> T setOperations(final Collection<ContentProviderOperation> aOperations)
        {
            getIntent().removeExtra(EXTRA_OPERATIONS);
            return addOperations(aOperations);
        }

        /**
         * @see #addValues(java.util.Collection)
         */
        public <T extends IntentBuilder> T setValues(final Collection<ContentValues> aValues)
        {
            getIntent().removeExtra(EXTRA_CONTENT_VALUES);
            return addValues(aValues);
        }

        /**
         * Adds the provided URIs to the saved list of notification URIs, creating the list if
         * it does not exist yet.
         *
         * @see #addNotificationUris(Uri...)
         */
        public <T extends IntentBuilder> T addNotificationUris(final Collection<Uri> aUris)
        {
            final Intent intent = getIntent();
            final java.lang.String extra = EXTRA_NOTIFICATION_URIS;

            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(extra);

            if (uris == null)
            {
                uris = new ArrayList<Uri>();
            }

            // Unlike addOperations and addValues there is no null guard, so a null collection
            // throws NullPointerException.
            uris.addAll(aUris);
            getIntent().putParcelableArrayListExtra(extra, uris);
            return (T) this;
        }
    }
}

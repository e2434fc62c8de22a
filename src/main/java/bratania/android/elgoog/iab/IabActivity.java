/*
 * Runs one in-app billing request described by the launching intent: buying one item, checking
 * which of a list of items are owned, or consuming an owned item, and hands the outcome back as an
 * activity result. Before any billing call, a background task checks that the device clock is
 * within a day of a server's clock, and only a pass creates and sets up an IabHelper. The helper's
 * callbacks then form a chain: setup triggers an inventory query, and the inventory decides
 * between finishing, consuming or launching the purchase flow, while a finished consume may start
 * a purchase. The sku or skuList field carries the request across these callbacks, and most
 * outcomes return it in the result data.
 */
package bratania.android.elgoog.iab;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import bratania.android.security.SignatureUtils;
import bratania.android.utils.PermissionUtils;
import bratania.android.utils.intents.IntentBuilder;

/** Starts to purchase an item, to verify purchases or to consume. */
public final class IabActivity extends Activity implements
        IabHelper.SetupListener,
        IabHelper.InventoryListener,
        IabHelper.PurchaseListener,
        IabHelper.ConsumeListener {

    /**
     * Prefix of every action and extra name below, which keeps them distinct from other
     * components' intent keys.
     */
    private static final String CLASS_NAME = IabActivity.class.getName();

    /** Action to purchase an item. */
    public static final String ACTION_PURCHASE_ITEM = CLASS_NAME + ".PURCHASE_ITEM";
    /** Action to verify purchases. */
    public static final String ACTION_VERIFY_PURCHASES = CLASS_NAME + ".VERIFY_PURCHASES";
    /** Action to consume a purchase. */
    public static final String ACTION_CONSUME_PURCHASE = CLASS_NAME + ".CONSUME_PURCHASE";

    /** Extra: your app's license key. */
    public static final String EXTRA_LICENSE_KEY = CLASS_NAME + ".LICENSE_KEY";
    /** Extra: {@link Sku}. */
    public static final String EXTRA_SKU = CLASS_NAME + ".SKU";
    /** Extra: {@link java.util.List List<Sku>}. */
    public static final String EXTRA_SKU_LIST = CLASS_NAME + ".SKU_LIST";
    /**
     * Extra: {@code boolean}, whether to consume the existing purchase before
     * purchasing an item; default is {@code false}.
     */
    public static final String EXTRA_CONSUME_EXISTING_PURCHASE = CLASS_NAME + ".CONSUME_EXISTING_PURCHASE";
    /**
     * Extra: {@code long}, consumes a purchase if it is purchased before this
     * time: {@link #ACTION_PURCHASE_ITEM} or {@link #ACTION_CONSUME_PURCHASE}.
     * If this extra does not exist, the action is:
     * <ul>
     *   <li>{@link #ACTION_PURCHASE_ITEM}: {@linkplain #EXTRA_CONSUME_EXISTING_PURCHASE}
     *       will be applied;</li>
     *   <li>{@link #ACTION_CONSUME_PURCHASE}: it is always consumed.</li>
     * </ul>
     */
    public static final String EXTRA_CONSUME_IF_PURCHASE_BEFORE = CLASS_NAME + ".CONSUME_IF_PURCHASE_BEFORE";
    /**
     * Extra: {@code boolean}, don't verify the developer payloads; default value
     * is {@code false}.
     */
    public static final String EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS = CLASS_NAME + ".DONT_VERIFY_DEVELOPER_PAYLOADS";
    /**
     * Extra: {@code String}, URL to pull the current time from, via the
     * {@code Date} header of a {@code HEAD} request. If this extra does not
     * exist, the default time verification server is used, which is only
     * allowed for apps whose signature is in the built-in list.
     */
    public static final String EXTRA_TIME_VERIFICATION_SERVER = CLASS_NAME + ".TIME_VERIFICATION_SERVER";
    /**
     * Extra: {@code boolean} to <strong>NOT</strong> verify system time; default
     * value is {@code false}.
     */
    public static final String EXTRA_DONT_VERIFY_SERVER_TIME = CLASS_NAME + ".DONT_VERIFY_SERVER_TIME";

    /** SHA-512 hashes of the app signatures allowed to use the default time verification server. */
    private static final String[] SIGNATURES = {
            "ea:91:53:24:a3:52:24:8d:82:a2:bc:e1:bf:55:8e:65:3c:11:9b:3c:fe:83:76:32:8e:ce:28:68:1e:d2:34:f9:ca:82:48:e6:c6:0e:ff:52:2a:0d:67:b5:8a:d2:f9:52:77:f6:c8:7d:42:50:cf:72:6b:92:3b:7c:40:8f:68:98",
            "79:98:87:1f:8f:e5:97:55:00:20:97:cd:40:d4:5b:f7:9d:68:84:34:e8:df:21:bd:4c:1b:75:93:8d:12:73:df:f4:e2:7c:65:69:0c:31:e0:16:e2:72:3f:94:b7:cf:56:bb:fe:8b:2e:18:95:b3:0b:33:2e:6e:9d:15:ed:1d:26",
            "df:09:e1:01:6c:11:bb:12:47:70:fe:5a:a5:c5:e4:2e:44:50:7c:71:a4:3b:d4:58:3d:bf:dd:ff:ae:2b:02:5b:e0:27:ba:94:49:b6:5a:b1:e0:58:f4:6b:7e:71:db:ee:fb:e0:55:68:f6:b8:16:0f:9e:7a:c0:02:ec:ab:6c:3c",
    };

    /**
     * Package-level accessor for the class name, also used to prefix log messages.
     */
    static String className() {
        return CLASS_NAME;
    }

    /**
     * Created only after the time check passes and reset to null in onDestroy; the callbacks that
     * test it for null stop doing anything once the activity is torn down.
     */
    private IabHelper iabHelper;

    /**
     * Set by onCreate for the purchase and consume actions, while skuList is set only for verify
     * purchases, so exactly one of the two is non-null after a successful onCreate.
     */
    private Sku sku;
    private ArrayList<Sku> skuList;

    /**
     * Clock check started at the end of onCreate and cancelled in onDestroy.
     */
    private AsyncTask<Void, Void, Boolean> verifyTask;

    /**
     * Counts a requested SKU as bought only when the inventory holds a purchase for its id and,
     * unless payload checks are turned off, Sku.isDeveloperPayloadValid accepts that purchase's
     * developer payload; the action then picks the next step.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (iabHelper == null)
            return;

        // A failed query returns RESULT_FIRST_USER + 3, with the single SKU or, for list
        // verification, an empty list, the same data shape as the other failure paths.
        if (result.isFailure()) {
            final Intent resultData = new Intent();
            if (sku != null) {
                resultData.putExtra(EXTRA_SKU, sku);
            } else {
                resultData.putParcelableArrayListExtra(EXTRA_SKU_LIST, new ArrayList<Sku>());
            }
            setResult(RESULT_FIRST_USER + 3, resultData);
            finish();
            return;
        }

        //@formatter:off
        final boolean dontVerifyDeveloperPayloads = getIntent().getBooleanExtra(EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS, false);
        boolean boughtAnySku = false;
        Purchase boughtSku = null;
        ArrayList<Sku> boughtSkuList = null;
        if (sku != null) {
            boughtSku = inventory.getPurchase(sku.id);
            // A purchase whose payload fails the check is treated as not owned: boughtSku is
            // cleared, so the purchase action goes on to start a new purchase flow.
            boughtAnySku = boughtSku != null && (dontVerifyDeveloperPayloads || sku.isDeveloperPayloadValid(boughtSku.getDeveloperPayload()));
            if (boughtAnySku)
                sku.purchase = boughtSku;
            else
                boughtSku = null;
        } else {
            // The loop variable hides the sku field, which stays null in this branch; each SKU
            // that passes gets its purchase attached and is collected.
            for (Sku sku: skuList) {
                final Purchase purchase = inventory.getPurchase(sku.id);
                if (purchase != null && (dontVerifyDeveloperPayloads || sku.isDeveloperPayloadValid(purchase.getDeveloperPayload()))) {
                    sku.purchase = purchase;
                    if (boughtSkuList == null)
                        boughtSkuList = new ArrayList<>();

                    boughtSkuList.add(sku);
                    boughtAnySku = true;
                }
            }//for
        }

        final String action = getIntent().getAction();
        // Without the extra the cutoff is Long.MAX_VALUE, larger than any purchase time, so the
        // comparisons below always pass. With a cutoff of 1000, a purchase at time 900 is consumed
        // but one at 1000 is not, because the test is strict.
        final long consumeIfPurchaseBefore = getIntent().getLongExtra(EXTRA_CONSUME_IF_PURCHASE_BEFORE, Long.MAX_VALUE);

        if (boughtAnySku) {
            if (ACTION_PURCHASE_ITEM.equals(action)) {
                // Consumes first only when the caller asked for it and the purchase is older than
                // the cutoff; onConsumeFinished then starts the new purchase. Otherwise the item
                // is reported as already owned with RESULT_FIRST_USER + 2.
                if (getIntent().getBooleanExtra(EXTRA_CONSUME_EXISTING_PURCHASE, false) && consumeIfPurchaseBefore > sku.purchase.getPurchaseTime()) {
                    iabHelper.consumeAsync(boughtSku, this);
                } else {
                    setResult(RESULT_FIRST_USER + 2, new Intent().putExtra(EXTRA_SKU, sku));
                    finish();
                }
            } else if (ACTION_CONSUME_PURCHASE.equals(action)) {
                if (consumeIfPurchaseBefore > sku.purchase.getPurchaseTime()) {
                    iabHelper.consumeAsync(boughtSku, this);
                } else {
                    // The purchase is not older than the cutoff, so it is kept and
                    // RESULT_FIRST_USER is returned.
                    setResult(RESULT_FIRST_USER, new Intent().putExtra(EXTRA_SKU, sku));
                    finish();
                }
            } else if (ACTION_VERIFY_PURCHASES.equals(action)) {
                // Only SKUs that passed the checks are returned, each carrying its purchase.
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_SKU_LIST, boughtSkuList));
                finish();
            }//if
        } else if (ACTION_PURCHASE_ITEM.equals(action)) {
            // Nothing owned, so the purchase flow starts with request code 99 and a fresh payload
            // from the Sku; its result returns through onActivityResult to onIabPurchaseFinished.
            iabHelper.launchPurchaseFlow(this, sku.id, 99, this, sku.createPayload());
        } else if (ACTION_VERIFY_PURCHASES.equals(action)) {
            // RESULT_FIRST_USER + 1 means none of the requested items is owned; for verification
            // no data intent is attached.
            setResult(RESULT_FIRST_USER + 1);
            finish();
        } else if (ACTION_CONSUME_PURCHASE.equals(action)) {
            setResult(RESULT_FIRST_USER + 1, new Intent().putExtra(EXTRA_SKU, sku));
            finish();
        }
        //@formatter:on
    }

    /**
     * Maps the purchase outcome to a result: RESULT_FIRST_USER + 3 on billing failure, + 4 when
     * the payload check fails, and RESULT_OK when the purchased SKU id matches the requested one.
     */
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        if (iabHelper == null)
            return;

        // Stores whatever purchase the flow returned on the SKU so the result data carries it.
        if (sku != null)
            sku.purchase = purchase;

        final Intent resultData = new Intent().putExtra(EXTRA_SKU, sku);
        if (result.isFailure()) {
            setResult(RESULT_FIRST_USER + 3, resultData);
            finish();
        } else if (!getIntent().getBooleanExtra(EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS, false) &&
                !sku.isDeveloperPayloadValid(purchase.getDeveloperPayload())) {
            setResult(RESULT_FIRST_USER + 4, resultData);
            finish();
        } else {
            if (TextUtils.equals(sku.id, purchase.getSku())) {
                setResult(RESULT_OK, resultData);
                finish();
            }
        }
    }

    /**
     * Reached only through consumeAsync. For the purchase action a successful consume restarts the
     * purchase flow for a new copy and a failure returns RESULT_FIRST_USER + 3; for the consume
     * action success gives RESULT_OK and failure + 3.
     */
    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        final String action = getIntent().getAction();
        final Intent resultData = new Intent().putExtra(EXTRA_SKU, sku);
        if (ACTION_PURCHASE_ITEM.equals(action)) {
            if (result.isSuccess()) {
                iabHelper.launchPurchaseFlow(this, sku.id, 99, this, sku.createPayload());
            } else {
                setResult(RESULT_FIRST_USER + 3, resultData);
                finish();
            }
        } else if (ACTION_CONSUME_PURCHASE.equals(action)) {
            setResult(result.isSuccess() ? RESULT_OK : RESULT_FIRST_USER + 3, resultData);
            finish();
        }
    }

    /**
     * First callback after startSetup: success moves on to the inventory query, failure returns
     * RESULT_FIRST_USER + 3.
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            iabHelper.queryInventoryAsync(this);
        } else {
            final Intent resultData = new Intent();
            if (sku != null) {
                resultData.putExtra(EXTRA_SKU, sku);
            } else {
                resultData.putParcelableArrayListExtra(EXTRA_SKU_LIST, new ArrayList<Sku>());
            }
            setResult(RESULT_FIRST_USER + 3, resultData);
            finish();
        }
    }

    /**
     * Hands the purchase flow's result to the helper, falling back to default handling when there
     * is no helper or it does not claim the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the action and its required extras, throwing IllegalArgumentException for an unknown
     * action, a missing SKU or an empty SKU list, then sets a default result and starts the clock
     * check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String action = getIntent().getAction();
        if (ACTION_PURCHASE_ITEM.equals(action)) {
            sku = getIntent().getParcelableExtra(EXTRA_SKU);
            if (sku == null)
                throw new IllegalArgumentException("Missing SKU");
        } else if (ACTION_VERIFY_PURCHASES.equals(action)) {
            skuList = getIntent().getParcelableArrayListExtra(EXTRA_SKU_LIST);
            if (skuList == null || skuList.isEmpty())
                throw new IllegalArgumentException("Missing SKU list");
        } else if (ACTION_CONSUME_PURCHASE.equals(action)) {
            sku = getIntent().getParcelableExtra(EXTRA_SKU);
            if (sku == null)
                throw new IllegalArgumentException("Missing SKU");
        } else {
            throw new IllegalArgumentException("Please use one of supported actions");
        }

        // Keeps a touch outside the window from closing it; the call exists only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setFinishOnTouchOutside(false);
        setContentView(R.layout.elgoog_iab_ca6d0d5f__activity__iab);

        final Intent resultData = new Intent();
        if (sku != null) {
            resultData.putExtra(EXTRA_SKU, sku);
        } else {
            resultData.putParcelableArrayListExtra(EXTRA_SKU_LIST, new ArrayList<Sku>());
        }
        // Default result returned if the activity finishes before any callback sets another, for
        // example when the user leaves early.
        setResult(RESULT_CANCELED, resultData);

        verifyTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the main thread because checkServer does network I/O.
                return checkServer(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                handleResult(result);
            }

            /** Verifies that the local time is within one day of the time server's. */
            protected Boolean checkServer(Void... params) {
                // The caller may skip the check entirely, which lets billing setup start at once.
                if (getIntent().getBooleanExtra(EXTRA_DONT_VERIFY_SERVER_TIME, false))
                    return true;

                // Without the INTERNET permission the check fails, which ends in RESULT_FIRST_USER
                // + 5.
                if (!PermissionUtils.checkPermissions(IabActivity.this, new String[]{Manifest.permission.INTERNET}))
                    return false;

                String timeVerificationServer;
                // With no server given, the built-in one is used only when the SHA-512 hash of the
                // app signature matches an entry in SIGNATURES; any error while reading or hashing
                // fails the check.
                if (!getIntent().hasExtra(EXTRA_TIME_VERIFICATION_SERVER)) {
                    try {
                        String md = SignatureUtils.getSignature(IabActivity.this);
                        md = SignatureUtils.hash("SHA-512", md);
                        boolean allowed = false;
                        for (String allowedMd : SIGNATURES) {
                            if (md.equals(allowedMd)) {
                                allowed = true;
                                break;
                            }
                        }//for

                        if (!allowed) {
                            Log.e("ELGOOG_IAB_CA6D0D5F_8.2.0", className() + " >> Your app is not Example Labs', please provide your own time verification server.");
                            return false;
                        }

                        timeVerificationServer = "https://timeserver.example";
                    }
                    catch (Throwable t) {
                        Log.e("ELGOOG_IAB_CA6D0D5F_8.2.0", t.getMessage(), t);
                        return false;
                    }
                } else {
                    timeVerificationServer = getIntent().getStringExtra(EXTRA_TIME_VERIFICATION_SERVER);
                }

                try {
                    // A null or empty URL from the extra fails the check rather than throwing.
                    if (TextUtils.isEmpty(timeVerificationServer))
                        return false;

                    // A HEAD request with 30-second connect and read timeouts is enough, since
                    // only the Date response header is read.
                    final HttpURLConnection conn = (HttpURLConnection) new URL(timeVerificationServer).openConnection();
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    conn.setRequestMethod("HEAD");
                    try {
                        conn.connect();
                        long serverTime = conn.getDate();
                        long localTime = System.currentTimeMillis();
                        Log.i("ELGOOG_IAB_CA6D0D5F_8.2.0", className() + " >> server date: " + new Date(serverTime) + " | local date: " + new Date(localTime));
                        // Passes when the clocks differ by at most 86,400,000 ms (24 * 60 * 60 *
                        // 1000, which fits in an int). A server at 08:00 and a local clock at
                        // 07:30 the next day differ by 23.5 hours and pass; 25 hours fails. A
                        // response without a Date header gives 0, far off, and fails.
                        return Math.abs(localTime - serverTime) <= 24 * 60 * 60 * 1_000;
                    } finally {
                        conn.disconnect();
                    }
                }
                catch (Throwable t) {
                    Log.e("ELGOOG_IAB_CA6D0D5F_8.2.0", t.getMessage(), t);
                    return false;
                }
            }

            // Runs on the main thread: a pass creates and sets up the helper, which leads to
            // onIabSetupFinished; a failure or cancellation returns RESULT_FIRST_USER + 5.
            protected void handleResult(Boolean result) {
                super.onPostExecute(result);

                if (!isCancelled() && Boolean.TRUE.equals(result)) {
                    // No helper is created for an activity that is already finishing.
                    if (!isFinishing()) {
                        iabHelper = new IabHelper(IabActivity.this, getIntent().getStringExtra(EXTRA_LICENSE_KEY));
                        iabHelper.enableDebugLogging(false);
                        iabHelper.startSetup(IabActivity.this);
                    }
                } else {
                    final Intent resultData = new Intent();
                    if (sku != null) {
                        resultData.putExtra(EXTRA_SKU, sku);
                    } else {
                        resultData.putParcelableArrayListExtra(EXTRA_SKU_LIST, new ArrayList<Sku>());
                    }
                    setResult(RESULT_FIRST_USER + 5, resultData);
                    finish();
                }
            }
        };

        // From API 11 the task runs on the thread pool instead of the default serial executor, so
        // other queued AsyncTasks cannot delay this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            verifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            verifyTask.execute();
    }

    /**
     * Cancels the clock check and disposes the helper; clearing iabHelper makes the null-checking
     * callbacks return early, and errors from dispose are only logged.
     */
    @Override
    protected void onDestroy() {
        if (verifyTask != null) {
            verifyTask.cancel(true);
        }

        if (iabHelper != null) {
            try {
                iabHelper.dispose();
                iabHelper = null;
            }
            catch (Throwable t) {
                Log.d("ELGOOG_IAB_CA6D0D5F_8.2.0", t.getMessage(), t);
            }
        }

        super.onDestroy();
    }

    /** Builder for {@link IabActivity}. */
    public static final class PurchaseIntentBuilder extends IntentBuilder {

        /**
         * The intent targets this activity explicitly with the given action; builders come only
         * from forPurchase and forConsume, so none is offered for verify purchases.
         */
        private PurchaseIntentBuilder(Context context, String action) {
            super(context, new Intent(action, null, context, IabActivity.class));
        }

        /** Creates builder for {@link IabActivity#ACTION_PURCHASE_ITEM}. */
        public static PurchaseIntentBuilder forPurchase(Context context, String licenseKey, Sku sku) {
            //@formatter:off
            return new PurchaseIntentBuilder(context, ACTION_PURCHASE_ITEM)
                .setLicenseKey(licenseKey).setSku(sku);
            //@formatter:on
        }

        /** Creates builder for {@link IabActivity#ACTION_CONSUME_PURCHASE}. */
        public static PurchaseIntentBuilder forConsume(Context context, String licenseKey, Sku sku) {
            //@formatter:off
            return new PurchaseIntentBuilder(context, ACTION_CONSUME_PURCHASE)
                    .setLicenseKey(licenseKey).setSku(sku);
            //@formatter:on
        }

        /** See {@link IabActivity#EXTRA_CONSUME_IF_PURCHASE_BEFORE}. */
        @SuppressWarnings("unchecked")
        public <T extends PurchaseIntentBuilder> T setConsumeIfPurchaseBefore(long timeInMillis) {
            // Each setter writes one extra and returns this cast to the caller's chosen builder
            // type so chains keep a subclass type; the cast is unchecked.
            getIntent().putExtra(EXTRA_CONSUME_IF_PURCHASE_BEFORE, timeInMillis);
            return (T) this;
        }

        /** See {@link IabActivity#EXTRA_SKU}. */
        @SuppressWarnings("unchecked")
        public <T extends PurchaseIntentBuilder> T setSku(Sku sku) {
            // onCreate requires this extra for both the purchase and consume actions.
            getIntent().putExtra(EXTRA_SKU, sku);
            return (T) this;
        }

        /** See {@link IabActivity#EXTRA_LICENSE_KEY}. */
        @SuppressWarnings("unchecked")
        public <T extends PurchaseIntentBuilder> T setLicenseKey(String licenseKey) {
            // Passed to the IabHelper constructor once the time check passes.
            getIntent().putExtra(EXTRA_LICENSE_KEY, licenseKey);
            return (T) this;
        }

        /** See {@link IabActivity#EXTRA_CONSUME_EXISTING_PURCHASE}. */
        @SuppressWarnings("unchecked")
        public <T extends PurchaseIntentBuilder> T setConsumeExistingPurchase(boolean value) {
            // Read only by the purchase action, together with any cutoff time.
            getIntent().putExtra(EXTRA_CONSUME_EXISTING_PURCHASE, value);
            return (T) this;
        }

        /** See {@link IabActivity#EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS}. */
        @SuppressWarnings("unchecked")
        public <T extends PurchaseIntentBuilder> T setDontVerifyDeveloperPayloads(boolean value) {
            // Read when checking inventory purchases and again after a new purchase completes.
            getIntent().putExtra(EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS, value);
            return (T) this;
        }

    }//class PurchaseIntentBuilder

}

/*
 * Runs one Google Play Billing operation on the Sku passed in the launching intent (buy it, verify
 * ownership, or consume an older purchase) and reports the outcome as the activity result before
 * finishing. onCreate checks the action and Sku, sets RESULT_CANCELED as the default result,
 * starts time_veririer on a new thread and builds the BillingClient. The remaining steps are
 * callbacks: a successful setup queries product details; those details either launch the purchase
 * flow or query owned purchases; and the purchase answers lead to acknowledgement, consumption or
 * an immediate result. Failures inside the handlers are caught, logged and turned into an error
 * result code followed by finish().
 */
package iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import unnamed.AcknowledgeResponseListener;
import unnamed.IabBillingListener;
import unnamed.IabRunner;
import unnamed.StringBuilders;
import unnamed.StringHelpers;

public final class IabActivity extends Activity {

    /**
     * Action strings carry the ID prefix. onCreate accepts only these three actions and answers
     * any other with RESULT_UNKNOWN_ACTION.
     */
    public static final String ACTION_CONSUME_PURCHASE =
            IabActivity.ID + ".CONSUME_PURCHASE";

    public static final String ACTION_PURCHASE_ITEM =
            IabActivity.ID + ".PURCHASE_ITEM";

    public static final String ACTION_VERIFY_PURCHASE =
            IabActivity.ID + ".VERIFY_PURCHASE";

    /**
     * Read as a long and compared with Purchase.getPurchaseTime() in the consume path. When it is
     * absent the default is 0, no purchase time is below 0, and the result is RESULT_NOT_EXPIRED
     * instead of a consume.
     */
    public static final String EXTRA_OLD_PURCHASE_TIME =
            IabActivity.ID + ".OLD_PURCHASE_TIME";

    public static final String EXTRA_SKU =
            IabActivity.ID + ".SKU";

    /**
     * When present, this replaces the default server for the clock check. If the extra is present
     * but not a String, getStringExtra yields null, new URL fails, and the result is
     * RESULT_TIME_VERIFICATION_FAILED.
     */
    public static final String EXTRA_TIME_VERIFICATION_SERVER =
            IabActivity.ID + ".TIME_VERIFICATION_SERVER";

    /**
     * The custom result codes are all above Activity.RESULT_FIRST_USER (1), so they never collide
     * with RESULT_OK (-1) or RESULT_CANCELED (0), which are also used here.
     */
    public static final int RESULT_DEV_PAYLOAD_VERIFICATION_FAILED = 4;

    public static final int RESULT_ERROR = 3;

    public static final int RESULT_EXISTED = 2;

    public static final int RESULT_MISSING_ACTION = 7;

    public static final int RESULT_MISSING_SKU = 8;

    public static final int RESULT_NOT_EXPIRED = 10;

    public static final int RESULT_SKU_NOT_AVAILABLE = 9;

    public static final int RESULT_TIME_VERIFICATION_FAILED = 5;

    public static final int RESULT_UNKNOWN_ACTION = 6;

    private static final String ID =
            "IabActivity::6889cb15-8dc833d5-50bb2200-fa11a257";

    /**
     * Only the Date header of a HEAD response from this server is used.
     */
    private static final String TIME_VERIFICATION_SERVER =
            "https://wikipedia.org";

    /**
     * The listener fields are created with the activity instance during construction, before
     * onCreate, so they exist when billing_client is built and wired to them.
     */
    private final PurchasesUpdatedListener
    purchases_updated_listener = new IabBillingListener(this);

    private final Runnable time_veririer = new IabRunner(this, 0);

    /**
     * Stays null until onCreate builds it. Handlers that call into it depend on that build having
     * succeeded.
     */
    private BillingClient billing_client;

    private final BillingClientStateListener billing_client_state_listener =
            new BillingClientStateListener() {

                // A lost connection ends the whole operation with RESULT_ERROR; no reconnect is
                // attempted.
                @Override
                public void onBillingServiceDisconnected() {
                    Log.i(D.TAG, ID + "::onBillingServiceDisconnected()");
                    IabActivity.this.setResult(IabActivity.RESULT_ERROR);
                    IabActivity.this.finish();
                }

                @Override
                public void onBillingSetupFinished(BillingResult br) {
                    IabActivity.logSetupResult(br);
                    try {
                        // A failed setup is thrown so that the one catch block below reports it
                        // the same way as any other failure.
                        if (br.getResponseCode()
                                != BillingResponseCode.OK) {
                            throw new RuntimeException("Failed to setup");
                        }
                        final QueryProductDetailsParams details_params =
                                IabActivity.getProductDetailsParams(
                                        IabActivity.this);
                        if (null == details_params) {
                            return;
                        }
                        // The product-details answer arrives at product_details_response_listener,
                        // which is the next step of every action.
                        getBillingClient(IabActivity.this)
                                .queryProductDetailsAsync(details_params,
                                        getProductDetailsListener(
                                                IabActivity.this));
                        return;
                    } catch (Throwable e) {
                        Log.e(D.TAG, e.getMessage(), e);
                        IabActivity.this.setResult(IabActivity.RESULT_ERROR);
                        IabActivity.this.finish();
                    }
                }

            };

    private final ConsumeResponseListener consume_response_listener =
            new IabBillingListener(this);

    private final ProductDetailsResponseListener
    product_details_response_listener = new IabBillingListener(this);

    private final PurchasesResponseListener purchases_response_listener =
            new IabBillingListener(this);

    private Sku sku;

    private ArrayList<Sku> skuList;

    public IabActivity() {
        super();
    }

    /**
     * These public static methods forward to private instance handlers and fields, so other
     * classes can deliver billing callbacks and step the activity without those members becoming
     * public.
     */
    public static void acknowledgeResult(BillingResult br) {
        onAcknowledgeResult(br);
    }

    public static void startBillingConnection(IabActivity a) {
        a.onStartConnection();
    }

    public static void consumeResult(IabActivity a,
            BillingResult br, String token) {
        a.onConsumeResult(br, token);
    }

    public static void queryPurchasesResult(IabActivity a,
            BillingResult br, List<Purchase> purchases) {
        a.onQueryPurchasesResult(br, purchases);
    }

    public static void purchasesUpdated(IabActivity a,
            BillingResult br, List<Purchase> purchases) {
        a.onPurchasesUpdated(br, purchases);
    }

    public static void checkServerTime(IabActivity a) {
        a.onCheckServerTime();
    }

    public static void productDetailsResult(IabActivity a,
            BillingResult br, QueryProductDetailsResult qpds) {
        a.onProductDetailsResult(br, qpds);
    }

    private static void onAcknowledgeResult(BillingResult br) {
        IabActivity.log_billing_result(
                "onAcknowledgePurchaseResponse", br);
    }

    public static BillingClient getBillingClient(IabActivity a) {
        return a.billing_client;
    }

    public static QueryProductDetailsParams getProductDetailsParams(IabActivity a) {
        return a.make_product_details_params();
    }

    public static ProductDetailsResponseListener getProductDetailsListener(
            IabActivity a) {
        return a.product_details_response_listener;
    }

    public static void logSetupResult(BillingResult br) {
        IabActivity.log_billing_result(
                "onBillingSetupFinished", br);
    }

    /**
     * Example log line for a consume callback with response code 0 (OK):
     * "IabActivity::…::onConsumeResponse() -> response_code=0, debug-msg=" followed by the
     * library's message.
     */
    private static void log_billing_result(
            String mtd, BillingResult br) {
        Log.i(D.TAG,
                StringBuilders.newBuilderConcat(
                        ID + "::", mtd, "() -> response_code=")
                        .append(br.getResponseCode())
                        .append(", debug-msg=")
                        .append(br.getDebugMessage()).toString());
    }

    /**
     * onCreate has already checked that the extra is a Sku, so later calls get a Sku rather than
     * failing the cast.
     */
    private Sku get_sku() {
        return (Sku) this.getIntent()
                .getSerializableExtra(IabActivity.EXTRA_SKU);
    }

    /**
     * Builds a query for exactly one product. For example, Sku("premium", SUBSCRIPTION) gives
     * product id "premium" with type BillingClient.ProductType.SUBS.
     */
    private QueryProductDetailsParams make_product_details_params() {
        final Sku sku = this.get_sku();
        final QueryProductDetailsParams.Product pp =
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku.id)
                        .setProductType(sku.type.dick_type()).build();
        return QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(pp))
                .build();
    }

    /**
     * Runs on the thread started in onCreate because it does blocking network I/O, which Android
     * forbids on the main thread. It compares the local clock with the server's Date header.
     */
    private void onCheckServerTime() {
        try {
            final String server = this.getIntent().hasExtra(
                    IabActivity.EXTRA_TIME_VERIFICATION_SERVER)
                            ? this.getIntent().getStringExtra(
                                    IabActivity.EXTRA_TIME_VERIFICATION_SERVER)
                            : IabActivity.TIME_VERIFICATION_SERVER;
            final HttpURLConnection http =
                    (HttpURLConnection) new URL(server).openConnection();
            // Connect and read are each capped at 30 s, so a stalled server leads to the failure
            // result instead of a thread that hangs forever.
            http.setConnectTimeout(30000);
            http.setReadTimeout(30000);
            http.setRequestMethod("HEAD");
            try {
                http.connect();
                // getDate() returns 0 when the response has no Date header. The difference from
                // the local time is then decades, and the check fails.
                final long sdate = http.getDate();
                final long ldate = System.currentTimeMillis();
                Log.i(D.TAG,
                        ID + " >> server date: " + new Date(sdate)
                                + " | local date: " + new Date(ldate));
                // Reject when the local clock is more than a day off the server's
                if ((Math.abs(ldate - sdate))
                        > 86400000L) {
                    // Example: a local clock 25 h ahead gives 90,000,000 ms > 86,400,000 and ends
                    // in RESULT_TIME_VERIFICATION_FAILED. A clock behind by the same amount fails
                    // too, because of Math.abs.
                    throw new RuntimeException(
                            "Failed verifying server time");
                }
                // The continuation is posted to the main thread because this method runs on a
                // background thread.
                this.runOnUiThread(new IabRunner(this, 1));
            } finally {
                // The finally block disconnects even when the clock check throws.
                http.disconnect();
            }
        } catch (Throwable e) {
            Log.e(D.TAG, e.getMessage(), e);
            this.setResult(IabActivity.RESULT_TIME_VERIFICATION_FAILED);
            this.finish();
        }
    }

    private void onConsumeResult(BillingResult br, String token) {
        IabActivity.log_billing_result("onConsumeResponse", br);
        try {
            switch (br.getResponseCode()) {
            // ITEM_NOT_OWNED is answered like OK, so the caller gets RESULT_OK when there was
            // nothing to consume.
            case BillingResponseCode.OK:
            case BillingResponseCode.ITEM_NOT_OWNED:
                this.setResult(Activity.RESULT_OK);
                this.finish();
                break;
            default:
                throw new RuntimeException("Unknown response: " + br);
            }
        } catch (Throwable e) {
            Log.e(D.TAG, e.getMessage(), e);
            this.setResult(IabActivity.RESULT_ERROR);
            this.finish();
        }
    }

    private void onPurchasesUpdated(
            BillingResult br, List<Purchase> purchases) {
        IabActivity.log_billing_result(
                "onPurchasesUpdated", br);
        final int response_code = br.getResponseCode();
        Log.i(D.TAG,
                StringHelpers.newBuilderIntStrings(response_code,
                        ID + "::onPurchasesUpdated() -> response-code=",
                        ", count=")
                        .append(null != purchases ? purchases.size() : -1)
                        .toString());
        // Called with the outcome of a purchase flow launched in onProductDetailsResult. Each
        // group of response codes maps to one result code, and then the activity finishes.
        switch (response_code) {
        case BillingResponseCode.BILLING_UNAVAILABLE:
        case BillingResponseCode.DEVELOPER_ERROR:
        case BillingResponseCode.ERROR:
        case BillingResponseCode.FEATURE_NOT_SUPPORTED:
        case BillingResponseCode.ITEM_NOT_OWNED:
        case BillingResponseCode.SERVICE_DISCONNECTED:
        case BillingResponseCode.SERVICE_UNAVAILABLE:
        case BillingResponseCode.SERVICE_TIMEOUT:
            try {
                this.setResult(IabActivity.RESULT_ERROR);
                this.finish();
            } catch (Throwable t) {
                Log.e(D.TAG, t.getMessage(), t);
                this.setResult(IabActivity.RESULT_ERROR);
                this.finish();
            }
            break;
        case BillingResponseCode.ITEM_ALREADY_OWNED:
            try {
                this.setResult(IabActivity.RESULT_EXISTED);
                this.finish();
                break;
            } catch (Throwable t) {
                Log.e(D.TAG, t.getMessage(), t);
                this.setResult(IabActivity.RESULT_ERROR);
                this.finish();
            }
            break;
        case BillingResponseCode.ITEM_UNAVAILABLE:
            try {
                this.setResult(IabActivity.RESULT_SKU_NOT_AVAILABLE);
                this.finish();
                break;
            } catch (Throwable t) {
                Log.e(D.TAG, t.getMessage(), t);
                this.setResult(IabActivity.RESULT_ERROR);
                this.finish();
            }
            break;
        // OK is accepted only with exactly one purchase. A null list, an empty list or several
        // purchases all give RESULT_ERROR.
        case BillingResponseCode.OK:
            try {
                final Purchase p;
                if ((null != purchases)
                        && (1 == purchases.size())) {
                    p = purchases.get(0);
                } else {
                    p = null;
                }
                if (null != p) {
                    // Acknowledgement is sent asynchronously for purchases not yet acknowledged.
                    // The activity sets its result and finishes without waiting for the reply.
                    if (!p.isAcknowledged()) {
                        final AcknowledgePurchaseParams ack_purchase_params =
                                AcknowledgePurchaseParams
                                        .newBuilder()
                                        .setPurchaseToken(
                                                p.getPurchaseToken())
                                        .build();
                        this.billing_client.acknowledgePurchase(
                                ack_purchase_params, new AcknowledgeResponseListener());
                    }
                    // PENDING and PURCHASED both give RESULT_OK, so the result code alone does not
                    // tell a pending payment from a completed one.
                    switch (p.getPurchaseState()) {
                    case PurchaseState.PENDING:
                    case PurchaseState.PURCHASED:
                        this.setResult(Activity.RESULT_OK);
                        break;
                    default:
                        this.setResult(IabActivity.RESULT_ERROR);
                        break;
                    }
                } else {
                    this.setResult(IabActivity.RESULT_ERROR);
                }
                this.finish();
            } catch (Throwable t) {
                Log.e(D.TAG, t.getMessage(), t);
                this.setResult(IabActivity.RESULT_ERROR);
                this.finish();
            }
            break;
        case BillingResponseCode.USER_CANCELED:
            try {
                this.setResult(Activity.RESULT_CANCELED);
                this.finish();
                break;
            } catch (Throwable t) {
                Log.e(D.TAG, t.getMessage(), t);
                this.setResult(IabActivity.RESULT_ERROR);
                this.finish();
            }
            break;
        // Other codes, for example NETWORK_ERROR, neither set a result nor finish, so the activity
        // stays open with the result it already holds.
        default:
            break;
        }
    }

    private void onProductDetailsResult(
            BillingResult br, QueryProductDetailsResult qpds) {
        IabActivity.log_billing_result(
                "onProductDetailsResponse", br);
        try {
            if (br.getResponseCode() != BillingResponseCode.OK) {
                throw new RuntimeException("Failed querying product list");
            }
            final List<ProductDetails> products =
                    qpds.getProductDetailsList();
            // An empty or null details list ends the operation with RESULT_SKU_NOT_AVAILABLE,
            // whatever the action.
            if ((null != products) && !products.isEmpty()) {
                switch (this.getIntent().getAction()) {
                case IabActivity.ACTION_VERIFY_PURCHASE:
                    // Verify and consume both start with the same owned-purchases query for the
                    // Sku's product type. onQueryPurchasesResult tells them apart by the intent
                    // action.
                    this.billing_client.queryPurchasesAsync(QueryPurchasesParams
                            .newBuilder()
                            .setProductType(this.get_sku().type.dick_type())
                            .build(), this.purchases_response_listener);
                    break;
                case IabActivity.ACTION_CONSUME_PURCHASE:
                    this.billing_client.queryPurchasesAsync(QueryPurchasesParams
                            .newBuilder()
                            .setProductType(this.get_sku().type.dick_type())
                            .build(), this.purchases_response_listener);
                    break;
                case IabActivity.ACTION_PURCHASE_ITEM:
                    // The query asked for a single product, so only the first entry is used.
                    final ProductDetails pd = products.get(0);
                    final BillingFlowParams.ProductDetailsParams.Builder
                    pdp_builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(pd);
                    // A subscription purchase needs an offer token; the first offer listed is
                    // chosen. One-time products skip this step.
                    if (BillingClient.ProductType.SUBS
                            .equals(pd.getProductType())) {
                        final List<ProductDetails.SubscriptionOfferDetails> sods =
                                pd.getSubscriptionOfferDetails();
                        if ((null != sods) && (sods.size() > 0)) {
                            pdp_builder.setOfferToken(
                                    sods.get(0).getOfferToken());
                        }
                    }
                    final BillingFlowParams billing_flow_params =
                            BillingFlowParams
                                    .newBuilder()
                                    .setProductDetailsParamsList(Collections
                                            .singletonList(
                                                    pdp_builder.build()))
                                    .build();
                    // launchBillingFlow returns at once. OK only means the purchase screen was
                    // shown, and the final outcome arrives later through
                    // purchases_updated_listener in onPurchasesUpdated.
                    br = this.billing_client.launchBillingFlow(
                            this, billing_flow_params);
                    IabActivity.log_billing_result(
                            "launchBillingFlow", br);
                    switch (br.getResponseCode()) {
                    // OK leaves the activity open to wait for that later callback.
                    case BillingResponseCode.OK:
                        break;
                    case BillingResponseCode.USER_CANCELED:
                        this.setResult(Activity.RESULT_CANCELED);
                        this.finish();
                        break;
                    case BillingResponseCode.ITEM_ALREADY_OWNED:
                        this.setResult(IabActivity.RESULT_EXISTED);
                        this.finish();
                        break;
                    case BillingResponseCode.ITEM_UNAVAILABLE:
                        this.setResult(IabActivity.RESULT_SKU_NOT_AVAILABLE);
                        this.finish();
                        break;
                    default:
                        throw new RuntimeException("Unknown response: " + br);
                    }
                    break;
                default:
                    this.setResult(IabActivity.RESULT_UNKNOWN_ACTION);
                    this.finish();
                    break;
                }
            } else {
                this.setResult(IabActivity.RESULT_SKU_NOT_AVAILABLE);
                this.finish();
            }
        } catch (Throwable t) {
            Log.e(D.TAG, t.getMessage(), t);
            this.setResult(IabActivity.RESULT_ERROR);
            this.finish();
        }
    }

    private void onQueryPurchasesResult(BillingResult br,
            List<Purchase> purchases) {
        IabActivity.log_billing_result(
                "onQueryPurchasesResponse", br);
        final String action = this.getIntent().getAction();
        final Sku sku = this.get_sku();
        try {
            switch (action) {
            // Verification succeeds when any owned purchase lists the Sku's id. A failed query, a
            // null list or no match gives RESULT_ERROR.
            case IabActivity.ACTION_VERIFY_PURCHASE:
                if ((null == br)
                        || (br.getResponseCode() != BillingResponseCode.OK)
                        || (null == purchases)) {
                    this.setResult(IabActivity.RESULT_ERROR);
                    this.finish();
                    break;
                } else {
                    for (Purchase purchase : purchases) {
                        if ((null != purchase.getProducts())
                                && purchase.getProducts().contains(sku.id)) {
                            this.setResult(RESULT_OK);
                            this.finish();
                            return;
                        }
                    }
                    this.setResult(IabActivity.RESULT_ERROR);
                    this.finish();
                    break;
                }
            case IabActivity.ACTION_CONSUME_PURCHASE:
                // For consume, a failed query or a null list gives RESULT_OK, the same result as
                // finding no matching purchase.
                if ((null == br)
                        || (br.getResponseCode() != BillingResponseCode.OK)
                        || (null == purchases)) {
                    this.setResult(RESULT_OK);
                    this.finish();
                    break;
                } else {
                    for (Purchase purchase : purchases) {
                        if ((null == purchase.getProducts())
                                || !purchase.getProducts().contains(sku.id)) {
                            continue;
                        } else {
                            // The first purchase that lists the Sku's id decides the outcome, and
                            // the comparison is strict. With old_purchase_time = 1000, a
                            // purchaseTime of 900 is consumed, while 1000 or later gives
                            // RESULT_NOT_EXPIRED.
                            final long old_purchase_time = this.getIntent()
                                    .getLongExtra(
                                            IabActivity.EXTRA_OLD_PURCHASE_TIME,
                                            0L);
                            if (purchase
                                    .getPurchaseTime() < old_purchase_time) {
                                final ConsumeParams consume_params =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(
                                                        purchase.getPurchaseToken())
                                                .build();
                                // The activity does not finish here; onConsumeResult sets the
                                // result once the consume answer arrives.
                                this.billing_client.consumeAsync(
                                        consume_params, this.consume_response_listener);
                                return;
                            } else {
                                this.setResult(IabActivity.RESULT_NOT_EXPIRED);
                                this.finish();
                                return;
                            }
                        }
                    }
                    this.setResult(RESULT_OK);
                    this.finish();
                    break;
                }
            // Any other action, including ACTION_PURCHASE_ITEM, is thrown here and caught below as
            // RESULT_ERROR.
            default:
                throw new RuntimeException("Internal error");
            }
        } catch (Throwable t) {
            Log.e(D.TAG, t.getMessage(), t);
            this.setResult(IabActivity.RESULT_ERROR);
            this.finish();
        }
    }

    /**
     * Requires billing_client to have been built in onCreate. The setup outcome goes to
     * billing_client_state_listener.
     */
    private void onStartConnection() {
        this.billing_client.startConnection(
                this.billing_client_state_listener);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String action = this.getIntent().getAction();
        // TextUtils.isEmpty treats both a null and an empty action as missing.
        if (TextUtils.isEmpty(action)) {
            this.setResult(IabActivity.RESULT_MISSING_ACTION);
            this.finish();
        } else {
            switch (action) {
            case IabActivity.ACTION_CONSUME_PURCHASE:
            case IabActivity.ACTION_VERIFY_PURCHASE:
            case IabActivity.ACTION_PURCHASE_ITEM:
                // The instanceof check fails both for an absent extra and for an extra of another
                // type, and both give RESULT_MISSING_SKU.
                if (!(this.getIntent().getSerializableExtra(
                        IabActivity.EXTRA_SKU) instanceof Sku)) {
                    this.setResult(IabActivity.RESULT_MISSING_SKU);
                    this.finish();
                } else {
                    // The default result is RESULT_CANCELED, so an activity closed before any
                    // handler runs reports a cancel.
                    this.setResult(Activity.RESULT_CANCELED);
                    // The clock check runs on its own thread because it does network I/O.
                    new Thread(this.time_veririer).start();
                    // Stops a tap outside a dialog-style window from finishing the activity in the
                    // middle of an operation.
                    setFinishOnTouchOutside(false);
                    setContentView(R.layout.iab_ca6d0d5f__activity__iab);
                    // Pending purchases are enabled for one-time products; the library requires
                    // pending purchases to be enabled before the client can be built.
                    final PendingPurchasesParams pending_params =
                            PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build();
                    // If building the client fails, the result is RESULT_ERROR, even though the
                    // time-check thread is already running.
                    try {
                        this.billing_client = BillingClient
                                .newBuilder(this)
                                .enablePendingPurchases(pending_params)
                                .setListener(this.purchases_updated_listener)
                                .build();
                    } catch (Throwable e) {
                        Log.e(D.TAG, e.getMessage(), e);
                        this.setResult(IabActivity.RESULT_ERROR);
                        this.finish();
                    }
                }
                break;
            default:
                this.setResult(IabActivity.RESULT_UNKNOWN_ACTION);
                this.finish();
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}

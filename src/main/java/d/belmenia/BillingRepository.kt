/*
 * Wraps the Play Billing client for one-time in-app products as a single shared instance that
 * connects, loads product details, launches purchase flows and turns owned purchases into verified
 * entitlements. Purchases arrive either through onPurchasesUpdated or through reconcile(), and
 * both paths run process_one_locked under one mutex. That step checks a processed-token store,
 * asks the server to verify, acknowledges, tests the validity window against server time, grants
 * entitlements and only then records the token. Connection state and product details are exposed
 * as StateFlows, and outcomes are reported on an events SharedFlow. Public suspend calls first
 * wait for READY, which itself starts connecting. Successful setup triggers a product refresh
 * followed by reconcile(), while drops and setup errors schedule reconnects with capped backoff
 * and jitter.
 */
package d.belmenia

import android.app.Activity
import android.content.Context
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams

import java.util.Objects
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The constructor is private so instances come only from make(); the class registers itself as the
 * client's purchase listener, so every purchase-flow result lands in onPurchasesUpdated.
 */
class BillingRepository private constructor(
    context: Context,
    private val server: PurchaseServer,
    private val product_ids: Set<ProductId>,
    private val entitlements: Entitlements
) : PurchasesUpdatedListener {
    companion object {
        /**
         * Volatile so the unlocked read in make() and instance() sees an instance published by
         * another thread.
         */
        @Volatile
        private var sharedInstance: BillingRepository? = null

        /**
         * Returns null until make() has run at least once.
         */
        fun instance(): BillingRepository? {
            return sharedInstance
        }

        fun make(
            context: Context,
            server: PurchaseServer,
            product_ids: Set<ProductId>,
            entitlements: Entitlements
        ): BillingRepository {

            // Double-checked locking: the outer check skips the lock once an instance exists, and
            // the inner check stops two racing threads from building two billing clients. Later
            // calls return the first instance and ignore their own arguments.
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: BillingRepository(
                    context.applicationContext,
                    server,
                    product_ids,
                    entitlements
                ).also { sharedInstance = it }
            }

        }

        /**
         * 366 × 24 × 60 × 60 × 1000 = 31,622,400,000 ms, which is beyond Int range, hence the Long
         * literal.
         */
        val PREMIUM_VALIDITY_MILLIS: Long = 366L * 24 * 60 * 60 * 1000

        /**
         * Turns the callback API into a suspending call and resumes with whatever result arrives,
         * errors included, so retry_with_backoff decides what counts as success.
         */
        private suspend fun acknowledge_await(client: BillingClient, token: String): BillingResult {
            return suspendCancellableCoroutine { cont ->
                val params =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
                client.acknowledgePurchase(params) { result -> cont.resume(result) }
            }
        }

        private suspend fun consume_await(client: BillingClient, token: String): BillingResult {
            return suspendCancellableCoroutine { cont ->
                val params = ConsumeParams.newBuilder().setPurchaseToken(token).build()
                // The purchase token passed back to the callback is ignored; only the result code
                // matters.
                client.consumeAsync(params) { result, _ -> cont.resume(result) }
            }
        }
    }

    /**
     * READY and UNAVAILABLE are the states await_ready stops on; connect() does nothing while
     * READY or CONNECTING.
     */
    enum class ConnectionState { DISCONNECTED, CONNECTING, READY, UNAVAILABLE }

    sealed interface Event {
        data class PurchaseVerified(val record: PurchaseRecord) : Event

        data object PurchaseCanceled : Event

        /**
         * Holds the first product of the purchase, or null when its product list is empty.
         */
        data class PurchasePending(val product_id: String?) : Event

        data class PurchaseExpired(
            val expired_at_millis: Long,
            val purchase_token: String,
            val product_id: String?
        ) : Event

        /**
         * Emitted by reconcile() for an owned purchase whose token is already recorded, so the UI
         * can decide to call consume_purchase.
         */
        data class PurchaseAwaitingConsumption(val purchase: Purchase) : Event

        /**
         * where names the step that failed, such as "verify", "acknowledge" or "reconcile".
         */
        data class Failure(val where: String, val code: Int, val message: String) : Event
    }

    private val context = context.applicationContext

    /**
     * SupervisorJob keeps one failing child from cancelling the other coroutines launched here.
     */
    private val app_scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    /**
     * At most one pending reconnect is kept; schedule_reconnect checks this job before launching
     * another.
     */
    private var reconnect_job: Job? = null
    
    /**
     * Drives the reconnect backoff exponent and is reset to 0 on a successful setup.
     */
    private var reconnect_attempts = 0

    /**
     * Mutex is not reentrant, so process_one_locked must never try to take it; its callers hold it
     * instead.
     */
    private val processing_mutex = Mutex()

    private val mut_connection_state = MutableStateFlow(ConnectionState.DISCONNECTED)

    val connection_state: StateFlow<ConnectionState> = mut_connection_state.asStateFlow()

    private val mut_products = MutableStateFlow<List<ProductDetails>>(emptyList())

    val products: StateFlow<List<ProductDetails>> = mut_products.asStateFlow()

    /**
     * With no replay, events emitted while nobody collects are dropped, and once the 32 extra
     * slots fill up with a slow collector, tryEmit returns false and that event is lost.
     */
    private val mut_events = 
        MutableSharedFlow<Event>(extraBufferCapacity = 32)

    val events: SharedFlow<Event> = mut_events.asSharedFlow()

    /**
     * Pending purchases are enabled for one-time products, so PENDING states are delivered and
     * handled below.
     */
    private val client: BillingClient =
        BillingClient
            .newBuilder(context)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams
                    .newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()

    /**
     * Calls connect() itself, so callers need not connect first. It returns false on UNAVAILABLE
     * or when the 15 s default passes, because withTimeoutOrNull then yields null. A DISCONNECTED
     * state is not terminal, so the wait continues through scheduled reconnects until the timeout.
     */
    private suspend fun await_ready(timeout_millis: Long = 15_000): Boolean {
        connect()
        val reached = withTimeoutOrNull(timeout_millis) {
            mut_connection_state.first {
                it == ConnectionState.READY ||
                        it == ConnectionState.UNAVAILABLE
            }
        }
        return reached == ConnectionState.READY
    }

    private suspend fun process_all(purchases: List<Purchase>) {
        // Serializes processing with reconcile(): both paths check and
        // update the processed-token store, so they share one lock.
        processing_mutex.withLock {
            // Each purchase has its own try block, so one failing purchase does not stop the rest
            // of the batch.
            for (purchase in purchases) {
                try {
                    process_one_locked(purchase)
                }

                // Do not convert cancellation into a Failure event.
                catch (t: CancellationException) {
                    throw t
                }

                catch (t: Throwable) {
                    // Any other error is logged and reported as a Failure event rather than
                    // propagated.
                    Log.e(TAG, t.message, t)

                    mut_events.tryEmit(
                        Event.Failure(
                            "process_one_locked",
                            BillingClient.BillingResponseCode.ERROR,
                            t.toString()
                        )
                    )
                }
            }
        }
    }

    /**
     * MUST be robust against replay attacks.
     *
     * @warning MUST be called under processing_mutex
     */
    private suspend fun process_one_locked(
        purchase: Purchase
    ) {

        val purchase_token = purchase.purchaseToken

        // A token that was already granted returns here, so delivering the same purchase again
        // from either path grants nothing twice.
        if (
            ProcessedPurchaseStore.contains(
                context,
                purchase_token
            )
        ) {
            return
        }

        when (purchase.purchaseState) {
            // 0: Unspecified purchase state
            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                // Unspecified purchases are skipped without recording the token, so a later pass
                // sees them again.
                return
            }

            // Payment not completed yet; report it and stop here.
            Purchase.PurchaseState.PENDING -> {
                mut_events.tryEmit(
                    Event.PurchasePending(purchase.products.firstOrNull())
                )
                return
            }

            // We are able to continue further.
            else -> {}
        }

        // 1: The user has completed the purchase/payment process.
        //
        // Server verification is authoritative; it also saves the
        // purchase record.
        val record = PurchaseRecord.try_from(purchase)

        // The outcome picks exactly one of three branches below; only Accepted carries the
        // server's purchase time and server clock.
        val verified = server.verify_and_save(context, record)

        when (verified) {
            is VerifyOutcome.Rejected -> {
                // Nothing is acknowledged or recorded for a rejected purchase, so every later
                // reconcile() verifies it again.
                mut_events.tryEmit(
                    Event.Failure("verify",
                        BillingClient.BillingResponseCode.ERROR,
                        "rejected: ${verified.reason}"
                    )
                )
                return
            }
            // Nothing is granted and nothing is acknowledged, so a later
            // reconcile() retries end-to-end once verification is possible.
            is VerifyOutcome.Unreachable -> {
                mut_events.tryEmit(
                    Event.Failure(
                        "verify",
                        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                        verified.cause.toString()
                    )
                )
                return
            }

            is VerifyOutcome.Accepted -> {
                // 1.a Acknowledge the purchase if it is not yet acknowledged.
                if (!purchase.isAcknowledged) {
                    // Up to 5 tries, waiting 1, 2, 4 and 8 s between them, so about 15 s of delay
                    // before giving up.
                    val acknowledged = retry_with_backoff {
                        acknowledge_await(
                            client,
                            purchase_token
                        )
                    }
                    if (!acknowledged) {
                        mut_events.tryEmit(
                            Event.Failure(
                                "acknowledge",
                                BillingClient.BillingResponseCode.ERROR,
                                "acknowledgment kept failing"
                            )
                        )
                        // Returning before the grant leaves the token unrecorded, so reconcile()
                        // repeats the whole path later.
                        return
                    }
                }

                // 1.b Premium expires 366 days after purchase.
                //
                // The purchase time comes from the server's verification
                // result.
                //
                // NOTE: Check against the *server* clock, not the device clock.
                val expires_at_millis =
                    verified.purchase_time_millis + PREMIUM_VALIDITY_MILLIS

                // Example: a purchase at time T expires at T + 31,622,400,000; a server time
                // exactly equal to that already counts as expired because of >=.
                if (verified.server_time.value >= expires_at_millis) {
                    mut_events.tryEmit(
                        Event.PurchaseExpired(
                            expired_at_millis = expires_at_millis,
                            purchase_token = purchase_token,
                            product_id = purchase.products.firstOrNull()
                        )
                    )
                    return
                }

                // 1.c Grant premium rights from the server's proof, then
                // mark the purchase as processed so a replay (from this path
                // or from reconcile()) cannot double-grant.
                entitlements.grant(context, verified)

                // The token is recorded only after grant() returns, so if grant() throws,
                // process_all reports the error and the purchase is retried later.
                ProcessedPurchaseStore.add(context, purchase_token)

                mut_events.tryEmit(
                    Event.PurchaseVerified(record)
                )
            }
        }
    }

    /**
     * Pairs the billing result with the details result, which may be null; refresh_products treats
     * null as a failure.
     */
    private suspend fun query_product_details_await(
        params: QueryProductDetailsParams
    ): Pair<BillingResult, QueryProductDetailsResult?> =
        suspendCancellableCoroutine { cont ->
            client.queryProductDetailsAsync(
                params
            ) { result, details -> cont.resume(Pair(result, details)) }
        }

    private suspend fun query_purchases_await(
        params: QueryPurchasesParams
    ): Pair<BillingResult, List<Purchase>> =
        suspendCancellableCoroutine { cont ->
            client.queryPurchasesAsync(params) { result, purchases -> cont.resume(Pair(result, purchases)) }
        }

    /**
     * Delays follow attempt indices 0 to 3 as 1000, 2000, 4000 and 8000 ms, with none after the
     * last attempt. The 30 s cap applies only from the sixth delay on, where 32,000 becomes
     * 30,000. Returns false once every attempt has failed.
     */
    private suspend fun retry_with_backoff(
        max_attempts: Int = 5,
        call: suspend () -> BillingResult
    ): Boolean {
        var delay_millis = 1_000L
        repeat(max_attempts) { attempt ->
            val code = call().responseCode
            if (code == BillingClient.BillingResponseCode.OK) return true
            // ITEM_ALREADY_OWNED counts as success (no retry).
            if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) return true
            // ITEM_NOT_OWNED counts as success too (no retry).
            if (code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) return true

            if (attempt < max_attempts - 1) {
                delay(delay_millis)
                delay_millis = (delay_millis * 2).coerceAtMost(30_000L)
            }
        }
        return false
    }

    private fun schedule_reconnect() {
        // A retry is already pending.
        if (reconnect_job?.isActive == true) {
            return
        }
        // The shift exponent is capped at 4, giving 1, 2, 4, 8 s and then 16 s for every later
        // attempt.
        val backoff =
            (1000L shl reconnect_attempts.coerceAtMost(4)).coerceAtMost(30_000L)
        reconnect_attempts++
        val delayMs = backoff + kotlin.random.Random.nextLong(0, 500)
        reconnect_job = app_scope.launch {
            delay(delayMs)
            // Goes through the same guard in connect(), so a reconnect that fires after setup has
            // already succeeded does nothing.
            connect()
        }
    }

    fun connect() {
        if (
            mut_connection_state.value == ConnectionState.READY ||
            mut_connection_state.value == ConnectionState.CONNECTING
        ) {
            // Skipping while CONNECTING stops concurrent await_ready calls from starting parallel
            // connections; UNAVAILABLE and DISCONNECTED both retry.
            return
        }

        mut_connection_state.value = ConnectionState.CONNECTING

        client.startConnection(
            object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    // Fires when an established service connection drops, not when setup fails.
                    mut_connection_state.value = ConnectionState.DISCONNECTED
                    schedule_reconnect()
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            // Resetting here makes the next outage start its backoff again at 1 s.
                            reconnect_attempts = 0
                            
                            mut_connection_state.value = ConnectionState.READY

                            // Load the products and apply any purchases
                            // not yet processed.
                            app_scope.launch {
                                // Runs sequentially in one coroutine, so reconcile() starts only
                                // after the product query finishes, whatever its result.
                                refresh_products()
                                reconcile()
                            }
                        }

                        BillingClient
                            .BillingResponseCode
                            .BILLING_UNAVAILABLE -> {
                            // No reconnect is scheduled here; the state stays UNAVAILABLE until
                            // something calls connect() again, for example await_ready.
                            mut_connection_state.value = ConnectionState.UNAVAILABLE
                        }

                        else -> {
                            mut_connection_state.value = ConnectionState.DISCONNECTED
                            schedule_reconnect()
                        }
                    }
                }
            }
        )
    }

    /**
     * The store check only logs, and consumption goes ahead either way. Returns false when the
     * client is not ready or all consume attempts fail. The token is not removed from
     * ProcessedPurchaseStore.
     */
    suspend fun consume_purchase(purchase_token: String): Boolean {
        if (!ProcessedPurchaseStore.contains(context, purchase_token)) {
            Log.i(TAG, "consume_purchase(): token was never verified and granted: $purchase_token")
        }

        if (!await_ready()) {
            return false
        }

        return retry_with_backoff {
            consume_await(client, purchase_token)
        }
    }

    override fun onPurchasesUpdated(
        result: BillingResult,
        purchases: List<Purchase>?
    ) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val purchases = purchases
                // An OK result with a null or empty list produces no event.
                if (!purchases.isNullOrEmpty()) {
                    // Launched so the client's callback thread is not blocked; the mutex in
                    // process_all queues this batch behind any running reconcile().
                    app_scope.launch { process_all(purchases) }
                }
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                mut_events.tryEmit(Event.PurchaseCanceled)
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Asks the store which purchases are owned: unrecorded ones get processed, and
                // recorded ones are reported as awaiting consumption.
                app_scope.launch {
                    reconcile()
                }
                return
            }

            else -> {
                mut_events.tryEmit(
                    Event.Failure(
                        "onPurchasesUpdated",
                        result.responseCode,
                        Objects.requireNonNull(result.debugMessage)
                    )
                )
            }
        }
    }

    /**
     * Looks up the cached details first and refreshes only on a miss. A true result means only
     * that the flow launched; the purchase outcome arrives later through onPurchasesUpdated and
     * events.
     */
    suspend fun purchase(activity: Activity, product_id: ProductId): Boolean {
        val product_details =
            mut_products.value.firstOrNull { it.productId == product_id.value }
                ?: run {
                    if (refresh_products()) {
                        mut_products.value.find {
                            it.productId == product_id.value
                        }
                    } else {
                        null
                    }
                }

        if (product_details == null) {
            mut_events.tryEmit(
                Event.Failure(
                    "purchase",
                    BillingClient.BillingResponseCode.ERROR,
                    "Unknown product: ${product_id.value}"
                )
            )
            return false
        }

        val product_details_params = BillingFlowParams
            .ProductDetailsParams
            .newBuilder()
            .setProductDetails(product_details)
            .build()

        val billing_flow_params = BillingFlowParams
            .newBuilder()
            .setProductDetailsParamsList(
                listOf(product_details_params)
            )
            .build()

        // The billing flow is launched on the main dispatcher because it shows UI over the given
        // activity.
        val result = withContext(Dispatchers.Main) {
            client.launchBillingFlow(activity, billing_flow_params)
        }

        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            mut_events.tryEmit(
                Event.Failure(
                    "purchase",
                    result.responseCode,
                    Objects.requireNonNull(result.debugMessage)
                )
            )

            return false
        }

        return true
    }

    /**
     * Holds the lock across both the query and the processing, so purchases delivered meanwhile by
     * onPurchasesUpdated wait until this pass ends.
     */
    suspend fun reconcile() {
        if (!await_ready()) return

        processing_mutex.withLock {
            // Only INAPP purchases are queried, matching the product type used for the product
            // list.
            val (result, purchases) = query_purchases_await(
                QueryPurchasesParams
                    .newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )

            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                mut_events.tryEmit(
                    Event.Failure(
                        "reconcile",
                        result.responseCode,
                        Objects.requireNonNull(result.debugMessage)
                    )
                )
                return
            }

            for (purchase in purchases) {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        // Already verified and granted, awaiting
                        // consumption.
                        if (
                            ProcessedPurchaseStore
                                .contains(
                                    context,
                                    purchase.purchaseToken
                                )
                        ) {
                            mut_events.tryEmit(
                                Event.PurchaseAwaitingConsumption(
                                    purchase
                                )
                            )
                        } else {
                            // Called directly because this function already holds
                            // processing_mutex; going through process_all would deadlock on the
                            // non-reentrant mutex.
                            process_one_locked(purchase)
                        }
                    }

                    Purchase.PurchaseState.PENDING -> {
                        // Pending purchases produce only an event here and are not recorded, so
                        // each pass reports them again until they complete.
                        mut_events.tryEmit(
                            Event.PurchasePending(
                                purchase.products.firstOrNull()
                            )
                        )
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Returns false when the client is not ready or the query fails, and the previous product list
     * is then left unchanged.
     */
    suspend fun refresh_products(): Boolean {
        if (!await_ready()) return false

        // Builds one INAPP query entry for each configured product id.
        val params = QueryProductDetailsParams
            .newBuilder()
            .setProductList(
                product_ids
                    .map {
                        QueryProductDetailsParams
                            .Product
                            .newBuilder()
                            .setProductId(it.value)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    }
            )
            .build()

        val (result, query_product_details_result) =
            query_product_details_await(params)

        if (
            result.responseCode !=
            BillingClient.BillingResponseCode.OK
            || query_product_details_result == null
        ) {
            mut_events.tryEmit(
                Event.Failure(
                    "refresh_products",
                    result.responseCode,
                    Objects.requireNonNull(result.debugMessage)
                )
            )
            return false
        }

        // Replaces the whole list; a null details list becomes an empty list.
        mut_products.value =
            query_product_details_result.productDetailsList
                ?: emptyList()

        return true
    }

    fun shutdown() {
        // Cancelling the pending reconnect first stops it from reopening the connection just ended
        // below.
        reconnect_job?.cancel()
        client.endConnection()
        mut_connection_state.value = ConnectionState.DISCONNECTED
    }
}

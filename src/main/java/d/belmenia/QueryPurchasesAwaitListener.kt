/*
 * Turns the purchases query callback into the resumption of a coroutine.
 */
package d.belmenia

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class QueryPurchasesAwaitListener(
    private val continuation: CancellableContinuation<Pair<BillingResult, List<Purchase>>>
) : PurchasesResponseListener {

    override fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) {
        // Resumes only while active and passes the BillingResult and the purchase list on together
        // as one pair.
        if (continuation.isActive) continuation.resume(result to purchases)
    }
}

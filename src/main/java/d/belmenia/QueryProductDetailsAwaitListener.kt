/*
 * Turns the product-details callback into the resumption of a suspended coroutine.
 */
package d.belmenia

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class QueryProductDetailsAwaitListener(
    private val continuation: CancellableContinuation<Pair<BillingResult, QueryProductDetailsResult>>
) : ProductDetailsResponseListener {

    override fun onProductDetailsResponse(
        result: BillingResult,
        queryResult: QueryProductDetailsResult
    ) {
        // Both results are passed on as one pair, so the caller sees the BillingResult and the
        // details together. A cancelled continuation is not resumed.
        if (continuation.isActive) continuation.resume(result to queryResult)
    }
}

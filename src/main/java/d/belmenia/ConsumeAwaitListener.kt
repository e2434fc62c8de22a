/*
 * Turns the billing library's consume callback into the resumption of a coroutine. The purchase
 * token is dropped and only the BillingResult is passed on.
 */
package d.belmenia

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConsumeAwaitListener(
    private val continuation: CancellableContinuation<BillingResult>
) : ConsumeResponseListener {

    override fun onConsumeResponse(result: BillingResult, purchaseToken: String) {
        if (continuation.isActive) continuation.resume(result)
    }
}

/*
 * Turns the billing library's acknowledge callback into the resumption of a suspended coroutine.
 */
package d.belmenia

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class AcknowledgeAwaitListener(
    private val continuation: CancellableContinuation<BillingResult>
) : AcknowledgePurchaseResponseListener {

    override fun onAcknowledgePurchaseResponse(result: BillingResult) {
        // Resumes only while active, so a cancelled or already resumed continuation is left alone.
        if (continuation.isActive) continuation.resume(result)
    }
}

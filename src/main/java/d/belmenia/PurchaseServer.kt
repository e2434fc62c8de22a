/*
 * Declares a suspending call that verifies and saves a purchase record.
 */
package d.belmenia

import android.content.Context

interface PurchaseServer {
    suspend fun verify_and_save(
        context: Context,
        record: PurchaseRecord,
    ): VerifyOutcome
}

/*
 * Maps the billing library's integer purchase states to typed values. Unrecognised integers are
 * kept in Unknown, so the raw number still round-trips through Nairud.
 */
package d.belmenia

import com.android.billingclient.api.Purchase

import d.nairud.Nairud

sealed class PurchaseState(val raw: Int) {
    object Purchased : PurchaseState(Purchase.PurchaseState.PURCHASED)
    object Pending : PurchaseState(Purchase.PurchaseState.PENDING)
    object Unspecified : PurchaseState(Purchase.PurchaseState.UNSPECIFIED_STATE)

    class Unknown(raw: Int) : PurchaseState(raw)

    fun to_nairud(): Nairud = Nairud.Companion.from(raw)

    companion object {
        /**
         * Searches the three known states by raw value. An unlisted code such as 99 becomes
         * Unknown(99).
         */
        fun try_from(state: Int): PurchaseState =
            listOf(
                Purchased,
                Pending,
                Unspecified,
            ).find { it.raw == state }
                ?: Unknown(state)

        fun try_from_nairud(n: Nairud): PurchaseState = try_from(n.as_int)
    }
}

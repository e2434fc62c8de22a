/*
 * Holds the fields of a billing-library Purchase and converts them to and from a Nairud map keyed
 * by Key constants. try_from builds a record from a Purchase and rejects duplicate product IDs.
 * to_nairud writes every field, and try_from_nairud reads each one back under the same key.
 */
package d.belmenia

import com.android.billingclient.api.Purchase

import d.nairud.Bytes
import d.nairud.Nairud

data class PurchaseRecord(
    val purchase_token: String,
    val order_id: String?,
    val purchase_time_millis: Long,
    val product_ids: List<String>,
    val quantity: Int,
    val purchase_state: PurchaseState,
    val package_name: String,
) {
    fun to_nairud(): Nairud = Nairud.Companion.from(
        mapOf(
            Key.PURCHASE_TOKEN.key to Nairud.Companion.from(purchase_token),
            Key.ORDER_ID.key to Nairud.Companion.from(order_id),
            Key.PURCHASE_TIME_MILLIS.key to Nairud.Companion.from(purchase_time_millis),
            Key.PRODUCT_IDS.key to Nairud.Companion.from(
                product_ids.map(
                    Nairud.Companion::from
                )
            ),
            Key.QUANTITY.key to Nairud.Companion.from(quantity),
            Key.PURCHASE_STATE.key to purchase_state.to_nairud(),
            Key.PACKAGE_NAME.key to Nairud.Companion.from(package_name),
        )
    )

    enum class Key {
        PURCHASE_TOKEN,
        ORDER_ID,
        PURCHASE_TIME_MILLIS,
        PRODUCT_IDS,
        QUANTITY,
        PURCHASE_STATE,
        PACKAGE_NAME,
        ;

        // Keys come from the ordinal, so new constants must go at the end to keep stored maps
        // readable.
        val key: Bytes by lazy { Bytes.Companion.one_byte_key(ordinal.toByte()) }
    }

    companion object {
        /**
         * Every field except ORDER_ID is read with !!, so a missing entry throws. An absent
         * ORDER_ID gives a null order_id.
         */
        fun try_from_nairud(n: Nairud): PurchaseRecord {
            val kv = n.as_map

            val purchase_token = kv[Key.PURCHASE_TOKEN.key]!!.as_str
            val order_id = kv[Key.ORDER_ID.key]?.map { it.as_str }
            val purchase_time_millis = kv[Key.PURCHASE_TIME_MILLIS.key]!!.as_long
            val product_ids = kv[Key.PRODUCT_IDS.key]!!.as_array.map { it.as_str }
            val quantity = kv[Key.QUANTITY.key]!!.as_int
            val purchase_state = PurchaseState.Companion.try_from_nairud(kv[Key.PURCHASE_STATE.key]!!)
            val package_name = kv[Key.PACKAGE_NAME.key]!!.as_str

            return PurchaseRecord(
                purchase_token = purchase_token,
                order_id = order_id,
                purchase_time_millis = purchase_time_millis,
                product_ids = product_ids,
                quantity = quantity,
                purchase_state = purchase_state,
                package_name = package_name,
            )
        }

        fun try_from(p: Purchase): PurchaseRecord {
            val productIds = p.products

            // Comparing the list size with the set size finds repeats. For example, [a, b, a] has
            // size 3 but its set has size 2, so this throws.
            if(productIds.size != productIds.toSet().size) {
                throw IllegalArgumentException("Found duplicate product IDs: $productIds")
            }

            return PurchaseRecord(
                purchase_token = p.purchaseToken!!,
                order_id = p.orderId,
                purchase_time_millis = p.purchaseTime,
                product_ids = productIds,
                quantity = p.quantity,
                purchase_state = PurchaseState.Companion.try_from(p.purchaseState),
                package_name = p.packageName!!,
            )
        }
    }
}

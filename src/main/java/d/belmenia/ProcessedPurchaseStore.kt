/*
 * Keeps a set of purchase tokens that have already been processed, stored as one array under a
 * single config key. Each add reloads the whole set, appends the token and rewrites the array.
 * contains reloads the set on every call.
 */
package d.belmenia

import android.content.Context

import app.cfg.Cfg
import app.cfg.ShitCfg
import d.nairud.Bytes
import d.nairud.Nairud

object ProcessedPurchaseStore {
    @JvmStatic
    private fun cfg(context: Context): Cfg = ShitCfg(
        context = context,
        file_name = "dick-billing::processed-purchase-store",
    )

    @JvmStatic
    suspend fun contains(context: Context, purchase_token: String): Boolean =
        load_purchase_tokens(context).contains(purchase_token)

    @JvmStatic
    suspend fun add(context: Context, purchase_token: String) {
        val cfg = cfg(context)

        // Adding to a Set leaves it unchanged if the token is already present, so a repeated add
        // rewrites the same array.
        val serialized = Nairud.from((load_purchase_tokens(context) + purchase_token).map { token ->
            Nairud.from(
                token
            )
        })

        cfg.set(
            Key.PURCHASE_TOKENS.key,
            serialized,
        )
    }

    @JvmStatic
    private suspend fun load_purchase_tokens(context: Context): Set<String> {
        val cfg = cfg(context)
        val raw = cfg.get(Key.PURCHASE_TOKENS.key)

        // When nothing is stored under the key yet, this returns an empty set.
        return raw?.map { tokens -> tokens.as_array.map { it.as_str }.toSet() } ?: emptySet()
    }

    enum class Key {
        PURCHASE_TOKENS,
        ;

        /**
         * The key comes from the ordinal, so reordering these constants changes which stored entry
         * is read.
         */
        val key: Bytes by lazy { Bytes.Companion.one_byte_key(ordinal.toByte()) }

    }
}

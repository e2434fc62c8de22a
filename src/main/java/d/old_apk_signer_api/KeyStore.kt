/*
 * Holds a named key store blob and converts it to and from a Nairud map whose one-byte keys come
 * from the Key enum ordinals. to_nairud and try_from_nairud share these keys, so reordering Key
 * entries changes the encoded format.
 */
package d.old_apk_signer_api

import d.nairud.Bytes
import d.nairud.Nairud

class KeyStore(val name: String, val data: ByteArray) {
    enum class Key {
        NAME,
        DATA,
        ;

        val key by lazy { Bytes.one_byte_key(ordinal.toByte()) }
    }

    /**
     * Two key stores are equal when their data is equal; the name is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is KeyStore && data.contentEquals(other.data)
    }

    override fun hashCode() = data.contentHashCode()

    fun to_nairud(): Nairud {
        return Nairud.from(
            mapOf(
                Key.NAME.key to Nairud.from(name),
                Key.DATA.key to Nairud.from(data),
            )
        )
    }

    companion object {
        fun try_from_nairud(n: Nairud): KeyStore {
            val asMap = n.as_map
            // If either the NAME or DATA entry is missing, the !! throws a NullPointerException
            // rather than returning null.
            val name = asMap[Key.NAME.key]!!.as_str
            val data = asMap[Key.DATA.key]!!.as_blob.materialize()
            return KeyStore(
                name = name,
                data = data,
            )
        }
    }
}

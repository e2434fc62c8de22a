/*
 * Converts an ML-KEM-1024 key pair to and from a Nairud map whose entries use one-byte keys; the
 * private constructor leaves try_from_nairud as the only way to build one.
 */
package d.kargadan

import d.argon2.MlKem1024
import d.nairud.Bytes
import d.nairud.Nairud

/**
 * Holds an ML-KEM-1024 private and public key.
 */
class MlKemKeyPair private constructor(private val private_key: MlKem1024.PrivateKey, private val public_key: MlKem1024.PublicKey) {

    enum class Key(keyValue: Int) {
        PRIVATE_KEY(0x77),
        PUBLIC_KEY(0x71),
        ;

        val key: Bytes = Bytes.one_byte_key(keyValue.toByte())
    }

    /**
     * Writes both keys into a two-entry map; try_from_nairud reads back the same two keys.
     */
    fun to_nairud(): Nairud = Nairud.from(
            mapOf(
                    Key.PRIVATE_KEY.key to Nairud.from(private_key.data),
                    Key.PUBLIC_KEY.key to Nairud.from(public_key.data)
            )
    )

    /* Hands out a copy so the stored key cannot be altered */
    fun private_key(): MlKem1024.PrivateKey = MlKem1024.PrivateKey(private_key.data.copyOf())

    companion object {
        @JvmStatic
        fun try_from_nairud(n: Nairud): MlKemKeyPair {
            // A map missing either key makes !! throw NullPointerException.
            val as_map = n.as_map
            return MlKemKeyPair(
                    MlKem1024.PrivateKey(as_map[Key.PRIVATE_KEY.key]!!.as_blob.materialize()),
                    MlKem1024.PublicKey(as_map[Key.PUBLIC_KEY.key]!!.as_blob.materialize()))
        }
    }
}

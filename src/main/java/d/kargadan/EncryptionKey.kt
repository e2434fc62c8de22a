/*
 * Holds a secret that moves forward one step per next call, replacing it with its SHA3_256 hash
 * and returning a copy. clone copies the bytes, so each copy advances on its own.
 */
package d.kargadan

import d.argon2.MlKem1024
import d.zeros.keccak.Hash

class EncryptionKey(
    private var key: MlKem1024.SharedSecret
) {
    fun clone(): EncryptionKey =
        EncryptionKey(
            MlKem1024.SharedSecret(
                key.data.copyOf(key.data.size)
            )
        )




    fun next(): MlKem1024.SharedSecret {
        key = MlKem1024
            .SharedSecret(HASH.hash(key.data))
        return MlKem1024.SharedSecret(
            key.data.copyOf(key.data.size)
        )
    }

    companion object {
        @JvmStatic
        private val HASH: Hash = Hash.SHA3_256
    }
}

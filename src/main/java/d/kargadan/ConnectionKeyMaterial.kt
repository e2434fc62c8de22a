/*
 * Derives a shared EncryptionKey from a hybrid of ML-KEM-1024 and X448 key agreement. The client
 * calls make with the peer's PublicKey and its own X448 key pair, and gets both the material to
 * send and its EncryptionKey. The holder of the matching Key rebuilds that material with
 * try_from_nairud and calls make_encryption_key to reach the same EncryptionKey. Both paths pass
 * the ML-KEM secret and the X448 shared key to one private hash step, so the two sides agree only
 * while they feed it the same inputs in the same order.
 */
package d.kargadan

import d.argon2.MlKem1024
import d.argon2.X448
import d.nairud.Bytes
import d.nairud.Nairud
import d.zeros.keccak.Hash

class ConnectionKeyMaterial private constructor(
    val ml_kem_cipher_text: MlKem1024.CipherText,
    val client_x448_public_key: X448.Raw
) {
    /**
     * Decapsulating with the Key's ML-KEM private key recovers the secret that make encapsulated.
     * X448 between the Key's pair and the client's public key gives the value the client computed
     * with the reverse pair.
     */
    fun make_encryption_key(key: Key): EncryptionKey =
        make_encryption_key(
            MlKem1024.decapsulate(
                key.ml_kem_key_pair.private_key(), ml_kem_cipher_text
            ),
            key
                .x448_key_pair
                .form_shared_key(
                    client_x448_public_key
                ).data
        )

    fun to_nairud(): Nairud =  // @formatter:off
        Nairud.from(
            mapOf(
                DataKey.ML_KEM_CIPHER_TEXT.key to Nairud.from(
                    ml_kem_cipher_text.data
                ),
                DataKey.CLIENT_X448_PUBLIC_KEY.key to Nairud.from(
                    client_x448_public_key.data
                )
            )
        ) // @formatter:on

    /**
     * One-byte map keys for the encoded form; try_from_nairud looks fields up by these values, so
     * both ends must use the same numbers.
     */
    enum class DataKey(value: Int) {
        ML_KEM_CIPHER_TEXT
            (0x9E)
        ,
        CLIENT_X448_PUBLIC_KEY
            (0x82);

        val key: Bytes=Bytes.one_byte_key(value.toByte())
    }

    companion object {
        @JvmStatic
        fun make(
            public_key: PublicKey, client_x448_key_pair: X448.KeyPair
        ): kotlin.Pair<ConnectionKeyMaterial, EncryptionKey> {
            // The first element is the ciphertext that travels in the material; the second is the
            // shared secret, which stays local and only feeds the key hash.
            val cipher_shared = MlKem1024
                .encapsulate(
                    public_key
                        .ml_kem_public_key
                )
            val cipher_text =
                cipher_shared.first
            val ml_kem_shared_secret =
                cipher_shared.second

            return ConnectionKeyMaterial(
                cipher_text,
                client_x448_key_pair.public_key()
            ) to make_encryption_key(
                ml_kem_shared_secret,
                client_x448_key_pair
                    .form_shared_key(
                        public_key
                            .x448_public_key
                    ).data
            )
        }

        /**
         * Hashes the ML-KEM secret first and the X448 key second. Both callers use this order, so
         * swapping it on one side only would give each side a different key.
         */
        @JvmStatic
        private fun make_encryption_key(
            ml_kem_shared_secret: MlKem1024.SharedSecret,
            x448_shared_key: ByteArray
        ): EncryptionKey =
            EncryptionKey(
                MlKem1024.SharedSecret(
                    KEY_HASH
                        .hash(arrayOf(
                            ml_kem_shared_secret.data,
                            x448_shared_key
                        ))
                )
            )

        /**
         * A missing field fails at the !! with a NullPointerException.
         */
        @JvmStatic
        fun try_from_nairud(n: Nairud): ConnectionKeyMaterial {
            val m = n.as_map
            return ConnectionKeyMaterial(
                MlKem1024
                    .CipherText(
                        m
                            [
                                DataKey
                                    .ML_KEM_CIPHER_TEXT
                                    .key
                            ]!!
                            .as_blob
                            .materialize()
                    )
                ,
                X448.Raw(
                    m
                        [
                            DataKey
                                .CLIENT_X448_PUBLIC_KEY
                                .key
                        ]!!
                        .as_blob
                        .materialize()
                )
            )
        }


        @JvmStatic
        private val KEY_HASH: Hash = Hash.SHA3_256
        const val NAIRUD_SIZE = 1_643
    }
}

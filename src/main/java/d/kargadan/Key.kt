/*
 * Loads a Key, made of a name, an optional note, an ML-KEM key pair and an X448 key pair, from a
 * stream of three values read in order. The first value must equal FILE_ID. The second is returned
 * as a Long alongside the key. The third is the key map. ConnectionKeyMaterial uses the two
 * internal key pairs to recover the connection's EncryptionKey.
 */
package d.kargadan

import d.argon2.X448
import d.nairud.Bytes
import d.nairud.DecodeOptions
import d.nairud.Nairud
import java.io.InputStream

class Key private constructor(
    val name: String,
    val note: String?,
    internal val ml_kem_key_pair: MlKemKeyPair,
    internal val x448_key_pair: X448.KeyPair
) {
    enum class DataKey(value: Int) {
        NAME(0xCD), NOTE(0x30), ML_KEM_KEY_PAIR(0x7D), X448_KEY_PAIR(0x96);

        val key: Bytes = Bytes.one_byte_key(value.toByte())
    }

    companion object {
        /**
         * Opens the resource through load_res and hands the stream to decode_key_stream.
         */
        @JvmStatic
        fun decode_key_file(res: String): Pair<Long, Key> =
            load_res(res, Companion::decode_key_stream)

        /**
         * The reads must happen in this order because each decode takes the next value from the
         * same stream. If the first blob differs from FILE_ID, require throws an
         * IllegalArgumentException before anything else is read.
         */
        @JvmStatic
        fun decode_key_stream(
            input_stream: InputStream
        ): Pair<Long, Key> {
            require(
                Nairud
                    .decode(
                        input_stream,
                        DecodeOptions(
                            Key
                                .FILE_ID
                                .size
                        )
                    )
                    .as_blob
                    .materialize()
                    .contentEquals(FILE_ID)
            )
            return Nairud
                .decode(input_stream, DecodeOptions(0))
                .as_long to try_from_nairud(
                Nairud.decode(
                    input_stream,
                    NO_LIMIT_DECODE_OPTIONS
                )
            )
        }

        /**
         * The X448 entry is an array whose index 0 holds the private key and index 1 the public
         * key. The public key derived from the private key must match the stored one, or require
         * throws.
         */
        @JvmStatic
        fun try_from_nairud(n: Nairud): Key {
            val m = n.as_map
            val x448 = m[DataKey.X448_KEY_PAIR.key]!!.as_array
            val x448KeyPair =
                X448.KeyPair.from_raw_private_key(
                    X448.Raw(
                        x448[0]
                            .as_blob
                            .materialize()
                    )
                )
            require(
                x448KeyPair.public_key().data
                    .contentEquals(
                        x448[1]
                            .as_blob
                            .materialize()
                    )
            )
            return Key(
                m[DataKey.NAME.key]!!.as_str,
                m[DataKey.NOTE.key]!!.map { it.as_str },
                MlKemKeyPair.try_from_nairud(
                    m[
                            DataKey.ML_KEM_KEY_PAIR
                                .key
                    ]!!
                ),
                x448KeyPair
            )
        }

        /**
         * Compared byte for byte with the first blob of every key stream. Changing it makes
         * existing key files fail to load.
         */
        @JvmStatic
        internal val FILE_ID: ByteArray = byteArrayOf(
            -124,
            -44,
            63,
            20,
            109,
            -112,
            96,
            32,
            79,
            -27,
            6,
            -4,
            -107,
            -113,
            126,
            89
        )
    }
}

/*
 * Seals a payload with XChaCha20-Poly1305 and keeps the nonce, ciphertext and tag with a Kind and
 * a Compression value. encrypt stores the data exactly as given and only records the compression,
 * so compressing before and decompressing after is the caller's job. to_nairud writes a map of
 * five one-byte-keyed fields, and try_from_nairud reads it back. decrypt needs the same key that
 * encrypt used.
 */
package d.kargadan

import d.argon2.MlKem1024
import d.argon2.Poly1305
import d.nairud.Bytes
import d.nairud.Nairud

class EncryptedMessage private constructor(
    val kind: Kind,
    private val nonce: Poly1305.XChacha20.Nonce,
    private val data: ByteArray,
    val compression: Compression,
    private val tag: Poly1305.Tag
) {
    /**
     * Returns the plaintext still in the form that compression names. No associated data is
     * passed, which matches what encrypt uses.
     */
    fun decrypt(key: Poly1305.Key): ByteArray =  // @formatter:off
        Poly1305
            .XChacha20
            .decrypt(
                key,
                nonce,
                Poly1305.NO_AAD,
                tag,
                data
            ) // @formatter:on

    fun to_nairud(): Nairud =  // @formatter:off
        Nairud.from(
            mapOf(
                DataKey.KIND.key to kind.to_nairud(),
                DataKey.NONCE
                    .key to Nairud.from(nonce.data),
                DataKey.DATA.key to Nairud.from(data),
                DataKey.COMPRESSION
                    .key to compression
                                          .to_nairud(),
                DataKey.TAG.key to Nairud.from(tag.data)
            )
        ) // @formatter:on

    /**
     * The encoded map keys. try_from_nairud requires all five to be present.
     */
    enum class DataKey(
        value: Int
    ) {
        KIND(0xB2), NONCE(0x6A), DATA(0x60), COMPRESSION(0xA6), TAG(0x95);

        val key: Bytes=Bytes.one_byte_key(value.toByte())
    }

    /**
     * Written as its ordinal, so COMPLETE is 0, CHUNK 1 and LAST_CHUNK 2. New entries have to go
     * at the end, or stored messages decode to the wrong kind.
     */
    enum class Kind {
        COMPLETE,
        CHUNK,
        LAST_CHUNK;

        fun to_nairud(): Nairud = Nairud.from(this.ordinal)

        companion object {
            @JvmStatic
            fun try_from_nairud(n: Nairud): Kind {
                val asInt = n.as_int
                // @formatter:off
                return Kind
                        .entries
                        .firstOrNull {
                            it.ordinal == asInt
                        } ?: throw RuntimeException(
                            "Unknown Kind: $asInt"
                        ) // @formatter:on
            }
        }
    }

    companion object {
        @JvmStatic
        fun encrypt(
            kind: Kind,
            key: Poly1305.Key,
            nonce: Poly1305.XChacha20.Nonce,
            data: ByteArray,
            compression: Compression
        ): EncryptedMessage {
            // encrypt gives the ciphertext first and the tag second. A nonce must not be used
            // twice with the same key, as XChaCha20 requires.
            val encrypted = Poly1305
                .XChacha20
                .encrypt(
                    key,
                    nonce,
                    Poly1305.NO_AAD,
                    data
                )
            return EncryptedMessage(
                kind,
                nonce,
                encrypted.first,
                compression,
                encrypted.second
            )
        }

        @JvmStatic
        fun try_from_nairud(
            n: Nairud
        ): EncryptedMessage {
            // A missing field throws a NullPointerException at its !!. An unknown kind or
            // compression number throws a RuntimeException.
            val m = n.as_map
            return EncryptedMessage(
                Kind
                    .try_from_nairud(
                        m[DataKey.KIND.key]!!
                    ),
                Poly1305.XChacha20.Nonce(
                    m
                        [DataKey.NONCE.key]!!
                        .as_blob
                        .materialize()
                ),
                m[DataKey.DATA.key]!!
                    .as_blob
                    .materialize(),
                Compression
                    .try_from_nairud(
                        m[
                                DataKey
                                    .COMPRESSION.key
                        ]!!
                    ),
                Poly1305.Tag(
                    m[DataKey.TAG.key]!!
                        .as_blob
                        .materialize()
                )
            )
        }


        const val MAX_HEADER_SIZE = 94
    }
}

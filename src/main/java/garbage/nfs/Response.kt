/*
 * Builds a response from a decoded Nairud map holding a status code, an optional message and an
 * optional payload. The map keys are single bytes taken from Key ordinals.
 */
package garbage.nfs

import d.nairud.Bytes
import d.nairud.Nairud

class Response private constructor(
    val code: Code,
    val message: String?,
    val data: Nairud?
) {
    enum class Code {
        OK,
        ERR,
        ;

        companion object {
            /**
             * Only "ok" and "err" are accepted; any other string throws IllegalStateException
             * through error.
             */
            fun try_from_nairud(n: Nairud): Code =
                when (val str = n.as_str) {
                    "ok" -> OK
                    "err" -> ERR
                    else -> error("Unknown code: $str")
                }
        }
    }

    enum class Key {
        CODE,
        MESSAGE,
        DATA,
        ;

        // Single-byte map key taken from the entry's position
        val key: Bytes by lazy { Bytes.one_byte_key(ordinal.toByte()) }
    }

    companion object {
        /**
         * A missing code entry throws NullPointerException from !!, while a missing message or
         * data entry becomes null.
         */
        fun try_from_nairud(n: Nairud): Response =
            n.as_map.run {
                Response(
                    code = Code.try_from_nairud(this[Key.CODE.key]!!),
                    message = this[Key.MESSAGE.key]?.map { it.as_str },
                    data = this[Key.DATA.key]
                )
            }
    }
}

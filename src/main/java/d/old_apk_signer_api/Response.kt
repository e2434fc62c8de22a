/*
 * Represents a reply with an OK or ERR code, an optional message and a payload, encoded as a
 * Nairud map whose one-byte keys come from Key ordinals. The err and ok helpers default the data
 * to Nairud.None. try_from_nairud reverses to_nairud, and the code is stored as its enum ordinal.
 */
package d.old_apk_signer_api

import d.nairud.Bytes
import d.nairud.Nairud

class Response(val code: Code, val message: String?, val data: Nairud) {
    enum class Code {
        OK,
        ERR,
        ;

        fun to_nairud() = Nairud.from(ordinal)

        companion object {
            fun try_from_nairud(n: Nairud): Code {
                val i0 = n.as_int
                // Ordinals outside the enum, such as 2, throw an IllegalStateException that names
                // the value.
                return values().getOrElse(i0) { error("Unknown code: $i0") }
            }
        }
    }

    enum class Key {
        CODE,
        MESSAGE,
        DATA,
        ;

        val key by lazy { Bytes.one_byte_key(ordinal.toByte()) }
    }

    fun to_nairud(): Nairud {
        return Nairud.from(
            mapOf(
                Key.CODE.key to code.to_nairud(),
                Key.MESSAGE.key to Nairud.from(message),
                Key.DATA.key to data,
            )
        )
    }

    companion object {
        fun err(message: String?) = err_with(message, Nairud.None)

        fun err_with(message: String?, data: Nairud) = Response(
            code = Code.ERR,
            message = message,
            data = data,
        )

        fun ok(message: String?) = ok_with(message = message, data = Nairud.None)

        fun ok_with(message: String?, data: Nairud) = Response(
            code = Code.OK,
            message = message,
            data = data,
        )

        fun try_from_nairud(n: Nairud): Response {
            val asMap = n.as_map
            val code = Code.try_from_nairud(asMap[Key.CODE.key]!!)
            // An absent MESSAGE yields null. CODE is the only required entry, and DATA falls back
            // to Nairud.None.
            val message = asMap[Key.MESSAGE.key]?.map { it.as_str }
            val data = asMap[Key.DATA.key] ?: Nairud.None
            return Response(
                code = code,
                message = message,
                data = data,
            )
        }
    }
}

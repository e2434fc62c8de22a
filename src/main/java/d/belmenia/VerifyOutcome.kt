/*
 * Models the result of a purchase check as Accepted, Rejected or Unreachable, and converts the
 * first two to and from a Nairud map. Encoding builds a map of fields under Key.DATA, next to a
 * Key.TYPE entry, in a top-level map. Decoding reads Key.TYPE first to choose which fields to read
 * from DATA. Unreachable has no encoded form: encoding it throws, and decoding never yields it.
 */
package d.belmenia

import d.nairud.Bytes
import d.nairud.Nairud

sealed interface VerifyOutcome {

    enum class Key {
        TYPE,
        DATA,

        PURCHASE_TIME_MILLIS,

        SERVER_TIME,

        REASON;

        /**
         * Each key is one byte equal to the ordinal (TYPE is 0, REASON is 4), so reordering or
         * inserting constants changes the encoded form.
         */
        val key: Bytes by lazy { Bytes.one_byte_key(ordinal.toByte()) }
    }

    enum class Type {
        ACCEPTED, REJECTED;

        companion object {
            fun try_from_nairud(n: Nairud): Type {
                // Only 0 (ACCEPTED) or 1 (REJECTED) is valid; any other index throws from the
                // entries lookup.
                return entries[n.as_int]
            }
        }

        fun to_nairud(): Nairud {
            return Nairud.from(this.ordinal)
        }
    }

    @JvmInline
    value class ServerTime(val value: Long)

    data class Accepted(
        val purchase_time_millis: Long,
        val server_time: ServerTime
    ): VerifyOutcome

    data class Rejected(
        val reason: String
    ): VerifyOutcome

    data class Unreachable(
        val cause: Throwable
    ): VerifyOutcome

    companion object {
        fun try_from_nairud(n: Nairud): VerifyOutcome {
            val map = n.as_map
            val data = map[Key.DATA.key]
            // A missing TYPE, DATA or field entry fails with a NullPointerException through the !!
            // checks instead of returning an outcome.
            val type = Type.try_from_nairud(map[Key.TYPE.key]!!)
            return when (type) {
                Type.ACCEPTED -> {
                    val data_m = data!!.as_map
                    val purchase_time = data_m[Key.PURCHASE_TIME_MILLIS.key]!!.as_long
                    val server_time = data_m[Key.SERVER_TIME.key]!!.as_long
                    Accepted(purchase_time_millis = purchase_time, server_time = ServerTime(server_time))
                }
                Type.REJECTED -> {
                    val reason = data!!.as_map[Key.REASON.key]!!.as_str
                    Rejected(reason = reason)
                }
            }
        }
    }

    fun to_nairud(): Nairud {
        val data: Nairud
        val type: Type
        when (this) {
            is Accepted -> {
                type = Type.ACCEPTED
                data = Nairud.from(mapOf(
                    Key.PURCHASE_TIME_MILLIS.key to Nairud.from(this.purchase_time_millis),
                    Key.SERVER_TIME.key to Nairud.from(this.server_time.value),
                ))
            }
            is Rejected -> {
                type = Type.REJECTED
                data = Nairud.from(mapOf(
                    Key.REASON.key to Nairud.from(this.reason),
                ))
            }
            is Unreachable -> {
                throw UnsupportedOperationException()
            }
        }

        return Nairud.from(mapOf(
            Key.TYPE.key to type.to_nairud(),
            Key.DATA.key to data
        ))
    }
}

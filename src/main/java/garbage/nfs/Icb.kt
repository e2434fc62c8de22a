/*
 * Converts an Icb, a time and a boolean flag, to and from a Nairud map whose keys are single bytes
 * taken from Key ordinals.
 */
package garbage.nfs

import d.nairud.Bytes
import d.nairud.Nairud

class Icb(val time: Long, val `data`: Boolean) {
    companion object {
        const val CACHE: Long = 1800000

        /**
         * Throws if either key is missing or its value is not a Nairud.
         */
        fun try_from_nairud(n: Nairud): Icb {
            val as_map = n.as_map

            val time = (as_map.get(Key.TIME.key) as Nairud).as_long

            val `data` = (as_map.get(Key.DATA.key) as Nairud).as_bool

            return Icb(
                time,
                `data`
            )
        }
    }

    enum class Key {
        TIME,

        DATA;

        /**
         * Keys follow declaration order, TIME as byte 0 and DATA as byte 1, so reordering the
         * constants changes the encoded form.
         */
        val key: Bytes by lazy {
            Bytes.one_byte_key(this.ordinal.toByte())
        }
    }

    fun to_nairud(): Nairud {
        return Nairud.from(mapOf(
            Key.TIME.key to Nairud.from(time),

            Key.DATA.key to Nairud.from(`data`)
        ))
    }
}

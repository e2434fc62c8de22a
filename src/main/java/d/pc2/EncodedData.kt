/*
 * Parses a Nairud map into a step and a payload, then reverses the Encoder transform on that
 * payload, returning raw bytes or UTF-8 text.
 */
package d.pc2

import d.nairud.Bytes
import d.nairud.Nairud

class EncodedData private constructor(
    private val step: Long,
    private val data: ByteArray,
) {
    fun decode(): ByteArray {
        return data.inputStream().use { Encoder.DECODE.encode_as_bytes(it, step) }
    }

    fun decode_to_str(): String {
        return String(decode(), Charsets.UTF_8)
    }

    companion object {
        fun decode_nairud(data: ByteArray): ByteArray =
            try_from_nairud(Nairud.decode(data, NO_LIMIT_DECODE_OPTIONS)).decode()

        fun decode_nairud_to_str(data: ByteArray): String =
            try_from_nairud(Nairud.decode(data, NO_LIMIT_DECODE_OPTIONS)).decode_to_str()

        fun try_from_nairud(n: Nairud): EncodedData {
            val as_map = n.as_map

            // Both keys must be present, or !! throws NullPointerException.
            val step = as_map[Key.STEP.key]!!.as_long
            val data = as_map[Key.DATA.key]!!.as_blob.materialize()
            return EncodedData(step, data)
        }
    }

    enum class Key {
        STEP,
        DATA;

        /**
         * Keys come from enum position, so STEP is key 0 and DATA key 1; reordering the constants
         * changes which map entries are read.
         */
        val key: Bytes = Bytes.one_byte_key(ordinal.toByte())
    }
}

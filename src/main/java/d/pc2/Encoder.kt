/*
 * Applies a reversible transform to a stream, where ENCODE adds offsets and DECODE subtracts the
 * same ones given the same step. Each complete little-endian 8-byte word is offset by a counter
 * that starts at FIRST_INDEX and grows by step per word. A final tail under eight bytes is offset
 * bytewise by position. Output goes to user_proc in chunks, or into one array via encode_as_bytes.
 */
package d.pc2

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

enum class Encoder {
    ENCODE,
    DECODE;

    fun encode(
        input_stream: InputStream,
        step: Long?,
        user_proc: (ByteArray) -> Unit,
    ) {
        // A null step becomes DEFAULT_STEP, and zero is rejected with IllegalArgumentException.
        val step = step ?: DEFAULT_STEP

        require(step != 0L) { "Invalid step: $step" }

        val buf = ByteArray(65536)
        var index = FIRST_INDEX
        var i = 0

        // Transforms every complete 8-byte word in the buffer and moves the leftover bytes to the front
        fun process() {
            var read = 0
            fun next_long(): Long {
                val next_long = ByteBuffer.wrap(
                    buf.copyOfRange(read, (read + NUMBER_LEN))
                ).order(BYTE_ORDER).long

                // The counter advances before use, so with step 1 the first word is offset by
                // 2875839806. Long arithmetic wraps, and DECODE's subtraction undoes it.
                index += step

                return when (this) {
                    Encoder.ENCODE -> next_long + index
                    Encoder.DECODE -> next_long - index
                }
            }

            fun clean() {
                var w = 0
                repeat(i - read) { k ->
                    buf[w++] = buf[k + read]
                }
                read = 0
                // read is a multiple of 8 and fewer than 8 bytes remain, so i % 8 is the leftover
                // count now at the front.
                i = i % NUMBER_LEN
            }

            while (i - read >= NUMBER_LEN) {
                user_proc(
                    ByteBuffer.allocate(NUMBER_LEN)
                        .order(BYTE_ORDER)
                        .putLong(0, next_long())
                        .array()
                )
                read += NUMBER_LEN
            }
            clean()
        }

        while (true) {
            val read = input_stream.read(buf, i,65536 - i)
            if (read > 0)
                i += read
            require(i <= 65536) {
                "Index too large: $i (buf: ${buf.size}, read: $read)"
            }

            process()

            // A -1 read marks end of stream, and process has already emitted any words the last
            // read completed.
            if (read < 0) {
                break
            }
        }

        // Only the under-8-byte tail reaches here, and byte b is shifted by its position, so 0x10
        // at position 3 encodes to 0x13.
        for (b in 0 until i) {
            val byte = b.toByte()
            buf[b] = when (this) {
                Encoder.ENCODE -> buf[b] + byte
                Encoder.DECODE -> buf[b] - byte
            }.toByte()
        }

        if (i > 0)
            user_proc(buf.copyOfRange(0, i))
    }

    fun encode_as_bytes(
        input_stream: InputStream,
        step: Long?,
    ): ByteArray = ByteArrayOutputStream().use { s ->
        encode(
            input_stream,
            step,
            s::write,
        )

        s.toByteArray()
    }


    companion object {
        const val DEFAULT_STEP: Long = 1

        private const val FIRST_INDEX: Long = 2875839805
        private const val NUMBER_LEN = Long.SIZE_BYTES
        private val BYTE_ORDER = ByteOrder.LITTLE_ENDIAN
    }
}

/*
 * Counts bytes written without storing them, keeping the count and closed flag in atomic fields.
 * After close, every write and flush throws IllegalStateException.
 */
package fuck.io

import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class Sink: OutputStream() {
    private val bytes_written: AtomicLong = AtomicLong(0)
    private val closed: AtomicBoolean = AtomicBoolean(false)

    override fun write(b: Int) {
        check_closed()
        bytes_written.incrementAndGet()
    }

    override fun write(data: ByteArray, offset: Int, count: Int) {
        check_closed()
        // Follows the OutputStream range rule: with size 10 and offset 8, count may be at most 2.
        if (offset < 0 || offset > data.size || count < 0 || count > (data.size - offset)) {
            throw IndexOutOfBoundsException("offset=$offset, count=$count, data.size=${data.size}")
        }

        bytes_written.addAndGet(count.toLong())
    }

    override fun write(data: ByteArray) {
        write(data, 0, data.size)
    }

    override fun flush() {
        check_closed()
    }

    override fun close() {
        // Closing again does nothing, and bytes_written still reports the total afterwards.
        closed.compareAndSet(false, true)
    }

    fun bytes_written(): Long {
        return bytes_written.get()
    }

    private fun check_closed() {
        kotlin.check(!closed.get()) {"Sink has been closed"}
    }
}

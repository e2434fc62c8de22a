package fuck.io

import java.io.InputStream

/**
 * Wraps an InputStream and limits the number of bytes that can be read.
 * The stream will return -1 (EOF) when the limit is reached.
 *
 * @property src The source InputStream to read from.
 * @property limit Maximum number of bytes that can be read.
 * @throws IllegalArgumentException if limit is negative.
 */
public class LimitedInputStream(
    private val src: InputStream,
    public val limit: Long
): InputStream() {

    init {
        if (limit < 0) {
            throw IllegalArgumentException("limit must be non-negative, got $limit")
        }
    }

    private var total_read: Long = 0
        private set

    override fun read(): Int {
        if (total_read >= limit) {
            return -1
        }
        return src.read().let { byte ->
            if (byte != -1) {
                total_read++
            }
            byte
        }
    }

    override fun read(to: ByteArray, offset: Int, count: Int): Int {
        // A zero-length request returns 0 even after the limit, as InputStream requires.
        if (count == 0) return 0
        if (total_read >= limit) {
            return -1
        }

        val remaining: Long = limit - total_read
        // Clamp the request to what is left, e.g. limit 10, 7 read, count 8 reads at most 3.
        val bytes_to_read: Int = count.toLong().coerceAtMost(remaining).toInt()
        if (bytes_to_read == 0) {
            return 0
        }

        return src.read(to, offset, bytes_to_read).let { bytes_read ->
            if (bytes_read > 0) {
                total_read += bytes_read
            }
            bytes_read
        }
    }

    override fun skip(count: Long): Long {
        if (count <= 0) return 0
        // Skipping is clamped to the remainder the same way, so total_read never passes limit.
        if (total_read >= limit) return 0

        val remaining: Long = limit - total_read
        val bytes_to_skip: Long = count.coerceAtMost(remaining)
        return src.skip(bytes_to_skip).let { skipped ->
            if (skipped > 0) {
                total_read += skipped
            }
            skipped
        }
    }

    public fun total_read(): Long {
        return total_read
    }

    /**
     * Closing this also closes the wrapped stream.
     */
    override fun close() {
        src.close()
    }
}

/*
 * Passes every read through from `src` and feeds each byte actually returned into a `Keccak` for
 * the chosen hash. `finish` then yields the hash of all bytes read so far. Closing only closes
 * `src` and does not finish the hash.
 */
package d.zeros.keccak

import java.io.InputStream

/**
 * An `InputStream` hasher.
 */
class KeccakInputStream(private val hash: Hash, src: InputStream) : InputStream() {

    private val keccak: Keccak = hash.new_keccak()
    private val src: InputStream = src

    override fun close() {
        src.close()
    }

    /**
     * Completes the hash algorithm and obtains the resultant hash bytes.
     */
    fun finish(): ByteArray {
        return keccak.finish()
    }

    override fun read(): Int {
        val read: Int = src.read()
        // The end-of-stream value −1 is not hashed.
        if (read >= 0) {
            keccak.update(byteArrayOf(read.toByte()))
        }
        return read
    }

    override fun read(to: ByteArray): Int {
        return read(to, 0, to.size)
    }

    override fun read(to: ByteArray, offset: Int, count: Int): Int {
        val read: Int = src.read(to, offset, count)
        // Only the bytes really read are hashed, e.g. a short read of 3 bytes for `count` 10
        // hashes just those 3, starting at `offset`.
        if (read > 0) {
            keccak.update(to, offset, read)
        }
        return read
    }

}

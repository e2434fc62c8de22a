/*
 * Forwards every write to `src` and hashes the same bytes in the same order, so `finish` yields
 * the hash of everything written.
 */
package d.zeros.keccak

import java.io.OutputStream

/**
 * An `OutputStream` hasher.
 */
class KeccakOutputStream(private val hash: Hash, src: OutputStream) : OutputStream() {

    private val keccak: Keccak = hash.new_keccak()
    private val src: OutputStream = src

    override fun close() {
        src.close()
    }

    /**
     * Completes the hash algorithm and obtains the resultant hash bytes.
     */
    fun finish(): ByteArray {
        return keccak.finish()
    }

    override fun flush() {
        src.flush()
    }

    override fun write(bs: ByteArray, offset: Int, count: Int) {
        // Writing before hashing means a write that throws leaves its bytes out of the hash.
        src.write(bs, offset, count)
        keccak.update(bs, offset, count)
    }

    override fun write(bs: ByteArray) {
        write(bs, 0, bs.size)
    }

    override fun write(i: Int) {
        // Only the low 8 bits are kept, e.g. `0x1FF` is written and hashed as `0xFF`.
        write(byteArrayOf(i.toByte()))
    }

}

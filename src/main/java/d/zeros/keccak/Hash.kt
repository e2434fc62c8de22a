/*
 * Maps each SHA-3 and SHAKE variant to its sponge parameters (capacity, rate, output length and
 * suffix bits) and offers one-shot hashing plus factories for `Keccak` and its stream wrappers.
 * Every `hash` overload creates a fresh `Keccak`, feeds it the data and calls `finish`, so
 * separate calls share no state.
 */
package d.zeros.keccak

import java.io.InputStream
import java.io.OutputStream

/**
 * Keccak sponge family hash algorithms.
 */
enum class Hash {

    /** SHA3-224 - 28 bytes */
    SHA3_224,

    /** SHA3-256 - 32 bytes */
    SHA3_256,

    /** SHA3-384 - 48 bytes */
    SHA3_384,

    /** SHA3-512 - 64 bytes */
    SHA3_512,

    /** SHAKE128 - 16 bytes */
    SHAKE128,

    /** SHAKE256 - 32 bytes */
    SHAKE256;

    /**
     * Capacity in bits: for the SHA3 variants it is twice the output size, e.g. `SHA3_224` gives 2
     * × 224 = 448.
     */
    internal fun capacity(): Int {
        return when (this) {
            SHA3_224 -> 448
            SHA3_256 -> 512
            SHA3_384 -> 768
            SHA3_512 -> 1024
            SHAKE128 -> 256
            SHAKE256 -> 512
        }
    }

    /**
     * The SHAKE lengths are fixed here at 16 and 32 bytes rather than being chosen by the caller.
     */
    fun output_bytes(): Int {
        return when (this) {
            SHA3_224 -> 28
            SHA3_256 -> 32
            SHA3_384 -> 48
            SHA3_512 -> 64
            SHAKE128 -> 16
            SHAKE256 -> 32
        }
    }

    internal fun rate(): Int {
        // Rate is whatever the 1600-bit state leaves after capacity, e.g. `SHA3_256`: 1600 − 512 =
        // 1088 bits, or 136 bytes.
        return Bits.B1600.bits - this.capacity()
    }

    fun real_name(): String {
        return when (this) {
            SHA3_224 -> "SHA3-224"
            SHA3_256 -> "SHA3-256"
            SHA3_384 -> "SHA3-384"
            SHA3_512 -> "SHA3-512"
            SHAKE128 -> "SHAKE128"
            SHAKE256 -> "SHAKE256"
        }
    }

    /**
     * One array element per suffix bit, each 0 or 1: two bits for the SHA3 variants and four for
     * SHAKE.
     */
    internal fun suffix(): ByteArray {
        return when (this) {
            SHA3_224 -> byteArrayOf(0, 1)
            SHA3_256 -> byteArrayOf(0, 1)
            SHA3_384 -> byteArrayOf(0, 1)
            SHA3_512 -> byteArrayOf(0, 1)
            SHAKE128 -> byteArrayOf(1, 1, 1, 1)
            SHAKE256 -> byteArrayOf(1, 1, 1, 1)
        }
    }

    /**
     * Hashes bytes.
     */
    fun hash(data: ByteArray, offset: Int, count: Int): ByteArray {
        val keccak: Keccak = new_keccak()
        keccak.update(data, offset, count)
        return keccak.finish()
    }

    /**
     * Hashes bytes.
     */
    fun hash(data: Array<ByteArray>): ByteArray {
        val keccak: Keccak = new_keccak()
        for (bytes in data) {
            keccak.update(bytes)
        }
        return keccak.finish()
    }

    /**
     * Hashes bytes.
     */
    fun hash(data: ByteArray): ByteArray {
        // Hashes the whole array from index 0.
        return hash(data, 0, data.size)
    }

    /**
     * Creates an input stream hasher for this hash algorithm.
     */
    fun new_input_stream(src: InputStream): KeccakInputStream {
        return KeccakInputStream(this, src)
    }

    /**
     * Creates a new keccak hasher.
     */
    fun new_keccak(): Keccak {
        return Keccak(this)
    }

    /**
     * Creates an output stream hasher for this hash algorithm.
     */
    fun new_output_stream(src: OutputStream): KeccakOutputStream {
        return KeccakOutputStream(this, src)
    }

}

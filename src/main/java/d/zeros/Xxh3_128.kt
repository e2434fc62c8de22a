/*
 * Computes a 128-bit hash of a byte array, a range of one, a sequence of blocks, or bytes written
 * to an output stream. Inputs of 0 to 240 bytes go to one-shot functions in Small and Medium,
 * picked by exact length, and these mix both the seed and the secret. Longer inputs go to Large,
 * which uses either a seed-derived secret or the given secret, as large_input_source chooses.
 * Large buffers 256 bytes at a time, folds 64-byte stripes into eight lanes, scrambles the lanes
 * after each block, and merges them into two halves in finish. Large and OutputStream each accept
 * one finish; calls after that throw.
 */
@file:OptIn(ExperimentalUnsignedTypes::class, ExperimentalStdlibApi::class)

package d.zeros

import java.io.IOException
import java.math.BigInteger

/**
 * XXH3 128-bit hash algorithm implementation.
 */
object Xxh3_128 {
    /** Byte length of data handled by one accumulate step. */
    const val STRIPE_BYTES: Int = 64

    /** Extra backwards slide of the secret offset used for the last stripe in [Large.finish]. */
    const val FINAL_STRIPE_SECRET_BACK_SLIDE: Int = 7

    /** Secret offset of the first final merge in [Large.finish]. */
    const val FINAL_MERGE_SECRET_SLIDE: Int = 11

    /** Streaming buffer size for large-input state. */
    const val BUFFER_SIZE: Int = 256

    /** Lane width in bytes for accumulator updates. */
    const val LANE_BYTES: Int = 8

    /** Default XXH3 secret bytes (192 bytes). */
    @JvmStatic
    internal val DEFAULT_SECRET: ByteArray = byteArrayOf(
        0xB8.toByte(), 0xFE.toByte(), 0x6C, 0x39, 0x23, 0xA4.toByte(), 0x4B, 0xBE.toByte(), 0x7C, 0x01, 0x81.toByte(), 0x2C,
        0xF7.toByte(), 0x21, 0xAD.toByte(), 0x1C,
        0xDE.toByte(), 0xD4.toByte(), 0x6D,
        0xE9.toByte(), 0x83.toByte(), 0x90.toByte(), 0x97.toByte(), 0xDB.toByte(), 0x72, 0x40, 0xA4.toByte(), 0xA4.toByte(), 0xB7.toByte(), 0xB3.toByte(), 0x67,
        0x1F, 0xCB.toByte(), 0x79, 0xE6.toByte(), 0x4E, 0xCC.toByte(), 0xC0.toByte(), 0xE5.toByte(), 0x78, 0x82.toByte(), 0x5A, 0xD0.toByte(),
        0x7D,
        0xCC.toByte(), 0xFF.toByte(), 0x72, 0x21, 0xB8.toByte(), 0x08, 0x46, 0x74,
        0xF7.toByte(), 0x43, 0x24, 0x8E.toByte(),
        0xE0.toByte(), 0x35, 0x90.toByte(), 0xE6.toByte(), 0x81.toByte(), 0x3A, 0x26, 0x4C,
        0x3C, 0x28, 0x52, 0xBB.toByte(), 0x91.toByte(), 0xC3.toByte(), 0x00, 0xCB.toByte(),
        0x88.toByte(), 0xD0.toByte(), 0x65, 0x8B.toByte(), 0x1B, 0x53, 0x2E, 0xA3.toByte(),
        0x71, 0x64, 0x48, 0x97.toByte(), 0xA2.toByte(), 0x0D,
        0xF9.toByte(), 0x4E, 0x38, 0x19, 0xEF.toByte(), 0x46, 0xA9.toByte(), 0xDE.toByte(),
        0xAC.toByte(), 0xD8.toByte(), 0xA8.toByte(), 0xFA.toByte(),
        0x76, 0x3F, 0xE3.toByte(), 0x9C.toByte(), 0x34, 0x3F, 0xF9.toByte(), 0xDC.toByte(),
        0xBB.toByte(), 0xC7.toByte(), 0xC7.toByte(), 0x0B, 0x4F, 0x1D, 0x8A.toByte(), 0x51,
        0xE0.toByte(), 0x4B, 0xCD.toByte(), 0xB4.toByte(), 0x59, 0x31, 0xC8.toByte(), 0x9F.toByte(),
        0x7E,
        0xC9.toByte(), 0xD9.toByte(), 0x78, 0x73, 0x64, 0xEA.toByte(), 0xC5.toByte(), 0xAC.toByte(),
        0x83.toByte(), 0x34, 0xD3.toByte(), 0xEB.toByte(), 0xC3.toByte(), 0xC5.toByte(), 0x81.toByte(), 0xA0.toByte(),
        0xFF.toByte(), 0xFA.toByte(), 0x13, 0x63, 0xEB.toByte(), 0x17, 0x0D, 0xDD.toByte(),
        0x51, 0xB7.toByte(), 0xF0.toByte(), 0xDA.toByte(), 0x49,
        0xD3.toByte(), 0x16, 0x55, 0x26, 0x29, 0xD4.toByte(), 0x68, 0x9E.toByte(),
        0x2B, 0x16, 0xBE.toByte(), 0x58, 0x7D, 0x47,
        0xA1.toByte(), 0xFC.toByte(), 0x8F.toByte(),
        0xF8.toByte(), 0xB8.toByte(), 0xD1.toByte(), 0x7A, 0xD0.toByte(),
        0x31, 0xCE.toByte(), 0x45,
        0xCB.toByte(), 0x3A, 0x8F.toByte(), 0x95.toByte(), 0x16, 0x04,
        0x28, 0xAF.toByte(),
        0xD7.toByte(), 0xFB.toByte(), 0xCA.toByte(), 0xBB.toByte(),
        0x4B, 0x40, 0x7E,
    )

    /** 64-bit words that [Seed.derive_secret] offsets by the seed. */
    @JvmStatic
    internal val DEFAULT_SECRET_U64: ULongArray = longArrayOf(
        -4734510112055689544L,
        2066345149520216444L,
        -2623469361688619810L,
        2262974939099578482L,
        8711581037947681227L,
        2410270004345854594L,
        -8204357891075471176L,
        5487137525590930912L,
        -3818837453329782724L,
        -6688317018830679928L,
        5690594596133299313L,
        -2833645246901970632L,
        4554437623014685352L,
        2111919702937427193L,
        3556072174620004746L,
        7238261902898274248L,
        -4329134394285701654L,
        -1485321483350670907L,
        5321830579834785047L,
        -7032137544937171245L,
        -242834301215959509L,
        -3588858202114426737L,
        2883454493032893253L,
        9097354517224871855L,
    ).asULongArray()

    // Multiplication constants of the XXH3 algorithm.
    const val PRIME32_1: ULong = 0x9E3779B1UL
    const val PRIME32_2: ULong = 0x85EBCA77UL
    const val PRIME32_3: ULong = 0xC2B2AE3DUL

    const val PRIME64_1: ULong = 0x9E3779B185EBCA87UL
    const val PRIME64_2: ULong = 0xC2B2AE3D27D4EB4FUL
    const val PRIME64_3: ULong = 0x165667B19E3779F9UL
    const val PRIME64_4: ULong = 0x85EBCA77C2B2AE63UL
    const val PRIME64_5: ULong = 0x27D4EB2F165667C5UL

    const val PRIME_MX1: ULong = 0x165667919E3779F9UL
    const val PRIME_MX2: ULong = 0x9FB21C651E98DF25UL

    /**
     * Shared finisher: xor-shift by 37, multiply by PRIME_MX1, then fold the high 32 bits into the
     * low ones. ULong multiplication wraps silently modulo 2^64.
     */
    @JvmStatic
    private fun avalanche(x: ULong): ULong {
        val y = x xor (x shr 37)
        val result = (y * PRIME_MX1)
        return (result xor (result shr 32))
    }

    /**
     * Finisher used only by the empty and 1-to-3-byte paths: two multiply rounds wrapped by
     * xor-shifts of 33, 29 and 32.
     */
    @JvmStatic
    private fun avalanche_xxh64(x: ULong): ULong {
        val y = x xor (x shr 33)
        val c = y * PRIME64_2
        var z = c xor (c shr 29)
        z *= PRIME64_3
        return z xor (z shr 32)
    }

    /**
     * The test is written as length <= data.size - offset so that offset + length is never
     * computed and cannot overflow Int. For example, offset 2 and length Int.MAX_VALUE on a
     * 10-byte array throws IllegalArgumentException here instead of wrapping negative.
     */
    @JvmStatic
    private fun check_bounds(data: ByteArray, offset: Int, length: Int) {
        require(offset >= 0 && length >= 0 && length <= data.size - offset) {
            "offset=$offset, length=$length, data.size=${data.size}"
        }
    }

    /**
     * XXH3 input source for lengths greater than [Medium.SIZE_129_TO_240].
     *
     * @property SEED derive secret from seed.
     * @property SECRET use secret as provided.
     */
    public enum class LargeInputSource {
        SEED,
        SECRET,
    }

    /**
     * Handles inputs of at most 16 bytes. Each function reads its own part of the secret's first
     * 96 bytes (0-15, 16-31, 32-63, 64-95) and assumes the caller has already matched data.size to
     * its range.
     */
    public object Small {
        @JvmStatic
        internal val SIZE_1_TO_3: IntRange = 1..3

        @JvmStatic
        internal val SIZE_4_TO_8: IntRange = 4..8

        @JvmStatic
        internal val SIZE_9_TO_16: IntRange = 9..16

        /**
         * The data length plays no part here: the seed is xored with one pair of secret words for
         * each half.
         */
        @JvmStatic
        public fun hash_empty(seed: Seed, secret: Secret): Hash {
            val words = ulongArrayOf(
                read_u64_le(secret.value, 64),
                read_u64_le(secret.value, 72),
                read_u64_le(secret.value, 80),
                read_u64_le(secret.value, 88),
            )

            return Hash(
                avalanche_xxh64(seed.value xor words[0] xor words[1]),
                avalanche_xxh64(seed.value xor words[2] xor words[3])
            )
        }

        @JvmStatic
        public fun hash_1_to_3(data: ByteArray, seed: Seed, secret: Secret): Hash {
            val data_len = data.size
            // Packs the last byte in bits 0-7, the length in bits 8-15, the first byte in bits
            // 16-23 and the byte at data_len / 2 in bits 24-31. For a 1-byte input all three byte
            // fields hold that byte; for 3 bytes the middle index is 1.
            val combined =
                data[data_len - 1].toUByte().toUInt() or
                ((data_len).toUInt() shl 8) or
                (data[0].toUByte().toUInt() shl 16) or
                ((data[data_len shr 1].toUByte().toUInt() shl 24))
            // Four 32-bit words from secret bytes 0 to 15, xored in pairs below.
            val secret_words = UIntArray(4) { i ->
                read_u32_le(secret.value, i * 4)
            }
            val h1 = ((secret_words[0] xor secret_words[1]).toULong() + seed.value) xor combined.toULong()
            // The high half subtracts the seed where the low half adds it, and uses combined with
            // its bytes reversed and rotated left by 13. The two halves therefore differ even for
            // seed 0.
            val h2 = ((secret_words[2] xor secret_words[3]).toULong() - seed.value) xor
                java.lang.Integer.reverseBytes(combined.toInt()).toUInt().rotateLeft(13).toULong()

            return Hash(avalanche_xxh64(h1), avalanche_xxh64(h2))
        }

        @JvmStatic
        public fun hash_4_to_8(data: ByteArray, seed: Seed, secret: Secret): Hash {
            // For 4 to 7 bytes these two reads overlap; for 8 bytes they cover the input exactly.
            val lhs = read_u32_le(data, 0).toULong()
            val rhs = read_u32_le(data, data.size - 4).toULong()
            // Byte-reverses the low 32 bits of the seed into the upper half; the sign extension
            // from Int.toULong is shifted out.
            val seed_swapped = java.lang.Integer.reverseBytes(seed.value.toInt()).toULong() shl 32
            val modified_seed = seed.value xor seed_swapped
            val bitflip = read_u64_le(secret.value, 16) xor read_u64_le(secret.value, 24)
            // The last four bytes form the high 32 bits and the first four bytes the low 32 bits.
            val input64 = rhs shl 32 or lhs
            val keyed = (bitflip + modified_seed) xor input64
            // Takes the full 128-bit product of keyed and PRIME64_1 + 4 * length; for example,
            // length 5 adds 20 to the multiplier. That sum stays below 2^64, so the product fits
            // in 128 bits.
            val product = U128.from(keyed).multiply(
                U128.from(PRIME64_1).add(U128.from(data.size.toULong()).shiftLeft(2))
            )
            val hi = U128.high(product)
            val lo = U128.low(product)
            // Both the shift of lo and the addition wrap at 64 bits.
            val tmp = hi + (lo shl 1)
            val tmp2 = lo xor (tmp shr 3)
            val tmp3 = (tmp2 xor (tmp2 shr 35)) * PRIME_MX2
            // The first argument is the low half: an xor-shift and multiply finish of tmp2. The
            // high half is avalanche(tmp).
            return Hash(tmp3 xor (tmp3 shr 28), avalanche(tmp))
        }

        @JvmStatic
        public fun hash_9_to_16(data: ByteArray, seed: Seed, secret: Secret): Hash {
            // For 9 to 15 bytes the first and last eight-byte reads overlap.
            val input1 = read_u64_le(data, 0)
            val input2 = read_u64_le(data, data.size - 8)
            // Keys come from secret bytes 32 to 63; the seed is subtracted from the first and
            // added to the second.
            val bitflip1 = (read_u64_le(secret.value, 32) xor read_u64_le(secret.value, 40)) - seed.value
            val bitflip2 = (read_u64_le(secret.value, 48) xor read_u64_le(secret.value, 56)) + seed.value
            val input_lo = (bitflip1 xor input1) xor input2
            val input_hi = bitflip2 xor input2
            val product = U128.from(input_lo).multiply(U128.from(PRIME64_1))
            // Length minus one is shifted left 54, so for lengths up to 16 it only touches bits 54
            // and above of the low word.
            val value = U128.low(product) + ((data.size - 1).toULong() shl 54)
            // The top 32 bits of input_hi are added unchanged, while the bottom 32 are multiplied
            // by PRIME32_2; all of it wraps at 64 bits.
            val new_input_hi = U128.high(product) + (input_hi and 0xFFFF_FFFFUL.inv()) +
                (input_hi and 0xFFFF_FFFFUL) * PRIME32_2
            val mixed = java.lang.Long.reverseBytes(new_input_hi.toLong()).toULong() xor value
            val final_product = U128.from(mixed).multiply(U128.from(PRIME64_2))
            // The high 64 bits of the product, plus new_input_hi * PRIME64_2 wrapped to 64 bits.
            val final_high = U128.high(final_product) + new_input_hi * PRIME64_2

            return Hash(avalanche(U128.low(final_product)), avalanche(final_high))
        }
    }

    /**
     * Handles 17 to 240 bytes by folding pairs of 16-byte chunks into two accumulators through
     * mix_two_chunks, then finishing through the shared finish. The largest secret read ends at
     * byte 135, within the 136 bytes Secret requires.
     */
    public object Medium {
        @JvmStatic
        internal val SIZE_17_TO_128: IntRange = 17..128

        @JvmStatic
        internal val SIZE_129_TO_240: IntRange = 129..240

        /**
         * Lane 0 starts at length * PRIME64_1 (wrapping) and lane 1 starts at zero.
         */
        @JvmStatic
        private fun form_accumulators(data: ByteArray): ULongArray {
            return ulongArrayOf(data.size.toULong() * PRIME64_1, 0UL)
        }

        @JvmStatic
        public fun hash_17_to_128(data: ByteArray, seed: Seed, secret: Secret): Hash {
            val accumulators = form_accumulators(data)
            // Index of the outermost pair: 17 bytes gives 0 (one pair) and 128 bytes gives 3 (four
            // pairs).
            val last = ((data.size - 1) shr 5)

            // Pair i takes the i-th 16 bytes from the front and the i-th 16 from the back, with
            // secret offset 32i. For 17 bytes, pair 0 reads bytes 0-15 and 1-16, which overlap;
            // for 128 bytes, pair 3 reads 48-63 and 64-79 at secret offset 96.
            for (i in last downTo 0) {
                val first = i * 16
                val second = data.size - (1 + i) * 16

                mix_two_chunks(
                    accumulators,
                    data.copyOfRange(first, first + 16),
                    data.copyOfRange(second, second + 16),
                    secret,
                    i * 32,
                    seed
                )
            }

            return finish(data, seed, accumulators)
        }

        /**
         * Mutates accumulators in place. Each lane gets mix_step of its own chunk (secret at
         * secret_offset and secret_offset + 16), then is xored with the word sum of the other
         * chunk, so both lanes depend on both chunks.
         */
        @JvmStatic
        private fun mix_two_chunks(
            accumulators: ULongArray,
            first: ByteArray,
            second: ByteArray,
            secret: Secret,
            secret_offset: Int,
            seed: Seed
        ) {
            val first_words = ulongArrayOf(read_u64_le(first, 0), read_u64_le(first, 8))
            val second_words = ulongArrayOf(read_u64_le(second, 0), read_u64_le(second, 8))

            accumulators[0] = accumulators[0] + mix_step(first, secret, secret_offset, seed)
            accumulators[1] = accumulators[1] + mix_step(second, secret, secret_offset + 16, seed)
            accumulators[0] = accumulators[0] xor (second_words[1] + second_words[0])
            accumulators[1] = accumulators[1] xor (first_words[1] + first_words[0])
        }

        @JvmStatic
        private fun mix_step(data: ByteArray, secret: Secret, secret_offset: Int, seed: Seed): ULong {
            // Keys two input words with two secret words, the seed added to the first and
            // subtracted from the second. It multiplies them to 128 bits and folds the high half
            // into the low half.
            val input = ulongArrayOf(read_u64_le(data, 0), read_u64_le(data, 8))
            val bitflip = ulongArrayOf(
                read_u64_le(secret.value, secret_offset),
                read_u64_le(secret.value, secret_offset + 8)
            )
            val input_lo = input[0] xor (bitflip[0] + seed.value)
            val input_hi = input[1] xor (bitflip[1] - seed.value)
            val product = U128.from(input_lo).multiply(U128.from(input_hi))
            return U128.high(product) xor U128.low(product)
        }

        @JvmStatic
        private fun finish(data: ByteArray, seed: Seed, accumulators: ULongArray): Hash {
            // The low half is the avalanche of the lane sum. The high half weights each lane, and
            // length minus seed, by different primes, then applies avalanche and negates.
            val low_result =
                (accumulators[0] + accumulators[1])
                    .let(::avalanche)

            val high_result = (
                (accumulators[0] * PRIME64_1) +
                (accumulators[1] * PRIME64_4) +
                ((data.size.toULong() - seed.value) * PRIME64_2)
            ).let(::avalanche)

            // 0UL - x negates modulo 2^64; for example, 1 becomes 0xFFFF_FFFF_FFFF_FFFF.
            return Hash(low_result, 0UL - high_result)
        }

        @JvmStatic
        public fun hash_129_to_240(data: ByteArray, seed: Seed, secret: Secret): Hash {
            val accumulators = form_accumulators(data)

            // The first 128 bytes always go in as four pairs of adjacent 16-byte chunks, at secret
            // offsets 0, 32, 64 and 96.
            for (i in 0 until 4) {
                val start = i * 32

                mix_two_chunks(
                    accumulators,
                    data.copyOfRange(start, start + 16),
                    data.copyOfRange(start + 16, start + 32),
                    secret,
                    i * 32,
                    seed
                )
            }

            // Both lanes are avalanched between the fixed first 128 bytes and the variable middle
            // blocks.
            accumulators[0] = avalanche(accumulators[0])
            accumulators[1] = avalanche(accumulators[1])

            // Mixes the remaining whole 32-byte blocks. For 240 bytes these are blocks 4 to 6 at
            // secret offsets 3, 35 and 67; lengths 129 to 159 give none.
            for (i in 4 until (data.size shr 5)) {
                val start = i * 32

                mix_two_chunks(
                    accumulators,
                    data.copyOfRange(start, start + 16),
                    data.copyOfRange(start + 16, start + 32),
                    secret,
                    (i - 4) * 32 + 3,
                    seed
                )
            }

            // The tail pair comes from the last 32 bytes, back half first, at secret offset 103
            // (ending at byte 135) with the seed negated. It may overlap bytes already mixed.
            mix_two_chunks(
                accumulators,
                data.copyOfRange(data.size - 16, data.size),
                data.copyOfRange(data.size - 32, data.size - 16),
                secret,
                103,
                Seed(0UL - seed.value)
            )

            return finish(data, seed, accumulators)
        }
    }

    /**
     * XXH3 output hash value.
     *
     * @property low low 64 bits of the 128-bit hash.
     * @property high high 64 bits of the 128-bit hash.
     */
    public data class Hash(public val low: ULong, public val high: ULong) {
        /**
         * Combines both halves, so hashes that are equal under equals below have equal codes.
         */
        override fun hashCode(): Int =
            (low.hashCode() * 31) + high.hashCode()

        override fun equals(other: Any?): Boolean = when {
            this === other -> true
            other !is Hash -> false
            low != other.low -> false
            high != other.high -> false
            else -> true
        }

        override fun toString(): String =
            "Hash(low=$low, high=$high)"

        /** Returns the 32-digit hex string, high half first. */
        public fun to_hex_string(): String =
            high.toHexString() + low.toHexString()
    }

    /**
     * Streaming state for inputs above 240 bytes. update gathers bytes into a 256-byte buffer and
     * passes full 256-byte runs to consume_stripes. consume_stripes adds 64-byte stripes into the
     * lanes and scrambles after every stripes_per_block stripes. finish folds in what is still
     * buffered and merges the lanes into two halves. After finish, update and finish throw
     * IllegalStateException.
     */
    public class Large(seed_or_secret: SeedOrSecret) {
        private val secret: ByteArray =
            when (seed_or_secret) {
                is Seed -> seed_or_secret.derive_secret().value
                is Secret -> seed_or_secret.value
            }

        /**
         * Eight lanes, one for each 8-byte word of a stripe, starting from fixed constants.
         */
        private val accumulators: ULongArray =
            ulongArrayOf(
                PRIME32_3,
                PRIME64_1,
                PRIME64_2,
                PRIME64_3,
                PRIME64_4,
                PRIME32_2,
                PRIME64_5,
                PRIME32_1,
            )

        /**
         * Each stripe in a block moves the secret window forward by 8 bytes. The 192-byte default
         * secret gives (192 - 64) / 8 = 16, where stripe 15 reads secret bytes 120 to 183. A
         * 136-byte secret gives 9.
         */
        private val stripes_per_block: Int =
            (secret.size - STRIPE_BYTES) / LANE_BYTES

        /**
         * Stripes already accumulated in the current block; between calls it is below
         * stripes_per_block.
         */
        private var stripes_so_far: Int = 0
        /**
         * Counts every byte passed to update (wrapping); finish seeds both merges with it.
         */
        private var total_len: ULong = 0UL
        /**
         * Between 0 and 256 bytes. After any update that overflows the buffer it is at least 1, so
         * finish always has a final stripe left to handle.
         */
        private var buffered_size: Int = 0

        private val buffer: ByteArray =
            ByteArray(BUFFER_SIZE)

        /**
         * Copy of the last stripe consumed by consume_stripes. finish borrows its tail when fewer
         * than 64 bytes are buffered.
         */
        private val last_stripe: ByteArray =
            ByteArray(STRIPE_BYTES)

        /**
         * Set by finish; once it is true, check_finished throws.
         */
        private val finished: Once<Boolean> =
            Once(false)

        private fun check_finished() {
            if (!finished.get()) return

            throw IllegalStateException("Already finished")
        }

        /**
         * For lane i, xors the stripe word with the secret word at secret_offset + 8i. The raw
         * word is added to the neighbouring lane (0 with 1, 2 with 3, and so on), and the product
         * of the keyed word's low and high 32 bits is added to lane i. Every change is a wrapping
         * addition, so the lane order does not alter the result.
         */
        private fun accumulate(stripe_source: ByteArray, stripe_offset: Int, secret_offset: Int) {
            for (i in accumulators.indices) {
                val j = i * LANE_BYTES
                val x = read_u64_le(stripe_source, stripe_offset + j)
                val k = x xor read_u64_le(secret, secret_offset + j)
                accumulators[i xor 1] += x
                accumulators[i] = accumulators[i] + (k and 0xFFFFFFFFuL) * (k shr 32)
            }
        }

        /**
         * Per lane: xor-shift by 47, xor with a secret word, then multiply by PRIME32_1, wrapping.
         * Both callers pass the offset of the secret's last 64 bytes.
         */
        private fun scramble(secret_offset: Int) {
            for (i in accumulators.indices) {
                accumulators[i] = accumulators[i] xor (accumulators[i] shr 47)
                accumulators[i] = accumulators[i] xor read_u64_le(secret, i * LANE_BYTES + secret_offset)
                accumulators[i] = accumulators[i] * PRIME32_1
            }
        }

        /**
         * Uses length / 64 whole stripes and ignores any trailing bytes; update passes 256 bytes
         * each time, which is 4 stripes. Accumulation resumes at the block position kept in
         * stripes_so_far.
         */
        private fun consume_stripes(chunk: ByteArray, initial_offset: Int, length: Int) {
            var offset = initial_offset
            var stripes_left = length / STRIPE_BYTES

            // While the remaining stripes can complete the block: accumulate to its end, save its
            // last stripe, scramble, and start a new block. Example with 16 per block,
            // stripes_so_far 14 and 4 stripes: two stripes at secret offsets 112 and 120, a
            // scramble, then two at offsets 0 and 8, leaving stripes_so_far at 2.
            while (stripes_left >= stripes_per_block - stripes_so_far) {
                val single_run_stripes = stripes_per_block - stripes_so_far

                for (i in 0 until single_run_stripes) {
                    accumulate(chunk, offset + (i * STRIPE_BYTES), (stripes_so_far + i) * LANE_BYTES)
                }

                System.arraycopy(chunk, offset + (single_run_stripes - 1) * STRIPE_BYTES, last_stripe, 0, STRIPE_BYTES)
                scramble(secret.size - STRIPE_BYTES)
                offset += single_run_stripes * STRIPE_BYTES
                stripes_left -= single_run_stripes
                stripes_so_far = 0
            }

            // Leftover stripes start a partial block without scrambling.
            if (stripes_left > 0) {
                for (i in 0 until stripes_left) {
                    accumulate(chunk, offset + (i * STRIPE_BYTES), (stripes_so_far + i) * LANE_BYTES)
                }

                System.arraycopy(chunk, offset + (stripes_left - 1) * STRIPE_BYTES, last_stripe, 0, STRIPE_BYTES)
                stripes_so_far += stripes_left
            }
        }

        /**
         * Pairs lanes (0,1), (2,3), (4,5) and (6,7) with the 64 secret bytes at secret_offset.
         * Each pair's 128-bit product is folded and added to init_value, and the total is
         * avalanched.
         */
        private fun final_merge(init_value_arg: ULong, secret_offset: Int): ULong {
            var init_value = init_value_arg

            val secret_words = ULongArray(8) { i ->
                read_u64_le(secret, secret_offset + i * 8)
            }

            for (i in 0 until 4) {
                val lhs = accumulators[2 * i] xor secret_words[2 * i]
                val rhs = accumulators[2 * i + 1] xor secret_words[2 * i + 1]
                init_value += U128.from(lhs).multiply(U128.from(rhs)).let { d ->
                    U128.high(d) xor U128.low(d)
                }
            }

            return avalanche(init_value)
        }

        /**
         * Fills the buffer first. When the new bytes do not fit, the buffer is topped up to
         * exactly 256 and consumed, then the input is consumed directly in 256-byte runs. The last
         * 1 to 256 bytes are always buffered rather than consumed, leaving them for finish.
         */
        public fun update(data: ByteArray, offset: Int, length: Int) {
            check_finished()
            check_bounds(data, offset, length)
            var offset = offset
            var length = length
            total_len += length.toULong()

            // The equal case fills the buffer to 256 without consuming it. For example, 200
            // buffered plus 56 waits, so finish can still treat those bytes as the last ones.
            if (length <= BUFFER_SIZE - buffered_size) {
                System.arraycopy(data, offset, buffer, buffered_size, length)
                buffered_size += length
                return
            }

            if (buffered_size > 0) {
                val prefix = BUFFER_SIZE - buffered_size
                System.arraycopy(data, offset, buffer, buffered_size, prefix)
                offset += prefix
                length -= prefix
                consume_stripes(buffer, 0, buffer.size)
                buffered_size = 0
            }

            // The strict comparison keeps the final run buffered: 512 bytes into an empty buffer
            // consume 256 and buffer the other 256.
            while (length > BUFFER_SIZE) {
                consume_stripes(data, offset, BUFFER_SIZE)
                offset += BUFFER_SIZE
                length -= BUFFER_SIZE
            }

            if (length > 0) {
                System.arraycopy(data, offset, buffer, 0, length)
                buffered_size = length
            }
        }

        public fun update(data: ByteArray): Unit =
            update(data, 0, data.size)

        public fun finish(): Hash {
            check_finished()
            finished.set(true)
            // Accumulates every buffered stripe except the one ending at the buffer's end: 64
            // bytes gives 0, 65 gives 1, 256 gives 3.
            val buffered_stripes = (buffered_size - 1) / STRIPE_BYTES

            // Same block bookkeeping as consume_stripes, one stripe at a time; last_stripe is not
            // updated here.
            for (i in 0 until buffered_stripes) {
                accumulate(buffer, i * STRIPE_BYTES, stripes_so_far * LANE_BYTES)
                stripes_so_far += 1

                if (stripes_so_far == stripes_per_block) {
                    scramble(secret.size - STRIPE_BYTES)
                    stripes_so_far = 0
                }
            }

            // Secret offset for the final stripe: 121 for a 192-byte secret, which is off the
            // 8-byte steps used by accumulate.
            val finishing_secret_offset = secret.size - STRIPE_BYTES - FINAL_STRIPE_SECRET_BACK_SLIDE

            if (buffered_size >= STRIPE_BYTES) {
                // Takes the final 64 buffered bytes. This overlaps stripes already accumulated
                // when buffered_size is not a multiple of 64.
                accumulate(buffer, buffered_size - STRIPE_BYTES, finishing_secret_offset)
            } else {
                // Fill the missing front of the last stripe from the previously consumed stripe.
                val last_stripe_buffer = ByteArray(STRIPE_BYTES)
                // For example, with 10 bytes buffered: the 54 trailing bytes of last_stripe
                // followed by the 10 buffered bytes.
                val prefix_len = STRIPE_BYTES - buffered_size

                val last_stripe_prefix = last_stripe.copyOfRange(
                    STRIPE_BYTES - prefix_len,
                    STRIPE_BYTES
                )

                System.arraycopy(last_stripe_prefix, 0, last_stripe_buffer, 0, last_stripe_prefix.size)
                System.arraycopy(buffer, 0, last_stripe_buffer, prefix_len, buffered_size)
                accumulate(last_stripe_buffer, 0, finishing_secret_offset)
            }

            // The low half starts from total_len * PRIME64_1 at secret offset 11. The high half
            // starts from the complement of total_len * PRIME64_2 at secret offset size - 75 (117
            // for 192 bytes).
            return Hash(
                final_merge(
                    total_len * PRIME64_1,
                    FINAL_MERGE_SECRET_SLIDE
                ),
                final_merge(
                    (total_len * PRIME64_2).inv(),
                    secret.size - STRIPE_BYTES - FINAL_MERGE_SECRET_SLIDE
                    )
            )
        }
    }

    /**
     * Keeps written bytes in memory while the total is below 241. The write that reaches 241
     * creates a Large from the seed or the secret, as large_input_source chooses, replays the
     * buffered bytes, and forwards all later writes. finish either hashes the buffered bytes with
     * the small and medium functions, which use both seed and secret, or delegates to
     * Large.finish. After finish or close, write, flush and finish throw IOException.
     */
    public class OutputStream(
        private val seed: Seed,
        private val secret: Secret,
        private val large_input_source: LargeInputSource,
    ) : java.io.OutputStream() {
        /**
         * Each buffered write builds a new array with +; the copying is bounded because this state
         * never holds more than 240 bytes.
         */
        private var state: State = State.Buffering(ByteArray(0))
        private val finished: Once<Boolean> = Once(false)

        public sealed interface State {
            class Buffering(val data: ByteArray) : State
            class Streaming(val large: Large) : State
        }

        @Throws(IOException::class)
        private fun check_finished() {
            if (finished.get()) {
                throw IOException("Already finished")
            }
        }

        @Throws(IOException::class)
        public override fun write(data: ByteArray, offset: Int, length: Int) {
            check_finished()
            check_bounds(data, offset, length)

            if (length == 0) {
                return
            }

            when (val state = this.state) {
                is State.Buffering -> {
                    // Stays buffering only if the new total is below 241. For example, 200
                    // buffered plus 40 stays at 240, while 200 plus 41 switches to Large.
                    if (length < (LARGE_INPUT_MIN_BYTES - state.data.size)) {
                        val new_array =
                            state.data + data.copyOfRange(offset, offset + length)

                        this.state = State.Buffering(new_array)
                    } else {
                        val large = Large(
                            when (large_input_source) {
                                LargeInputSource.SEED -> seed
                                LargeInputSource.SECRET -> secret
                            }
                        )

                        // Buffered bytes must be fed before the current write so Large sees the
                        // bytes in stream order.
                        large.update(state.data)
                        large.update(data, offset, length)

                        this.state = State.Streaming(large)
                    }
                }
                is State.Streaming -> {
                    state.large.update(data, offset, length)
                }
            }
        }

        @Throws(IOException::class)
        public override fun write(data: ByteArray) {
            write(data, 0, data.size)
        }

        @Throws(IOException::class)
        public override fun write(b: Int) {
            // Only the low 8 bits of b are kept by toByte.
            check_finished()
            write(byteArrayOf(b.toByte()))
        }

        @Throws(IOException::class)
        public override fun flush() {
            check_finished()
        }

        /**
         * Marks the stream finished without computing a hash, so a later finish throws. A repeated
         * close does nothing.
         */
        public override fun close() {
            if (finished.get()) {
                return
            }

            finished.set(true)
        }

        @Throws(IOException::class)
        public fun finish(): Hash {
            check_finished()
            finished.set(true)

            return when (val state = this.state) {
                is State.Buffering -> {
                    val buffer = state.data

                    // Same length dispatch as the ByteArray overload of hash.
                    when (buffer.size) {
                        0 -> Small.hash_empty(seed, secret)
                        in Small.SIZE_1_TO_3 -> Small.hash_1_to_3(buffer, seed, secret)
                        in Small.SIZE_4_TO_8 -> Small.hash_4_to_8(buffer, seed, secret)
                        in Small.SIZE_9_TO_16 -> Small.hash_9_to_16(buffer, seed, secret)
                        in Medium.SIZE_17_TO_128 -> Medium.hash_17_to_128(buffer, seed, secret)
                        in Medium.SIZE_129_TO_240 -> Medium.hash_129_to_240(buffer, seed, secret)
                        else -> throw IOException("Invalid buffer size: ${buffer.size}")
                    }
                }
                is State.Streaming -> state.large.finish()
            }
        }

        public companion object {
            /**
             * One past the upper end of Medium.SIZE_129_TO_240; reaching it moves the stream to
             * Large.
             */
            public const val LARGE_INPUT_MIN_BYTES: Int = 241
        }
    }

    /**
     * Either a seed or a secret, used to set up large-input hashing.
     */
    public sealed interface SeedOrSecret

    /** Secret input mode. */
    @JvmInline
    public value class Secret(public val value: ByteArray) : SeedOrSecret {
        init {
            // Longer secrets are accepted. Small and Medium read within the first 136 bytes, while
            // Large uses the whole length through stripes_per_block.
            require(value.size >= SIZE) { "Invalid secret size: ${value.size} (expected: $SIZE)" }
        }

        public companion object {
            public const val SIZE: Int = 136

            @JvmStatic
            public val DEFAULT: Secret =
                Secret(DEFAULT_SECRET)
        }
    }

    /** Seed mode. */
    @JvmInline
    public value class Seed(public val value: ULong) : SeedOrSecret {
        /**
         * Builds a 192-byte secret from DEFAULT_SECRET_U64: even-index words plus the seed and
         * odd-index words minus it, wrapping, each stored little-endian. Seed 0 copies the words
         * unchanged; seed 1 adds 1 to word 0 and subtracts 1 from word 1.
         */
        internal fun derive_secret(): Secret {
            val secret = ByteArray(DEFAULT_SECRET.size)

            // Stores a 64-bit word little-endian at the given word index.
            val write_word = { index: Int, word: ULong ->
                val i = index * 8

                secret[i] = word.toByte()
                secret[i + 1] = (word shr 8).toByte()
                secret[i + 2] = (word shr 16).toByte()
                secret[i + 3] = (word shr 24).toByte()
                secret[i + 4] = (word shr 32).toByte()
                secret[i + 5] = (word shr 40).toByte()
                secret[i + 6] = (word shr 48).toByte()
                secret[i + 7] = (word shr 56).toByte()
            }

            // 24 words in 12 pairs fill all 24 * 8 = 192 bytes.
            for (index in 0 until DEFAULT_SECRET_U64.size / 2) {
                val base = index * 2

                write_word(base, DEFAULT_SECRET_U64[base] + value)
                write_word(base + 1, DEFAULT_SECRET_U64[base + 1] - value)
            }

            return Secret(secret)
        }

        public companion object {
            @JvmStatic
            public val DEFAULT: Seed =
                Seed(0UL)
        }
    }

    /** Returns an XXH3 hash [Hash]. */
    @JvmStatic
    public fun hash(data: ByteArray, seed: Seed, secret: Secret, large_input_source: LargeInputSource): Hash {
        // Lengths 0 to 240 use seed and secret together. Longer data uses only one of them, chosen
        // by large_input_source.
        when (data.size) {
            0 -> return Small.hash_empty(seed, secret)
            in Small.SIZE_1_TO_3 -> return Small.hash_1_to_3(data, seed, secret)
            in Small.SIZE_4_TO_8 -> return Small.hash_4_to_8(data, seed, secret)
            in Small.SIZE_9_TO_16 -> return Small.hash_9_to_16(data, seed, secret)
            in Medium.SIZE_17_TO_128 -> return Medium.hash_17_to_128(data, seed, secret)
            in Medium.SIZE_129_TO_240 -> return Medium.hash_129_to_240(data, seed, secret)
        }

        val large = Large(
            when (large_input_source) {
                LargeInputSource.SEED -> seed
                LargeInputSource.SECRET -> secret
            }
        )

        large.update(data)
        return large.finish()
    }

    @JvmStatic
    public fun hash(data: ByteArray, offset: Int, length: Int, seed: Seed, secret: Secret, large_input_source: LargeInputSource): Hash {
        // Rejects bad ranges with IllegalArgumentException before any hashing.
        check_bounds(data, offset, length)

        if (length == 0) {
            return Small.hash_empty(seed, secret)
        }

        // Small and medium inputs are hashed from a copy of the requested range.
        if (length in 1..Medium.SIZE_129_TO_240.last) {
            // With length at most 240 the recursive call always ends in the size dispatch, never
            // in Large.
            return hash(data.copyOfRange(offset, offset + length), seed, secret, large_input_source)
        }

        val large = Large(
            when (large_input_source) {
                LargeInputSource.SEED -> seed
                LargeInputSource.SECRET -> secret
            }
        )

        // Large reads straight from the range, so no copy is made.
        large.update(data, offset, length)
        return large.finish()
    }

    @JvmStatic
    private fun read_u32_le(bytes: ByteArray, offset: Int): UInt {
        return (
            bytes[offset].toUByte().toUInt() or
            (bytes[offset + 1].toUByte().toUInt() shl 8) or
            (bytes[offset + 2].toUByte().toUInt() shl 16) or
            (bytes[offset + 3].toUByte().toUInt() shl 24)
        )
    }

    @JvmStatic
    private fun read_u64_le(bytes: ByteArray, offset: Int): ULong {
        return (
            bytes[offset].toUByte().toULong() or
            (bytes[offset + 1].toUByte().toULong() shl 8) or
            (bytes[offset + 2].toUByte().toULong() shl 16) or
            (bytes[offset + 3].toUByte().toULong() shl 24) or
            (bytes[offset + 4].toUByte().toULong() shl 32) or
            (bytes[offset + 5].toUByte().toULong() shl 40) or
            (bytes[offset + 6].toUByte().toULong() shl 48) or
            (bytes[offset + 7].toUByte().toULong() shl 56)
        )
    }

    /** Returns an XXH3 hash [Hash] from concatenated blocks. */
    @JvmStatic
    @Throws(IOException::class)
    public fun hash(data: Iterable<ByteArray>, seed: Seed, secret: Secret, large_input_source: LargeInputSource): Hash {
        // Blocks are hashed as one concatenation in iteration order; an empty iterable gives
        // hash_empty. use calls close after finish, which returns at once because finished is
        // already set.
        return OutputStream(seed, secret, large_input_source).use { stream ->
            for (block in data) {
                stream.write(block)
            }

            stream.finish()
        }
    }

    /**
     * Unsigned 128-bit helpers on [BigInteger].
     */
    public object U128 {
        @JvmStatic
        public fun from(value: ULong): BigInteger =
            BigInteger.valueOf(value.toLong()).let { integer ->
                // Values above Long.MAX_VALUE come out negative and are shifted into the unsigned range.
                when {
                    value > Long.MAX_VALUE.toULong() -> integer.add(BigInteger.ONE.shiftLeft(64))
                    else -> integer
                }
            }

        @JvmStatic
        public fun high(n: BigInteger): ULong {
            // For a nonnegative value below 2^128, shifting right 64 and then taking toLong's
            // lowest 64 bits gives bits 64 to 127.
            return n.shiftRight(64).toLong().toULong()
        }

        @JvmStatic
        public fun low(n: BigInteger): ULong {
            // BigInteger.toLong keeps the lowest 64 bits, i.e. the product modulo 2^64.
            return n.toLong().toULong()
        }
    }
}

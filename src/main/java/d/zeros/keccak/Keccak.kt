/*
 * Computes a Keccak sponge hash whose rate, domain suffix and output length come from the supplied
 * Hash. update collects input in buf until a full rate block is available, then XORs each block
 * into the 25-lane state and runs the 24-round permutation. finish pads the pending bytes, absorbs
 * them, and squeezes output from the rate lanes, permuting again between squeezes. The state,
 * buffer and scratch arrays belong to one instance and are reused by every call. Once finish
 * succeeds, the instance rejects any further update or finish.
 */
package d.zeros.keccak

import d.zeros.Buf
import d.zeros.Once
import d.zeros.Zeros
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.min
import unnamed.ThrowHelper

class Keccak(private val hash: Hash) {
	/**
	 * Rate converted from bits to bytes, i.e. one block. For example, a rate of 1088 gives 136
	 * bytes, or 17 lanes.
	 */
	private val buf_chunk: Int = hash.rate() / 8
	private val buf = Buf()
	/**
	 * The 5x5 state, where lane (x, y) is stored at index x + 5*y. All zero at construction.
	 */
	private val lanes: LongArray = LongArray(25)
	/**
	 * The four scratch arrays are allocated once, so the permutation allocates nothing per call.
	 */
	private val theta_c = ThetaC.new()
	private val theta_d = ThetaD.new()
	private val rho_and_pi_n = RhoAndPiN.new()
	private val chi_tmp = ChiTmp.new()
	/**
	 * Set only at the end of a successful finish. Both check_finished and keccak_p_1600_24 test
	 * it.
	 */
	private val finished = Once(false)

	private fun check_finished() {
		check(!finished.get()) { "Already finished" }
	}

	/**
	 * Guarded separately because finish and absorb both reach it, and the squeeze loop calls it
	 * directly.
	 */
	private fun keccak_p_1600_24() {
		check(!finished.get()) { "Already finished" }
		keccak_p(
			bits = Bits.B1600,
			rounds = 24,
			lanes = lanes,
			theta_c = theta_c.value,
			theta_d = theta_d.value,
			rho_and_pi_n = rho_and_pi_n.value,
			chi_tmp = chi_tmp.value,
		)
	}

	/**
	 * Scratch for theta's five column parities. SIZE matches the array length.
	 */
	@JvmInline
	value class ThetaC(val value: LongArray) {
		companion object {
			const val SIZE = 5

			@JvmStatic
			fun new(): ThetaC = ThetaC(LongArray(5))
		}
	}

	/**
	 * Scratch for theta's five per-column correction values.
	 */
	@JvmInline
	value class ThetaD(val value: LongArray) {
		companion object {
			const val SIZE = 5

			@JvmStatic
			fun new(): ThetaD = ThetaD(LongArray(5))
		}
	}

	/**
	 * Holds the 24 rotated lanes during rho and pi. Lane 0 is neither rotated nor moved, so it
	 * needs no slot.
	 */
	@JvmInline
	value class RhoAndPiN(val value: LongArray) {
		companion object {
			const val SIZE = 24

			@JvmStatic
			fun new(): RhoAndPiN = RhoAndPiN(LongArray(24))
		}
	}

	/**
	 * Holds all 25 chi outputs so every row is computed from unmodified input.
	 */
	@JvmInline
	value class ChiTmp(val value: LongArray) {
		companion object {
			const val SIZE = 25

			@JvmStatic
			fun new(): ChiTmp = ChiTmp(LongArray(25))
		}
	}

	@Throws(IOException::class)
	fun finish(): ByteArray {
		check_finished()
		// Padding makes the pending bytes a multiple of the rate, so the empty update below can
		// pass the padded block through the fill path to absorb.
		buf.set(pad(buf.get(), hash))
		update(ByteArray(0))
		val output_bytes = hash.output_bytes()
		ByteArrayOutputStream(output_bytes).use { out ->
			// Squeeze: copy lanes out of the rate part, permuting again until enough output is produced
			while (true) {
				// Walks the rate lanes in index order and writes at most 8 bytes from each. For
				// example, a 32-byte output with 17 lanes takes 8 bytes from each of lanes 0 to 3,
				// then size becomes 0 and the lane loop breaks.
				for (lanes_index in 0 until buf_chunk / Keccak.LANE_SIZE) {
					val size = min(output_bytes - out.size(), Keccak.LANE_SIZE)
					if (size == 0) {
						break
					}
					// The byte order of each emitted lane is whatever order the buffer returned by
					// Zeros.form_byte_buffer uses.
					val buffer = Zeros.form_byte_buffer(ByteArray(Keccak.LANE_SIZE))
					buffer.putLong(lanes[lanes_index])
					out.write(buffer.array(), 0, size)
				}
				if (out.size() >= output_bytes) {
					finished.set(true)
					return out.toByteArray()
				}
				// Reached only when the rate lanes ran out before the requested length. Permuting
				// refreshes the state for the next squeeze.
				keccak_p_1600_24()
			}
		}
	}

	@Throws(IOException::class)
	fun update(data: ByteArray): Int = update(data, 0, data.size)

	@Throws(IOException::class)
	fun update(data: ByteArray, offset: Int, count: Int): Int {
		check_finished()
		var (filled, buf_offset) = buf.fill(buf_chunk, data, offset, count)
		if (filled) {
			absorb(buf.get(), 0)
			buf.clear()
		}
		// For example, with a chunk of 136, an empty buffer and count 300, blocks start at 0 and
		// 136 and the last 28 bytes are buffered.
		while (buf_offset + buf_chunk <= count) {
			absorb(data, offset + buf_offset)
			buf_offset += buf_chunk
		}
		if (buf_offset < count) {
			buf.append(data, offset + buf_offset, count - buf_offset)
		}
		return count
	}

	@Throws(IOException::class)
	fun update(data: Array<ByteArray>): Int {
		var sum = 0
		for (x in data) {
			sum += update(x)
		}
		return sum
	}

	// XORs one rate-sized block into the state as little-endian lanes, then permutes
	private fun absorb(
		bs: ByteArray,
		offset: Int,
	) {
		// Only the rate lanes take input, so the remaining capacity lanes are never XORed
		// directly.
		val count = buf_chunk / Keccak.LANE_SIZE
		var pos = offset
		for (i in 0 until count) {
			lanes[i] = lanes[i] xor
					((bs[pos].toLong() and 0xFF) or
							((bs[pos + 1].toLong() and 0xFF) shl 8) or
							((bs[pos + 2].toLong() and 0xFF) shl 16) or
							((bs[pos + 3].toLong() and 0xFF) shl 24) or
							((bs[pos + 4].toLong() and 0xFF) shl 32) or
							((bs[pos + 5].toLong() and 0xFF) shl 40) or
							((bs[pos + 6].toLong() and 0xFF) shl 48) or
							(bs[pos + 7].toLong() shl 56))
			pos += Keccak.LANE_SIZE
		}
		keccak_p_1600_24()
	}

	companion object {
		private const val LANE_SIZE = 8

		// Round constants of the iota step
		@JvmStatic
		private val IOTA_RC: LongArray =
			longArrayOf(
				1L,
				32898L,
				-9223372036854742902L,
				-9223372034707259392L,
				32907L,
				2147483649L,
				-9223372034707259263L,
				-9223372036854743031L,
				138L,
				136L,
				2147516425L,
				2147483658L,
				2147516555L,
				-9223372036854775669L,
				-9223372036854742903L,
				-9223372036854743037L,
				-9223372036854743038L,
				-9223372036854775680L,
				32778L,
				-9223372034707292150L,
				-9223372034707259263L,
				-9223372036854742912L,
				2147483649L,
				-9223372034707259384L,
			)

		/**
		 * Applies a[x] ^= ~a[x+1] & a[x+2] along each row of five lanes. tmp is filled with a
		 * transposed index, tmp[5x + y], and then copied back to lanes[x + 5y].
		 */
		@JvmStatic
		private fun chi(
			lanes: LongArray,
			tmp: LongArray,
		) {
			tmp[0] = lanes[0] xor (lanes[1].inv() and lanes[2])
			tmp[1] = lanes[5] xor (lanes[6].inv() and lanes[7])
			tmp[2] = lanes[10] xor (lanes[11].inv() and lanes[12])
			tmp[3] = lanes[15] xor (lanes[16].inv() and lanes[17])
			tmp[4] = lanes[20] xor (lanes[21].inv() and lanes[22])
			tmp[5] = lanes[1] xor (lanes[2].inv() and lanes[3])
			tmp[6] = lanes[6] xor (lanes[7].inv() and lanes[8])
			tmp[7] = lanes[11] xor (lanes[12].inv() and lanes[13])
			tmp[8] = lanes[16] xor (lanes[17].inv() and lanes[18])
			tmp[9] = lanes[21] xor (lanes[22].inv() and lanes[23])
			tmp[10] = lanes[2] xor (lanes[3].inv() and lanes[4])
			tmp[11] = lanes[7] xor (lanes[8].inv() and lanes[9])
			tmp[12] = lanes[12] xor (lanes[13].inv() and lanes[14])
			tmp[13] = lanes[17] xor (lanes[18].inv() and lanes[19])
			tmp[14] = lanes[22] xor (lanes[23].inv() and lanes[24])
			tmp[15] = lanes[3] xor (lanes[4].inv() and lanes[0])
			tmp[16] = lanes[8] xor (lanes[9].inv() and lanes[5])
			tmp[17] = lanes[13] xor (lanes[14].inv() and lanes[10])
			tmp[18] = lanes[18] xor (lanes[19].inv() and lanes[15])
			tmp[19] = lanes[23] xor (lanes[24].inv() and lanes[20])
			tmp[20] = lanes[4] xor (lanes[0].inv() and lanes[1])
			tmp[21] = lanes[9] xor (lanes[5].inv() and lanes[6])
			tmp[22] = lanes[14] xor (lanes[10].inv() and lanes[11])
			tmp[23] = lanes[19] xor (lanes[15].inv() and lanes[16])
			tmp[24] = lanes[24] xor (lanes[20].inv() and lanes[21])
			lanes[0] = tmp[0]
			lanes[1] = tmp[5]
			lanes[2] = tmp[10]
			lanes[3] = tmp[15]
			lanes[4] = tmp[20]
			lanes[5] = tmp[1]
			lanes[6] = tmp[6]
			lanes[7] = tmp[11]
			lanes[8] = tmp[16]
			lanes[9] = tmp[21]
			lanes[10] = tmp[2]
			lanes[11] = tmp[7]
			lanes[12] = tmp[12]
			lanes[13] = tmp[17]
			lanes[14] = tmp[22]
			lanes[15] = tmp[3]
			lanes[16] = tmp[8]
			lanes[17] = tmp[13]
			lanes[18] = tmp[18]
			lanes[19] = tmp[23]
			lanes[20] = tmp[4]
			lanes[21] = tmp[9]
			lanes[22] = tmp[14]
			lanes[23] = tmp[19]
			lanes[24] = tmp[24]
		}

		@JvmStatic
		private fun keccak_p(
			bits: Bits,
			rounds: Int,
			lanes: LongArray,
			theta_c: LongArray,
			theta_d: LongArray,
			rho_and_pi_n: LongArray,
			chi_tmp: LongArray,
		) {
			// The last `rounds` of the 12 + 2l rounds are applied
			val base = bits.l() * 2 + 12
			for (round in base - rounds until base) {
				theta(lanes, theta_c, theta_d)
				rho_and_pi(lanes, rho_and_pi_n)
				chi(lanes, chi_tmp)
				lanes[0] = lanes[0] xor IOTA_RC[round]
			}
		}

		// Appends the domain suffix bits followed by pad10*1 up to a multiple of the rate
		@JvmStatic
		private fun pad(
			buf: ByteArray,
			hash: Hash,
		): ByteArray {
			val suffix = hash.suffix()
			// Negated count of the message bits, suffix bits and the two mandatory 1 bits. Its
			// Euclidean remainder is the number of zero bits still needed.
			val bits_total = -(buf.size * 8 + suffix.size).toLong() - 2L
			val padding_len =
				rem_euclid(bits_total, hash.rate().toLong()).toInt() +
					2 + suffix.size
			val byteAligned = padding_len % 8 == 0
			// Only whole bytes can be appended, so a padding length that is not a multiple of 8
			// goes to ThrowHelper.throwRuntimeEmpty.
			if (!byteAligned) {
				ThrowHelper.throwRuntimeEmpty()
			}
			val bytes = padding_len / 8
			val result = buf.copyOf(buf.size + bytes)
			// Suffix bits followed by the first pad 1. Each nonzero entry i sets bit i of the
			// first padding byte, least significant bit first. For example, a suffix of [0, 1]
			// sets bits 1 and 2, giving 0x06.
			val bits = suffix.copyOf(suffix.size + 1)
			bits[bits.size - 1] = 1
			for (i in bits.indices) {
				if (bits[i].toInt() == 0) {
					continue
				}
				result[result.size - bytes] = (result[result.size - bytes].toInt() or (1 shl i)).toByte()
			}
			// The final pad 1 is the top bit of the last byte. When only one padding byte is
			// added, it is combined with the bits set above.
			result[result.size - 1] = (result[result.size - 1].toInt() or 0x80).toByte()
			return result
		}

		// Remainder that is never negative for a positive divisor
		@JvmStatic
		private fun rem_euclid(
			bits_total: Long,
			rate: Long,
		): Long =
			if (bits_total >= 0) {
				bits_total % rate
			} else {
				// For -28 and 1088: integer division truncates toward zero, so r is 0, which
				// exceeds -28, so r drops to -1088 and the result is 1060.
				var r = (bits_total / rate) * rate
				if (r > bits_total) {
					r -= rate
				}
				bits_total - r
			}

		@JvmStatic
		private fun rho_and_pi(
			lanes: LongArray,
			n: LongArray,
		) {
			// Each lane is rotated by its rho offset into n, then written to its pi destination.
			// Reading everything before writing keeps source lanes from being overwritten early.
			n[0] = lanes[3].rotateLeft(28)
			n[1] = lanes[1].rotateLeft(1)
			n[2] = lanes[4].rotateLeft(27)
			n[3] = lanes[2].rotateLeft(62)
			n[4] = lanes[6].rotateLeft(44)
			n[5] = lanes[9].rotateLeft(20)
			n[6] = lanes[7].rotateLeft(6)
			n[7] = lanes[5].rotateLeft(36)
			n[8] = lanes[8].rotateLeft(55)
			n[9] = lanes[12].rotateLeft(43)
			n[10] = lanes[10].rotateLeft(3)
			n[11] = lanes[13].rotateLeft(25)
			n[12] = lanes[11].rotateLeft(10)
			n[13] = lanes[14].rotateLeft(39)
			n[14] = lanes[18].rotateLeft(21)
			n[15] = lanes[16].rotateLeft(45)
			n[16] = lanes[19].rotateLeft(8)
			n[17] = lanes[17].rotateLeft(15)
			n[18] = lanes[15].rotateLeft(41)
			n[19] = lanes[24].rotateLeft(14)
			n[20] = lanes[22].rotateLeft(61)
			n[21] = lanes[20].rotateLeft(18)
			n[22] = lanes[23].rotateLeft(56)
			n[23] = lanes[21].rotateLeft(2)
			lanes[1] = n[4]
			lanes[2] = n[9]
			lanes[3] = n[14]
			lanes[4] = n[19]
			lanes[5] = n[0]
			lanes[6] = n[5]
			lanes[7] = n[10]
			lanes[8] = n[15]
			lanes[9] = n[20]
			lanes[10] = n[1]
			lanes[11] = n[6]
			lanes[12] = n[11]
			lanes[13] = n[16]
			lanes[14] = n[21]
			lanes[15] = n[2]
			lanes[16] = n[7]
			lanes[17] = n[12]
			lanes[18] = n[17]
			lanes[19] = n[22]
			lanes[20] = n[3]
			lanes[21] = n[8]
			lanes[22] = n[13]
			lanes[23] = n[18]
			lanes[24] = n[23]
		}

		@JvmStatic
		private fun theta(
			lanes: LongArray,
			thetaC: LongArray,
			thetaD: LongArray,
		) {
			// Parity of each column x, taken over its five lanes x, x+5, x+10, x+15 and x+20.
			thetaC[0] = lanes[0] xor lanes[5] xor lanes[10] xor lanes[15] xor lanes[20]
			thetaC[1] = lanes[1] xor lanes[6] xor lanes[11] xor lanes[16] xor lanes[21]
			thetaC[2] = lanes[2] xor lanes[7] xor lanes[12] xor lanes[17] xor lanes[22]
			thetaC[3] = lanes[3] xor lanes[8] xor lanes[13] xor lanes[18] xor lanes[23]
			thetaC[4] = lanes[4] xor lanes[9] xor lanes[14] xor lanes[19] xor lanes[24]
			// D[x] = C[x-1] ^ rotl(C[x+1], 1), with indices wrapping mod 5. It is then XORed into
			// every lane of column x.
			thetaD[0] = thetaC[4] xor thetaC[1].rotateLeft(1)
			thetaD[1] = thetaC[0] xor thetaC[2].rotateLeft(1)
			thetaD[2] = thetaC[1] xor thetaC[3].rotateLeft(1)
			thetaD[3] = thetaC[2] xor thetaC[4].rotateLeft(1)
			thetaD[4] = thetaC[3] xor thetaC[0].rotateLeft(1)
			lanes[0] = lanes[0] xor thetaD[0]
			lanes[1] = lanes[1] xor thetaD[1]
			lanes[2] = lanes[2] xor thetaD[2]
			lanes[3] = lanes[3] xor thetaD[3]
			lanes[4] = lanes[4] xor thetaD[4]
			lanes[5] = lanes[5] xor thetaD[0]
			lanes[6] = lanes[6] xor thetaD[1]
			lanes[7] = lanes[7] xor thetaD[2]
			lanes[8] = lanes[8] xor thetaD[3]
			lanes[9] = lanes[9] xor thetaD[4]
			lanes[10] = lanes[10] xor thetaD[0]
			lanes[11] = lanes[11] xor thetaD[1]
			lanes[12] = lanes[12] xor thetaD[2]
			lanes[13] = lanes[13] xor thetaD[3]
			lanes[14] = lanes[14] xor thetaD[4]
			lanes[15] = lanes[15] xor thetaD[0]
			lanes[16] = lanes[16] xor thetaD[1]
			lanes[17] = lanes[17] xor thetaD[2]
			lanes[18] = lanes[18] xor thetaD[3]
			lanes[19] = lanes[19] xor thetaD[4]
			lanes[20] = lanes[20] xor thetaD[0]
			lanes[21] = lanes[21] xor thetaD[1]
			lanes[22] = lanes[22] xor thetaD[2]
			lanes[23] = lanes[23] xor thetaD[3]
			lanes[24] = lanes[24] xor thetaD[4]
		}
	}
}

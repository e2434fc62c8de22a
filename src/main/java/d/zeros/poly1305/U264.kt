/*
 * Holds a 264-bit unsigned value as nine 32-bit limbs and reduces it modulo 2^130 - 5. mod_n1305
 * repeatedly folds the bits above 130 back in, times five, until the value drops below the
 * modulus, then returns its low limbs as a U136; BigNum does the limb arithmetic.
 */
package d.zeros.poly1305

/**
 * 264-bit unsigned integer stored as 9 little-endian 32-bit limbs
 */
class U264 {
  private val data: LongArray

  constructor(data: LongArray) {
    if (data.size != ELEMENTS) throw RuntimeException("Expected $ELEMENTS elements, got: ${data.size}")
    this.data = LongArray(ELEMENTS)
    System.arraycopy(data, 0, this.data, 0, ELEMENTS)
  }

  fun to_le_bytes(): ByteArray = BigNum.to_le_bytes(data, SIZE_BYTES)

  fun mod_n1305(): U136 {
    var n_int = LongArray(ELEMENTS)
    System.arraycopy(data, 0, n_int, 0, ELEMENTS)
    while (true) {
      when (BigNum.cmp(n_int, N1305.data)) {
        Ordering.EQUAL -> return U136.ZERO
        Ordering.LESS -> return U136(n_int.sliceArray(0 until U136.ELEMENTS))
        else -> Unit
      }

      val x = shift_right_130(n_int)
      // Here p <= n_int < 2^130, so one subtraction leaves a value below 5, which the next pass
      // returns.
      if (x.contentEquals(LongArray(ELEMENTS))) {
        n_int = BigNum.wrapping_sub(n_int, N1305.data); // n_int > p&&x==0; reduce
        continue
      }

      // 2^130 = 5 (mod p), so n = x * 2^130 + low reduces to 5 * x + low
      val n_0 = shift_left_130(x);
      val a = BigNum.wrapping_mul(x.sliceArray(0..4), longArrayOf(5), ELEMENTS)
      val c = BigNum.wrapping_sub(n_int, n_0)
      n_int = BigNum.wrapping_add(a, c)
    }
  }

  internal fun shift_left_130(): U264 = U264(shift_left_130(data))

  internal fun shift_right_130(): U264 = U264(shift_right_130(data))

  companion object {
    val SIZE_BYTES = 33
    val ELEMENTS = 9
    // The limbs spell 3 * 2^128 + (2^128 - 5), which is 2^130 - 5.
    val N1305 = U264(longArrayOf(0xfffffffb, 0xffffffff, 0xffffffff, 0xffffffff, 3, 0, 0, 0, 0))

    fun from_le_bytes(b: ByteArray): U264 {
      if (b.size > SIZE_BYTES) throw RuntimeException("Byte array too big: ${b.size} (max allowed: $SIZE_BYTES)")
      return U264(BigNum.from_le_bytes(b, ELEMENTS))
    }

    private fun shift_right_130(data: LongArray): LongArray {
      val b = LongArray(ELEMENTS)
      // Bit 130 is bit 2 of limb 4; each result limb takes one limb's upper 30 bits plus the next
      // limb's low 2.
      b[0] = (data[4] shr 2) or ((data[5] and 3) shl 30)
      b[1] = (data[5] shr 2) or ((data[6] and 3) shl 30)
      b[2] = (data[6] shr 2) or ((data[7] and 3) shl 30)
      b[3] = (data[7] shr 2) or ((data[8] and 3) shl 30)
      b[4] = data[8] shr 2

      b[5] = 0
      b[6] = 0
      b[7] = 0
      b[8] = 0

      return b;
    }

    private fun shift_left_130(data: LongArray): LongArray {
      val b = LongArray(ELEMENTS)
      b[0] = 0
      b[1] = 0
      b[2] = 0
      b[3] = 0
      // Each limb moves up two bits, starting at limb 4, and takes in the previous limb's top two;
      // the mask keeps each limb to 32 bits.
      b[4] = (data[0] shl 2) and 0xffffffff
      b[5] = ((data[0] and 0xc0000000 shr 30) or (data[1] shl 2)) and 0xffffffff
      b[6] = ((data[1] and 0xc0000000 shr 30) or (data[2] shl 2)) and 0xffffffff
      b[7] = ((data[2] and 0xc0000000 shr 30) or (data[3] shl 2)) and 0xffffffff
      b[8] = ((data[3] and 0xc0000000 shr 30) or (data[4] shl 2)) and 0xffffffff

      return b;
    }

    // Splits at bits 130 and 260, scaling the upper parts by 5 and 25 because 2^130 ≡ 5 and 2^260
    // ≡ 25 mod 2^130 - 5.
    private fun split(data: LongArray): Triple<LongArray, LongArray, LongArray> {
      val c0 = longArrayOf(data[0], data[1], data[2], data[3], data[4 - 0] and 3)
      val c1 = BigNum.wrapping_mul(longArrayOf(
            data[4 - 0] shr 2 or (data[5 - 0] shl 30),
            data[5 - 0] shr 2 or (data[6 - 0] shl 30),
            data[6 - 0] shr 2 or (data[7 - 0] shl 30),
            data[7 - 0] shr 2 or (data[8 - 0] shl 30),
            (data[8 - 0] shr 2) and 3
          ), longArrayOf(5),
          c0.size
      ) //shift 130 bits right

      val c2 = BigNum.wrapping_mul(longArrayOf(data[8 - 0] shr 4), longArrayOf(25), 2) //shift 260 bits right

      return Triple(c0, c1, c2)
    }
  }
}

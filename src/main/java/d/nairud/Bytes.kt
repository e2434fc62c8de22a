/*
 * Wraps a byte array as a value with content-based equality, hashing and lexicographic ordering,
 * so it can serve as a map key or be sorted.
 */
package d.nairud

import kotlin.math.min

class Bytes(val data: ByteArray) : Comparable<Bytes> {
	constructor(s: String) : this(s.toByteArray())

	override fun compareTo(other: Bytes): Int {
		for (i in 0..< min(this.data.size, other.data.size)) {
			// Bytes compare as signed, so 0x80 (-128) sorts before 0x01; when one array is a
			// prefix of the other, the shorter comes first.
			val r = this.data[i].compareTo(other.data[i])
			if (r != 0) return r
		}

		return this.data.size.compareTo(other.data.size)
	}

	override fun equals(other: Any?): Boolean = when (other) {
		is Bytes -> this.data.contentEquals(other.data)

		is Nairud.Blob.Bytes -> this.data.contentEquals(other.data)

		is Nairud.Blob.Slice -> Nairud.Blob.equals_range_by_length(
			this.data,
			0,
			this.data.size,
			other.data,
			other.offset,
			other.length
		)

		is ByteArray -> this.data.contentEquals(other)

		else -> false
	}

	override fun hashCode(): Int = this.data.contentHashCode()

	companion object {
		fun one_byte_key(b: Byte): Bytes = Bytes(byteArrayOf(b))
	}
}

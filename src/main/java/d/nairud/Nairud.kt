/*
 * Models a tree of typed values and converts it to and from a compact little-endian binary form.
 * The values are integers whose sign is carried in the type tag, 32- and 64-bit floats, booleans,
 * UTF-8 strings, arrays, maps keyed by byte strings, byte blobs and a none marker. Every encoded
 * value starts with one ID byte equal to a Kind ordinal; decode reads that byte and passes the
 * rest of the stream to the matching decode_after_id helper, which recurses through decode for
 * array items and map values. Lengths go through encode_len and decode_len as a count byte plus
 * only the needed low-order bytes, and integers likewise drop their high sign-filler bytes. Each
 * variant's encoded_size is built from the same pieces its encode writes, so containers can write
 * their content size before their items and encode_as_bytes can presize its buffer.
 */
package d.nairud

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import kotlin.math.absoluteValue

/**
 * Each subclass owns one wire kind. The as_* and is_none members are declared here so any value
 * can be queried; they throw NairudException for the wrong variant instead of returning null.
 */
sealed class Nairud {
    companion object {
        /**
         * Integers, floats and lengths are all little-endian, both on the wire and in Number.data;
         * changing this order changes every encoding.
         */
        private val BYTE_ORDER = ByteOrder.LITTLE_ENDIAN
        private const val MAX_LEN_BLOCK = 8
        /**
         * These are the filler bytes for the high end of a long: 0xFF for negatives and 0x00 for
         * zero and positives. Encoding drops them and decode_int_after_id puts them back.
         */
        private const val NEGATIVE_TRAILING: Byte = -1
        private const val POSITIVE_TRAILING: Byte = 0

        /**
         * Counts the bytes up to and including the last one that differs from the filler, so a
         * little-endian value loses only its high filler bytes. For example, [0x2C, 0x01, 0, 0]
         * with filler 0 gives 2, and an array made only of filler gives 0.
         */
        @JvmStatic
        private fun bytes_needed(data: ByteArray, excluding_trailing: Byte): Int =
            data.indexOfLast { it != excluding_trailing } + 1

        /**
         * Gives the number of little-endian bytes needed for a non-negative Int: 0 for 0, 1 up to
         * 255, 2 for 300 (0x2C 0x01), and at most 4. A negative n would count all 4 bytes, because
         * its top byte is 0xFF.
         */
        @JvmStatic
        private fun bytes_needed_for_positive(n: Int): Int {
            return bytes_needed(ByteBuffer.allocate(4).order(BYTE_ORDER).putInt(n).array(), POSITIVE_TRAILING)
        }

        /**
         * Holds only for non-negative operands, because an overflowing sum then wraps to a
         * negative value below both. For example, Int.MAX_VALUE + 1 becomes Int.MIN_VALUE and
         * throws ArithmeticException. All size sums in encoded_size and content_size go through
         * this check.
         */
        @JvmStatic
        private fun checked_add_positive(first: Int, second: Int): Int {
            val sum = first + second
            if (sum < first || sum < second) {
                throw ArithmeticException("Overflown: $first + $second")
            }

            return sum
        }

        /**
         * Every from overload maps null to None. Zero and positive values get kind POSITIVE and
         * negatives get NEGATIVE; data is always the full 8-byte little-endian long, which as_long
         * and the trimming in Number.encode rely on.
         */
        @JvmStatic
        public fun from(value: Long?): Nairud =
            if (value == null) None
            else Number(
                kind = if (value >= 0) Number.Kind.POSITIVE else Number.Kind.NEGATIVE,
                data = Number.Static.allocate_buffer().putLong(value).array()
            )

        /**
         * Short, Int and Byte are sign-extended to Long, so Byte -1 and Long -1 give equal Numbers
         * with identical data.
         */
        @JvmStatic
        public fun from(value: Short?): Nairud =
            if (value == null) None else from(value.toLong())

        @JvmStatic
        public fun from(value: Int?): Nairud =
            if (value == null) None else from(value.toLong())

        @JvmStatic
        public fun from(value: Byte?): Nairud =
            if (value == null) None else from(value.toLong())

        /**
         * The float is written into the first 4 bytes of an 8-byte buffer and cut to those 4. F32
         * data is therefore exactly 4 bytes, the same count decode reads back for an F32.
         */
        @JvmStatic
        public fun from(value: Float?): Nairud =
            if (value == null) None
            else Number(
                kind = Number.Kind.F32,
                data = Number.Static.allocate_buffer()
                    .putFloat(value)
                    .array()
                    .copyOf(Float.SIZE_BYTES)
            )

        @JvmStatic
        public fun from(value: Double?): Nairud =
            if (value == null) None
            else Number(
                kind = Number.Kind.F64,
                data = Number.Static.allocate_buffer()
                    .putDouble(value)
                    .array()
            )

        @JvmStatic
        public fun from(value: Boolean?): Nairud =
            if (value == null) None
            else Bool(value)

        @JvmStatic
        public fun from(value: kotlin.String?): Nairud =
            if (value == null) None
            else String(value)

        /**
         * Array keeps the passed list itself as its items.
         */
        @JvmStatic
        public fun from(items: List<Nairud>?): Nairud =
            if (items == null) None
            else Array(items)

        @JvmStatic
        public fun from(items: kotlin.collections.Map<Bytes, Nairud>?): Nairud =
            if (items == null) None
            else Map(items)

        /**
         * Blob.Bytes keeps a reference to this array, so later writes to the array change the
         * value and its encoding.
         */
        @JvmStatic
        public fun from(value: ByteArray?): Nairud =
            if (value == null) None
            else Blob.Bytes(value)

        /**
         * Creates a view over part of bytes without copying it. Slice's init rejects a range
         * outside the array with IllegalArgumentException, and encoding writes only the range.
         */
        @JvmStatic
        public fun from(bytes: ByteArray, offset: Int, length: Int): Nairud =
            Blob.Slice(
                data = bytes,
                offset = offset,
                length = length,
            )

        /**
         * Loops because InputStream.read may return fewer bytes than asked for. A -1 before count
         * bytes have arrived throws ReadError. A count of 0 returns an empty array without
         * touching the stream.
         */
        @JvmStatic
        private fun read_fully(inputStream: InputStream, count: Int): ByteArray {
            require(count >= 0) { "Count cannot be negative" }
            if (count == 0) {
                return ByteArray(0)
            }

            val buffer = ByteArray(count)
            var total_read = 0
            while (total_read < count) {
                val bytes_read = inputStream.read(buffer, total_read, count - total_read)
                if (bytes_read == -1) {
                    throw NairudException.ReadError("End of stream reached before reading $count bytes. Read only $total_read bytes.")
                }
                total_read += bytes_read
            }

            return buffer
        }

        // The bytes that are not sent keep the sign filler, so the result is always a full little-endian long.
        @JvmStatic
        private fun decode_int_after_id(
            input_stream: InputStream,
            positive: Boolean,
        ): ByteArray {
            // The buffer is pre-filled with the sign filler so that the high bytes not sent keep
            // it. For a negative value with size 1 and byte 0xFE, the result is FE FF FF FF FF FF
            // FF FF, which is -2.
            val result = ByteArray(Long.SIZE_BYTES) { if (positive) POSITIVE_TRAILING else NEGATIVE_TRAILING }

            val size = input_stream.read()
            if (size == -1) {
                throw NairudException.ReadError("Unexpected end of stream")
            } else if (size == 0) {
                return result
            } else if (size < 1 || size >= Long.SIZE_BYTES + 1) {
                throw NairudException.ReadError("Invalid integer size: $size")
            }

            val value = read_fully(
                inputStream = input_stream,
                count = size,
            )

            System.arraycopy(value, 0, result, 0, size)
            val as_long = ByteBuffer.wrap(result).order(BYTE_ORDER).getLong()
            // The tag must agree with the decoded sign. A positive tag whose bytes set the top bit
            // is rejected, and so is a negative tag whose bytes read as zero or more.
            if (positive) {
                if (as_long < 0) {
                    throw NairudException.ValueOutOfRange("Expected a positive integer, got: $as_long")
                }
            } else {
                if (as_long >= 0) {
                    throw NairudException.ValueOutOfRange("Expected a negative integer, got: $as_long")
                }
            }

            return result
        }

        /**
         * Writes a count byte and then the needed little-endian bytes of len: 0 becomes [0] and
         * 300 becomes [2, 0x2C, 0x01]. A length therefore costs bytes_needed_for_positive(len) + 1
         * bytes, which every encoded_size adds.
         */
        @JvmStatic
        private fun encode_len(len: Int): ByteArray {
            val length_bytes = ByteBuffer.allocate(Int.SIZE_BYTES).order(BYTE_ORDER).putInt(len).array()
                .sliceArray(0 until bytes_needed_for_positive(len))
            return byteArrayOf(length_bytes.size.toByte()) + length_bytes
        }

        /**
         * Reverses encode_len. A count byte of 0 means length 0, and counts from 1 to 8 are read
         * into a zeroed 8-byte buffer. Once the count is non-zero, the value must lie between 1
         * and Int.MAX_VALUE, so an explicit zero or a value too large for an Int throws ReadError.
         */
        @JvmStatic
        private fun decode_len(input_stream: InputStream): Int {
            val length_bytes_count = input_stream.read()
            if (length_bytes_count == -1) {
                throw NairudException.ReadError("Unexpected end of stream")
            } else if (length_bytes_count == 0) {
                return 0
            } else if (length_bytes_count < 1 || length_bytes_count >= Long.SIZE_BYTES + 1) {
                throw NairudException.ReadError("Invalid length size: $length_bytes_count")
            }

            val len_buffer = ByteArray(Long.SIZE_BYTES)
            val data_bytes = read_fully(
                inputStream = input_stream,
                count = length_bytes_count,
            )
            System.arraycopy(data_bytes, 0, len_buffer, 0, data_bytes.size)

            val len_long = ByteBuffer.wrap(len_buffer).order(BYTE_ORDER).getLong()

            if (len_long < 1 || len_long >= Int.MAX_VALUE + 1L) {
                throw NairudException.ReadError("Invalid length: $len_long")
            }

            return len_long.toInt()
        }

        /**
         * Decodes only the first value in the array; any bytes after it are left unread and are
         * not reported.
         */
        @JvmStatic
        public fun decode(bytes: ByteArray, decode_options: DecodeOptions): Nairud =
            ByteArrayInputStream(bytes).use { input_stream ->
                decode(
                    input_stream = input_stream,
                    decode_options = decode_options,
                )
            }

        @JvmStatic
        public fun decode(input_stream: InputStream, decode_options: DecodeOptions): Nairud {
            val id = input_stream.read()
            // read() gives -1 at end of stream, and getOrNull(-1) is null. An empty stream
            // therefore reports "Invalid ID: -1" as ValueOutOfRange, and so does any byte at or
            // past the number of Kind entries.
            return when (Kind.values().getOrNull(id)) {
                null -> throw NairudException.ValueOutOfRange("Invalid ID: $id")

                Kind.POSITIVE_INTEGER -> Number(
                    kind = Number.Kind.POSITIVE,
                    data = decode_int_after_id(
                        input_stream = input_stream,
                        positive = true,
                    )
                )

                Kind.NEGATIVE_INTEGER -> Number(
                    kind = Number.Kind.NEGATIVE,
                    data = decode_int_after_id(
                        input_stream = input_stream,
                        positive = false,
                    )
                )

                // Float payloads have no length byte: exactly 4 or 8 raw little-endian bytes
                // follow the ID.
                Kind.F32 -> Number(
                    kind = Number.Kind.F32,
                    data = read_fully(
                        inputStream = input_stream,
                        count = 4,
                    ),
                )

                Kind.F64 -> Number(
                    kind = Number.Kind.F64,
                    data = read_fully(
                        inputStream = input_stream,
                        count = 8,
                    ),
                )

                Kind.BOOL -> Bool.Static.decode_after_id(
                    input_stream = input_stream,
                )

                Kind.STRING -> String.Static.decode_after_id(
                    input_stream = input_stream,
                    decode_options = decode_options,
                )

                // Containers call decode again for each child with the same options. The
                // max_container_size limit therefore applies to each container on its own, not to
                // the tree as a whole.
                Kind.ARRAY -> Array.Static.decode_after_id(
                    input_stream = input_stream,
                    decode_options = decode_options,
                )

                Kind.MAP -> Map.Static.decode_after_id(
                    input_stream = input_stream,
                    decode_options = decode_options,
                )

                Kind.BLOB -> Blob.Static.decode_after_id(
                    input_stream = input_stream,
                    decode_options = decode_options,
                )

                // None carries no payload beyond its ID byte.
                Kind.NONE -> None
            }
        }
    }

    /**
     * Only integer Numbers convert; floats throw InvalidKind rather than being truncated. Kotlin's
     * lazy does not store a thrown exception, so a failing accessor runs and throws again on every
     * read.
     */
    public val as_long: Long by lazy {
        if (this !is Number) {
            throw NairudException.InvalidKind("Not a Number")
        }

        when (kind) {
            Number.Kind.POSITIVE, Number.Kind.NEGATIVE -> {
                ByteBuffer.wrap(data).order(BYTE_ORDER).getLong()
            }
            Number.Kind.F32, Number.Kind.F64 -> {
                throw NairudException.InvalidKind("Not an integer")
            }
        }
    }

    /**
     * Goes through as_long, so floats and non-Numbers fail with InvalidKind before the range
     * check; 3000000000 throws ValueOutOfRange.
     */
    public val as_int: Int by lazy {
        if (as_long < Int.MIN_VALUE || as_long > Int.MAX_VALUE) {
            throw NairudException.ValueOutOfRange("Cannot convert $as_long to an Int")
        } else {
            as_long.toInt()
        }
    }

    /**
     * 40000 is above 32767 and throws, while -32768 converts.
     */
    public val as_short: Short by lazy {
        if (as_long < Short.MIN_VALUE || as_long > Short.MAX_VALUE) {
            throw NairudException.ValueOutOfRange("Cannot convert $as_long to a Short")
        } else {
            as_long.toShort()
        }
    }

    /**
     * -129 throws and -128 converts.
     */
    public val as_byte: Byte by lazy {
        if (as_long < Byte.MIN_VALUE || as_long > Byte.MAX_VALUE) {
            throw NairudException.ValueOutOfRange("Cannot convert $as_long to a Byte")
        } else {
            as_long.toByte()
        }
    }

    public val as_f64: Double by lazy {
        if (this !is Number) {
            throw NairudException.InvalidKind("Not a Number")
        }

        when (kind) {
            Number.Kind.POSITIVE, Number.Kind.NEGATIVE -> {
                as_long.toDouble()
            }
            Number.Kind.F32 -> {
                ByteBuffer.wrap(data)
                    .order(BYTE_ORDER)
                    .getFloat()
                    .toDouble()
            }
            Number.Kind.F64 -> {
                ByteBuffer.wrap(data)
                    .order(BYTE_ORDER)
                    .getDouble()
            }
        }
    }

    /**
     * Integers go through as_long.toFloat(), which rounds magnitudes above 2^24.
     */
    public val as_f32: Float by lazy {
        if (this !is Number) {
            throw NairudException.InvalidKind("Not a Number")
        }

        when (kind) {
            Number.Kind.POSITIVE, Number.Kind.NEGATIVE -> {
                as_long.toFloat()
            }
            Number.Kind.F32 -> {
                ByteBuffer.wrap(data)
                    .order(BYTE_ORDER)
                    .getFloat()
            }
            Number.Kind.F64 -> {
                val as_double = ByteBuffer.wrap(data)
                    .order(BYTE_ORDER)
                    .getDouble()
                // An F64 narrows only when the result still stands for it: zero, finite magnitudes
                // between Float.MIN_VALUE and Float.MAX_VALUE (rounded), infinities and NaN. A
                // value such as 1e300 or 1e-50 throws InvalidKind. Negative zero compares equal to
                // 0.0 and so comes back as positive 0f.
                when {
                    as_double == 0.0 -> 0.0.toFloat()
                    as_double != 0.0 && as_double.absoluteValue <= Float.MAX_VALUE && as_double.absoluteValue >= Float.MIN_VALUE -> as_double.toFloat()
                    as_double.isInfinite() -> as_double.toFloat()
                    as_double.isNaN() -> Float.NaN
                    else -> throw NairudException.InvalidKind("Not an f32")
                }
            }
        }
    }

    /**
     * Like the other non-numeric accessors below, this checks the variant, smart-casts, and then
     * returns the held value itself.
     */
    public val as_bool: Boolean by lazy {
        if (this !is Bool) {
            throw NairudException.InvalidKind("Not a Bool")
        }

        value
    }

    public val as_str: kotlin.String by lazy {
        if (this !is String) {
            throw NairudException.InvalidKind("Not a String")
        }

        value
    }

    public val as_array: List<Nairud> by lazy {
        if (this !is Array) {
            throw NairudException.InvalidKind("Not an Array")
        }

        items
    }

    public val as_map: kotlin.collections.Map<Bytes, Nairud> by lazy {
        if (this !is Map) {
            throw NairudException.InvalidKind("Not a Map")
        }

        items
    }

    /**
     * Returns this, so the caller still sees whether it is a Bytes or a Slice.
     */
    public val as_blob: Blob by lazy {
        if (this !is Blob) {
            throw NairudException.InvalidKind("Not a Blob")
        }

        this
    }

    public val is_none: Boolean by lazy {
        this is None
    }

    /**
     * The ordinals are the wire ID bytes (POSITIVE_INTEGER is 0 and NONE is 9), and decode looks
     * them up by index. Reordering or inserting entries changes the format; only appending keeps
     * existing IDs.
     */
    public enum class Kind {
        POSITIVE_INTEGER,
        NEGATIVE_INTEGER,
        F32,
        F64,
        BOOL,
        STRING,
        ARRAY,
        MAP,
        BLOB,
        NONE,
    }

    /**
     * Writes the ID byte and the payload. Every implementation here writes exactly encoded_size
     * bytes.
     */
    public abstract fun encode(output_stream: OutputStream)

    /**
     * Array and Map add their children's encoded_size into the content size they write in their
     * header, so a wrong value here corrupts the enclosing container.
     */
    public abstract val encoded_size: Int

    /**
     * Presizes the buffer with encoded_size. Closing a ByteArrayOutputStream has no effect, so
     * toByteArray inside use still sees every written byte.
     */
    public fun encode_as_bytes(): ByteArray =
        ByteArrayOutputStream(encoded_size).use { output_stream ->
            encode(output_stream = output_stream)
            output_stream.toByteArray()
        }

    /**
     * Returns null for None and f's result for every other variant, so callers can chain on
     * optional values.
     */
    public fun <T> map(f: (Nairud) -> T): T? =
        if (this == None) null
        else f(this)

    /**
     * The wire form is the ID byte followed by 0 or 1.
     */
    public data class Bool(val value: Boolean) : Nairud() {
        override val encoded_size: Int = 2

        override fun encode(output_stream: OutputStream) {
            output_stream.write(
                byteArrayOf(
                    Kind.BOOL.ordinal.toByte(),
                    if (value) 1 else 0,
                )
            )
        }

        override fun hashCode(): Int =
            value.hashCode()

        // Also equals a plain Boolean of the same value, and hashCode uses the Boolean's hash, so
        // the two hash alike.
        override fun equals(other: Any?): Boolean =
            when (other) {
                is Bool -> value == other.value
                is Boolean -> value == other
                else -> false
            }

        override fun toString(): kotlin.String =
            "Bool(value=$value)"

        internal object Static {
            const val FALSE: Byte = 0
            const val TRUE: Byte = 1
            private const val FALSE_AS_INT: Int = FALSE.toInt()
            private const val TRUE_AS_INT: Int = TRUE.toInt()

            /**
             * Only 0 and 1 are accepted. Any other byte, or end of stream, throws ReadError.
             */
            fun decode_after_id(input_stream: InputStream): Nairud {
                val bool_int = input_stream.read()
                if (bool_int == -1) {
                    throw NairudException.ReadError("Unexpected end of stream")
                }

                return when (bool_int) {
                    FALSE_AS_INT -> Bool(false)
                    TRUE_AS_INT -> Bool(true)
                    else -> throw NairudException.ReadError("Invalid boolean value: $bool_int")
                }
            }
        }
    }

    /**
     * data holds 8 little-endian bytes for POSITIVE, NEGATIVE and F64, and 4 bytes for F32. For
     * integers, the kind rather than the top bit decides which filler decoding restores.
     */
    public data class Number(
        internal val kind: Kind,
        internal val data: ByteArray,
    ): Nairud() {
        /**
         * This is separate from the wire Kind; POSITIVE covers zero.
         */
        public enum class Kind {
            POSITIVE,
            NEGATIVE,
            F32,
            F64,
        }

        /**
         * An integer costs the ID byte, the length byte and the kept bytes. For example, 300 keeps
         * 2 bytes and takes 4, 0 keeps none and takes 2, and -1 (all 0xFF) also takes 2.
         */
        override val encoded_size: Int by lazy {
            when (kind) {
                Kind.POSITIVE -> bytes_needed(data, POSITIVE_TRAILING) + 2
                Kind.NEGATIVE -> bytes_needed(data, NEGATIVE_TRAILING) + 2
                Kind.F32 -> 1 + 4
                Kind.F64 -> 1 + 8
            }
        }

        override fun encode(output_stream: OutputStream) {
            // Integers write the ID, a length byte and the low bytes that differ from the filler;
            // the literals 0 and -1 are the same values as POSITIVE_TRAILING and
            // NEGATIVE_TRAILING. Floats write the ID and then all 4 or 8 bytes, with no length
            // byte.
            val (prefix, length, without_prefix) = when (kind) {
                Kind.POSITIVE -> Triple(Nairud.Kind.POSITIVE_INTEGER, bytes_needed(data, 0), true)
                Kind.NEGATIVE -> Triple(Nairud.Kind.NEGATIVE_INTEGER, bytes_needed(data, -1), true)
                Kind.F32 -> Triple(Nairud.Kind.F32, 4, false)
                Kind.F64 -> Triple(Nairud.Kind.F64, 8, false)
            }
            output_stream.write(prefix.ordinal)
            if (without_prefix) {
                output_stream.write(length)
            }
            output_stream.write(data.sliceArray(0 until length))
        }

        /**
         * Two Numbers are equal only when they have the same kind and the same bytes, so integer 1
         * and float 1.0 differ. Integer kinds also equal a Long, Int, Short or Byte holding the
         * same value, while float kinds never equal an integer type.
         */
        override fun equals(other: Any?): Boolean =
            when (other) {
                is Number -> {
                    kind == other.kind && Arrays.equals(data, other.data)
                }
                is Long -> {
                    when (kind) {
                        Kind.POSITIVE, Kind.NEGATIVE -> {
                            as_long == other
                        }
                        Kind.F32, Kind.F64 -> {
                            false
                        }
                    }
                }
                is Int -> {
                    when (kind) {
                        Kind.POSITIVE, Kind.NEGATIVE -> {
                            as_long == other.toLong()
                        }
                        Kind.F32, Kind.F64 -> {
                            false
                        }
                    }
                }
                is Short -> {
                    when (kind) {
                        Kind.POSITIVE, Kind.NEGATIVE -> {
                            as_long == other.toLong()
                        }
                        Kind.F32, Kind.F64 -> {
                            false
                        }
                    }
                }
                is Byte -> {
                    when (kind) {
                        Kind.POSITIVE, Kind.NEGATIVE -> {
                            as_long == other.toLong()
                        }
                        Kind.F32, Kind.F64 -> {
                            false
                        }
                    }
                }
                is Float -> {
                    // An F32 compares against a Float as float. An F64 against a Float, or an F32
                    // against a Double, widens the 32-bit side to double before comparing.
                    when (kind) {
                        Kind.POSITIVE, Kind.NEGATIVE -> {
                            false
                        }
                        Kind.F32 -> as_f32 == other
                        Kind.F64 -> as_f64 == other.toDouble()
                    }
                }
                is Double -> {
                    when (kind) {
                        Kind.POSITIVE, Kind.NEGATIVE -> {
                            false
                        }
                        Kind.F32 -> as_f32.toDouble() == other
                        Kind.F64 -> as_f64 == other
                    }
                }
                else -> {
                    false
                }
            }

        /**
         * Hashes kind and data content, matching the Number-to-Number branch of equals.
         */
        override fun hashCode(): Int {
            var result = kind.hashCode()
            result = 31 * result + Arrays.hashCode(data)
            return result
        }

        internal object Static {
            const val SIZE: Int = Long.SIZE_BYTES

            fun allocate_buffer(): ByteBuffer =
                ByteBuffer.allocate(SIZE).order(BYTE_ORDER)

        }
    }

    /**
     * The wire form is the ID, the encode_len of the UTF-8 byte count, then those bytes; lengths
     * count bytes, not chars.
     */
    public data class String(
        public val value: kotlin.String,
    ): Nairud() {
        override val encoded_size: Int by lazy {
            // Encodes to UTF-8 only to get the byte count. For example, "hi" is 2 bytes, giving 1
            // ID byte + 1 count byte + 1 length byte + 2 = 5, and an empty string takes 2.
            val value_data = value.encodeToByteArray()
            checked_add_positive(bytes_needed_for_positive(value_data.size) + 2, value_data.size)
        }

        override fun encode(output_stream: OutputStream) {
            val value_data = value.encodeToByteArray()
            output_stream.write(Kind.STRING.ordinal)
            output_stream.write(encode_len(value_data.size))
            output_stream.write(value_data)
        }

        /**
         * Also equals a plain kotlin.String with the same text.
         */
        override fun equals(other: Any?): Boolean =
            when (other) {
                is String -> value == other.value
                is kotlin.String -> value == other
                else -> false
            }

        override fun hashCode(): Int =
            value.hashCode()

        override fun toString(): kotlin.String =
            "String(value=$value)"

        internal object Static {
            fun decode_after_id(
                input_stream: InputStream,
                decode_options: DecodeOptions,
            ): Nairud {
                val data_len = decode_len(input_stream)
                // The byte length is checked against the cap before the buffer is allocated.
                // Exceeding it throws IllegalStateException, not a NairudException, and a null
                // option means no cap.
                decode_options.max_container_size?.let { max_len ->
                    if (data_len > max_len) {
                        throw IllegalStateException("Content size is too large: $data_len (max allowed: $max_len)")
                    }
                }

                return read_fully(
                    inputStream = input_stream,
                    count = data_len,
                ).decodeToString()
                    .let(::String)
            }
        }
    }

    /**
     * The wire form is the ID, encode_len(content_size), encode_len(items.size), then each item's
     * own encoding in list order.
     */
    public data class Array(val items: List<Nairud>): Nairud() {
        /**
         * Counts everything after the content-length prefix: the item-count prefix plus each
         * item's encoded_size. For [true] this is 1 + 1 for the count, plus 2 for the Bool, giving
         * 4.
         */
        private val content_size: Int by lazy {
            items.fold(bytes_needed_for_positive(items.size) + 1) { accumulator, item ->
                checked_add_positive(accumulator, item.encoded_size)
            }
        }

        override val encoded_size: Int by lazy {
            // Adds the ID and the content-length prefix. For [true], content 4 needs 1 length
            // byte, so the total is 1 + 2 + 4 = 7; an empty array takes 4 bytes.
            checked_add_positive(bytes_needed_for_positive(content_size) + 2, content_size)
        }

        override fun encode(output_stream: OutputStream) {
            output_stream.write(Kind.ARRAY.ordinal)
            output_stream.write(encode_len(content_size))
            output_stream.write(encode_len(items.size))
            for (item in items) {
                item.encode(output_stream)
            }
        }

        internal object Static {
            fun decode_after_id(
                input_stream: InputStream,
                decode_options: DecodeOptions,
            ): Nairud {
                // content_size is used only for the cap and to bound items_count; the items
                // themselves are then read one decode call at a time.
                val content_size = decode_len(input_stream)
                decode_options.max_container_size?.let { max_len ->
                    if (content_size > max_len) {
                        throw IllegalStateException("Content size is too large: $content_size (max allowed: $max_len)")
                    }
                }

                val items_count = decode_len(input_stream)
                // Every item takes at least one byte, so a count above the content size cannot be
                // valid. The check also bounds the ArrayList's initial capacity.
                if (items_count > content_size) {
                    throw NairudException.ReadError("Invalid item count: $items_count (content size: $content_size)")
                }
                val items = ArrayList<Nairud>(items_count)

                repeat(items_count) {
                    decode(
                        input_stream = input_stream,
                        decode_options = decode_options,
                    )
                        .let(items::add)
                }

                return Array(items)
            }
        }
    }

    /**
     * The wire form is the ID, content length and entry count, then for each entry the key's
     * encode_len, the key bytes and the encoded value. The iteration order of items decides the
     * byte order.
     */
    public data class Map(val items: kotlin.collections.Map<Bytes, Nairud>): Nairud() {
        private val content_size: Int by lazy {
            // Starts with the entry-count prefix, adds one count byte per key (items.size), then
            // each key's length bytes, key bytes and value size. For {"a": None} this is 2 + 1 +
            // (1 + 1 + 1) = 6, and encoded_size is then 3 + 6 = 9.
            var result = bytes_needed_for_positive(items.size) + 1
            result = checked_add_positive(result, items.size)
            items.forEach { (key, value) ->
                result = checked_add_positive(
                    result,
                    checked_add_positive(
                        checked_add_positive(bytes_needed_for_positive(key.data.size), key.data.size),
                        value.encoded_size,
                    ),
                )
            }
            result
        }

        override val encoded_size: Int by lazy {
            checked_add_positive(bytes_needed_for_positive(content_size) + 2, content_size)
        }

        override fun encode(output_stream: OutputStream) {
            output_stream.write(Kind.MAP.ordinal)
            output_stream.write(encode_len(content_size))
            output_stream.write(encode_len(items.size))
            items.forEach { (key, value) ->
                val key_data = key.data
                output_stream.write(encode_len(key_data.size))
                output_stream.write(key_data)
                value.encode(output_stream)
            }
        }

        internal object Static {
            fun decode_after_id(
                input_stream: InputStream,
                decode_options: DecodeOptions,
            ): Nairud {
                val content_size = decode_len(input_stream)
                decode_options.max_container_size?.let { max_len ->
                    if (content_size > max_len) {
                        throw IllegalStateException("Content size is too large: $content_size (max allowed: $max_len)")
                    }
                }

                // A repeated key replaces the earlier value, so the decoded map can hold fewer
                // entries than items_count.
                val items = buildMap<Bytes, Nairud> {
                    val items_count = decode_len(input_stream)
                    if (items_count > content_size) {
                        throw NairudException.ReadError("Invalid item count: $items_count (content size: $content_size)")
                    }
                    repeat(items_count) {
                        val key_len = decode_len(input_stream)
                        // Key bytes are part of the content, so a key longer than the whole
                        // content size is rejected before it is read.
                        if (key_len > content_size) {
                            throw NairudException.ReadError("Invalid key length: $key_len (content size: $content_size)")
                        }
                        this[Bytes(
                            read_fully(
                                inputStream = input_stream,
                                count = key_len,
                            )
                        )] = decode(
                            input_stream = input_stream,
                            decode_options = decode_options,
                        )
                    }
                }

                return Map(items)
            }
        }
    }

    /**
     * Holds either a whole array (Bytes) or a view on part of one (Slice). Equality and hashing go
     * by content, so a Bytes and a Slice with the same bytes are equal and hash alike.
     */
    public sealed class Blob: Nairud() {
        /**
         * Inside Blob, a bare Bytes means Blob.Bytes, while d.nairud.Bytes names the package-level
         * type. Both are compared through their data array, as is a raw ByteArray.
         */
        override fun equals(other: Any?): Boolean =
            when (other) {
                is Bytes -> {
                    when (this) {
                        is Bytes -> data.contentEquals(other.data)
                        is Slice -> equals_range_by_length(data, offset, length, other.data, 0, other.data.size)
                    }
                }
                is d.nairud.Bytes -> {
                    when (this) {
                        is Bytes -> data.contentEquals(other.data)
                        is Slice -> equals_range_by_length(data, offset, length, other.data, 0, other.data.size)
                    }
                }
                is Slice -> {
                    when (this) {
                        is Bytes -> equals_range_by_length(data, 0, data.size, other.data, other.offset, other.length)
                        is Slice -> equals_range_by_length(data, offset, length, other.data, other.offset, other.length)
                    }
                }
                is ByteArray -> {
                    when (this) {
                        is Bytes -> data.contentEquals(other)
                        is Slice -> equals_range_by_length(data, offset, length, other, 0, other.size)
                    }
                }
                else -> false
            }

        /**
         * hash_range returns the same value contentHashCode would give for a copy of the range,
         * which keeps hashCode consistent with the cross-variant equals.
         */
        override fun hashCode(): Int =
            when (this) {
                is Bytes -> data.contentHashCode()
                is Slice -> hash_range(data, offset, length)
            }

        /**
         * Bytes returns its own array, so writes to the result change the Blob; Slice returns a
         * fresh copy of its range.
         */
        public fun materialize(): ByteArray =
            when (this) {
                is Bytes -> data
                is Slice -> copy()
            }

        /**
         * The total is ID + count byte + length bytes + payload, so a 300-byte blob takes 1 + 1 +
         * 2 + 300 = 304.
         */
        override val encoded_size: Int by lazy {
            val size = when (this) {
                is Bytes -> data.size
                is Slice -> length
            }
            checked_add_positive(bytes_needed_for_positive(size) + 2, size)
        }

        /**
         * A Slice writes only its range, so the surrounding bytes of its array never reach the
         * output.
         */
        override fun encode(output_stream: OutputStream) {
            output_stream.write(Kind.BLOB.ordinal)
            when (this) {
                is Bytes -> {
                    output_stream.write(encode_len(data.size))
                    output_stream.write(data)
                }
                is Slice -> {
                    output_stream.write(encode_len(length))
                    output_stream.write(data, offset, length)
                }
            }
        }

        public class Bytes(val data: ByteArray): Blob()

        public class Slice(
            val data: ByteArray,
            val offset: Int,
            val length: Int,
        ): Blob() {
            /**
             * The check compares against data.size - offset rather than computing offset + length,
             * so huge values cannot wrap around it. For example, offset 10 with length
             * Int.MAX_VALUE is rejected.
             */
            init {
                require(offset >= 0 && length >= 0 && length <= data.size - offset) {
                    "offset=$offset, length=$length, data.size=${data.size}"
                }
            }

            public fun copy(): ByteArray =
                data.copyOfRange(offset, offset + length)
        }

        internal object Static {
            /**
             * Decoding always yields a Bytes that owns a freshly read array, after the same cap
             * check as String.
             */
            fun decode_after_id(
                input_stream: InputStream,
                decode_options: DecodeOptions,
            ): Nairud {
                val data_len = decode_len(input_stream)
                decode_options.max_container_size?.let { max_len ->
                    if (data_len > max_len) {
                        throw IllegalStateException("Content size is too large: $data_len (max allowed: $max_len)")
                    }
                }

                return Bytes(
                    read_fully(
                        inputStream = input_stream,
                        count = data_len
                    )
                )
            }
        }

        companion object {
            /**
             * Ranges shorter than this are hashed directly; longer ones are copied and hashed 512
             * bytes at a time.
             */
            private const val CHUNK_SIZE = 512

            // Powers of 31, used to join chunk hashes.
            @JvmStatic
            private val POW31: IntArray by lazy {
                // Entry i is 31^i with Int wraparound, for i from 0 to CHUNK_SIZE (1, 31, 961,
                // ...). It uses the same wraparound as the hash, so the join stays exact.
                IntArray(CHUNK_SIZE + 1).also { table ->
                    var power = 1
                    for (index in table.indices) {
                        table[index] = power
                        power *= 31
                    }
                }
            }

            // Range overload of Arrays.equals; null when the runtime does not provide it.
            @JvmStatic
            internal val Arrays_equals: Method? by lazy {
                // The method is looked up once on first use and then reused. runCatching turns a
                // failed lookup into null, which makes equals_range_by_length fall back to a byte
                // loop.
                runCatching {
                    Arrays::class.java.getDeclaredMethod(
                        "equals",
                        ByteArray::class.java,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        ByteArray::class.java,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                    )
                }.getOrNull()
            }

            // Same value as Arrays.hashCode over the range, computed chunk by chunk.
            @JvmStatic
            private fun hash_range(data: ByteArray, offset: Int, length: Int): Int {
                // Arrays.hashCode starts at 1, so a chunk of n bytes hashes to 31^n plus its byte
                // terms. Joining therefore computes result * 31^n + chunk_hash - 31^n. For
                // example, [1] hashes to 32 and [2] to 33, and 32 * 31 + 33 - 31 = 994, the hash
                // of [1, 2].
                if (length < CHUNK_SIZE) {
                    return hash_range_small(data, offset, length)
                }

                // One scratch buffer is reused for every full chunk so that contentHashCode can
                // hash each chunk in place.
                val scratch = ByteArray(CHUNK_SIZE)
                var result = 1
                var current_offset = offset
                var remaining = length
                while (remaining >= CHUNK_SIZE) {
                    System.arraycopy(data, current_offset, scratch, 0, CHUNK_SIZE)
                    result = (result * POW31[CHUNK_SIZE]) + scratch.contentHashCode() - POW31[CHUNK_SIZE]
                    current_offset += CHUNK_SIZE
                    remaining -= CHUNK_SIZE
                }
                if (remaining > 0) {
                    // The tail is shorter than CHUNK_SIZE, so it is hashed directly and joined
                    // with the same formula using 31^remaining.
                    result = (result * POW31[remaining]) + hash_range_small(data, current_offset, remaining) - POW31[remaining]
                }
                return result
            }

            /**
             * Folds four steps of h = 31h + b into one: h*31^4 + b0*31^3 + b1*31^2 + b2*31 + b3,
             * all in wrapping Int. The result matches the one-byte loop, and bytes stay signed as
             * in Arrays.hashCode for byte arrays.
             */
            @JvmStatic
            private fun hash_range_small(data: ByteArray, offset: Int, length: Int): Int {
                var result = 1
                val end = offset + length
                val unrolled_end = offset + (length / 4) * 4

                var index = offset
                while (index < unrolled_end) {
                    result =
                        (result *
                            31 *
                            31 *
                            31 *
                            31) +
                            (data[index].toInt() *
                                31 *
                                31 *
                                31) +
                            (data[index + 1].toInt() *
                                31 *
                                31) +
                            (data[index + 2].toInt() *
                                31) +
                            data[index + 3].toInt()
                    index += 4
                }

                // Handles the 0 to 3 bytes left after the groups of four.
                while (index < end) {
                    result = result * 31 + data[index]
                    index++
                }

                return result
            }

            /**
             * Offsets are not bounds-checked here, so a range outside its array throws from the
             * byte access or from the reflected call.
             */
            @JvmStatic
            public fun equals_range_by_length(
                first: ByteArray,
                first_offset: Int,
                first_length: Int,
                second: ByteArray,
                second_offset: Int,
                second_length: Int,
            ): Boolean {
                if (first_length != second_length || first_length < 0) {
                    return false
                }
                // With equal lengths, the same array at the same offset holds the same bytes, so
                // no bytes are read.
                if (first === second && first_offset == second_offset) {
                    return true
                }

                val method = Arrays_equals
                if (method == null) {
                    for (index in 0 until first_length) {
                        if (first[first_offset + index] != second[second_offset + index]) {
                            return false
                        }
                    }
                    return true
                }

                // The reflected overload takes exclusive end indices rather than lengths, hence
                // offset + length, and invoke returns a boxed Boolean.
                return method.invoke(
                    null,
                    first,
                    first_offset,
                    first_offset + first_length,
                    second,
                    second_offset,
                    second_offset + second_length,
                ) as Boolean
            }
        }
    }

    /**
     * Encoded as the ID byte alone. As a singleton it equals only itself and always hashes to 0,
     * and map relies on this equality to detect it.
     */
    public object None: Nairud() {
        override fun encode(output_stream: OutputStream) {
            output_stream.write(Kind.NONE.ordinal)
        }

        override fun equals(other: Any?): Boolean =
            other is None

        override fun hashCode(): Int =
            0
        override val encoded_size: Int = 1
    }
}

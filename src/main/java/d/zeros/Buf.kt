/*
 * Holds a byte array that each append or fill replaces with a new, larger array. Zeros exposes it
 * as little-endian ByteBuffers that share the array. fill adds bytes up to a cap and reports
 * whether the cap was reached. get and set hand over the live array itself, and equality and
 * hashing go by content.
 */
package d.zeros

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.min

class Buf {

    private var data : ByteArray = ByteArray(0)

    @Throws(IOException::class)
    fun append(data: ByteArray) {

        this.append( data, 0, data.size)
    }

    @Throws(IOException::class)
    fun append(data: ByteArray, offset: Int, count: Int) {

        // Sized to hold the result exactly: the old bytes followed by data from offset to
        // offset+count.
        ByteArrayOutputStream( this.data.size + count)
            .use {

                it.write( this.data)
                it.write( data, offset, count)
                this.data = it.toByteArray()
            }
    }

    /**
     * Writes through these buffers show in get(), but they stop tracking once the next append or
     * fill replaces the array.
     */
    fun as_byte_buffer(): ByteBuffer = Zeros.form_byte_buffer( this.data)
    fun as_read_only_byte_buffer(): ByteBuffer = Zeros.form_read_only_byte_buffer( this.data)

    fun clear() : Unit {
        this.data = ByteArray(0)
    }

    override fun equals(other: Any?): Boolean {
        return if( other is Buf) {
            this.data.contentEquals( other.data)
        } else {

            false
        }
    }

    override fun hashCode(): Int {
        return this.data.contentHashCode()
    }

    /**
     * Returns (reached cap, bytes written). With size 3 and max 10, count 4 gives (false, 4) and
     * count 9 writes 7 and gives (true, 7). Once size reaches max, it gives (true, 0).
     */
    fun fill(
        max: Int,
        bytes: ByteArray,
        offset: Int,
        count: Int
    ) : Pair<Boolean, Int> {

        val size = this.data.size

        if (max <= size) {

            return Pair( true, 0)
        }

        val toWrite = max - size

        val available = min(count, toWrite)

        if (available > 0) {

            val data = ByteArray( size + available)

            this.data.copyInto(
                destination = data,
                destinationOffset = 0,
                startIndex = 0,
                endIndex = this.data.size
            )
            bytes.copyInto(
                destination = data,
                destinationOffset = this.data.size,
                startIndex = offset,
                endIndex = offset + available
            )

            this.data = data
        }

        return Pair(available == toWrite, available)
    }

    fun fill(max: Int, bytes: ByteArray) : Pair<Boolean, Int> {

        return this.fill( max, bytes, 0, bytes.size)
    }

    fun get() : ByteArray {

        return this.data
    }

    fun set( data: ByteArray) {

        this.data = data
    }
}

/*
 * Holds the library's name and version and its little-endian ByteBuffer helpers, which Buf uses.
 * VERSION is read lazily from a bundled resource, and TAG joins it with NAME. The form_ methods
 * wrap arrays without copying. clone_byte_buffer copies a buffer's content up to its limit, and
 * byte_buffer_to_array copies up to a given number of bytes into a new array.
 */
package d.zeros

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

object Zeros {

    const val NAME = "zeros"
    /**
     * Read on first access: the first line of the resource, trimmed.
     */
    val VERSION: String by lazy {

        load_res( "/d/zeros/version") {

            InputStreamReader(this, Charsets.UTF_8)
                .buffered()
                .readLine()
                .trim()
        }
    }

    val TAG : String by lazy {

        NAME + "::" + VERSION
    }

    var DEBUG = false

    /**
     * Every buffer built here uses this order, so multi-byte reads see little-endian values.
     */
    private val BYTE_ORDER = ByteOrder.LITTLE_ENDIAN

    @Throws(IOException::class)
    fun byte_buffer_to_array( src: ByteBuffer, limit: Int) : ByteArray {

        return ByteArrayOutputStream( limit)
            .use {

                DataOutputStream(it).use {

                    os ->

                    src.position(0)

                    // DataOutputStream writes big-endian, so values read from a little-endian buffer are byte-reversed
                    while( src.hasRemaining()) {

                        // Takes the widest chunk that fits both the input left and the cap. With
                        // 20 bytes and a limit of 13, it writes a long, then len 5 writes an int,
                        // then len 1 writes one byte and stops at 13 bytes.
                        val len = min(src.remaining(), (limit - os.size()))

                        if( len >= 8) {

                            os.writeLong(java.lang.Long.reverseBytes(src.getLong()))
                        } else if( len >= 4) {

                            os.writeInt(java.lang.Integer.reverseBytes(src.getInt()))
                        } else if( len >= 2) {

                            os.writeShort(java.lang.Short.reverseBytes(src.getShort()).toInt())
                        } else {

                            if( len > 0) os.writeByte(src.get().toInt())

                            break
                        }
                    }
                }

                it.toByteArray()
            }
    }

    fun clone_byte_buffer( src: ByteBuffer) : ByteBuffer {

        // The heap path copies the backing array from buffer index 0 to the limit, whatever the
        // position, and does not move the source.
        if( src.hasArray() && !src.isReadOnly) {

            return ByteBuffer.wrap( src.array().copyOfRange(
                fromIndex = src.arrayOffset(),
                toIndex = src.arrayOffset() + src.limit(),
            )
            ).order(src.order())
        } else {

            return new_byte_buffer( src.limit())
                .order( src.order())
                .let {

                    buf ->

                    src.position(0)

                    // Direct or read-only sources are copied in chunks. Source and copy share one
                    // order, so the bytes land in their original sequence. The source is left at
                    // its end.
                    while( src.hasRemaining()) {

                        val remaining = src.remaining()

                        if( remaining >= 8) {

                            buf.putLong(src.getLong())
                        } else if( remaining >= 4) {

                            buf.putInt(src.getInt())
                        } else if( remaining >= 2) {

                            buf.putShort(src.getShort())
                        } else {

                            buf.put(src.get())

                            break
                        }
                    }

                    // Rewound so the caller reads the copy from its start.
                    buf.position(0)

                    buf
                }
        }
    }

    fun form_byte_buffer(
        data: ByteArray,
        offset: Int,
        count: Int
    ) : ByteBuffer {

        // slice makes index 0 of the result map to data[offset], and the buffer shares data. Views
        // from slice start big-endian, so the order is set afterwards.
        return ByteBuffer.wrap(
            data,
            offset,
            count
        )
            .slice()
            .order( BYTE_ORDER)
    }

    fun form_read_only_byte_buffer(
        data: ByteArray,
        offset: Int,
        count: Int
    ) : ByteBuffer {

        // asReadOnlyBuffer also yields a big-endian view, so the order is applied again.
        return form_byte_buffer(
            data,
            offset,
            count
        )
            .asReadOnlyBuffer()
            .order( BYTE_ORDER)
    }

    fun new_byte_buffer( size: Int) : ByteBuffer {

        return ByteBuffer.allocate( size)
            .order( BYTE_ORDER)
    }

    fun form_byte_buffer( data: ByteArray) : ByteBuffer {

        return form_byte_buffer(
            data,
            0,
            data.size
        )
    }

    fun form_read_only_byte_buffer( data: ByteArray) : ByteBuffer {

        return form_read_only_byte_buffer(
            data,
            0,
            data.size
        )
    }

    @Throws(IOException::class)
    fun byte_buffer_to_array( src: ByteBuffer) = byte_buffer_to_array( src, src.limit() )
}

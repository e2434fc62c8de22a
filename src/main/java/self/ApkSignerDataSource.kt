/*
 * Presents an APK as an apksig DataSource, read either from a local file through positioned
 * channel reads or from a content uri that is copied into temporary files in fixed-size parts on
 * demand. AbstractDataSource holds an absolute offset and a size, and feed, copyTo and
 * getByteBuffer all run through copy, which opens a stream at that offset and pumps chunks into a
 * sink or buffer while raising a progress counter. Slices share their parent's Progress and its
 * RandomAccessFile or part cache. The make functions build a root view, and for non-file uris make
 * blocks the calling thread on the size lookup.
 */
package self

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import app.Uris
import app.kit.TmpFiles

import com.android.apksig.util.DataSink
import com.android.apksig.util.DataSource

import d.res.IO

import fuck.io.LimitedInputStream

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.JvmInline
import kotlin.math.min

import kotlinx.coroutines.runBlocking

interface ApkSignerDataSource : DataSource, Closeable {
    val size: Long

    /**
     * Bytes copied so far by the root and all its slices together, capped at the total size.
     */
    fun estimated_size_read(): Long

    /**
     * offset is absolute in the underlying data, while the offset arguments of the DataSource
     * methods are relative to this view.
     */
    abstract class AbstractDataSource(val offset: Long, override val size: Long, val progress: Progress) : ApkSignerDataSource {

        class Progress(val total_size: Long) {
            /**
             * Every copy adds to this counter, so bytes read more than once are counted again and
             * only the cap in copy keeps it within total_size.
             */
            val estimated_size_read = AtomicLong(0)
        }

        private fun verify_offset_and_size(offset: Long, size: Long) {
            // Checks against this view's size, e.g. with size 100, offset 90 and size 20 give 110
            // and throw.
            if (offset < 0 || size < 0 || offset + size > this.size) throw IOException("Invalid data: offset=$offset, size=$size")
        }

        abstract fun make_slice(offset: Long, size: Long): DataSource

        abstract fun open_input(position: Long): InputStream

        override fun size(): Long = size

        override fun feed(offset: Long, size: Long, sink: DataSink) = copy(offset, size, Target.DataSink(sink))

        override fun getByteBuffer(offset: Long, size: Int): ByteBuffer {
            require(size >= 0) { "Invalid size: $size" }
            val buf = ByteBuffer.allocate(size)
            copyTo(offset, size, buf)
            // flip leaves position 0 and limit size, so the caller reads exactly the copied bytes.
            return buf.apply { flip() }
        }

        override fun copyTo(offset: Long, size: Int, dest: ByteBuffer) = copy(offset, size.toLong(), Target.ByteBuffer(dest))

        private fun copy(offset: Long, size: Long, target: Target) {
            verify_offset_and_size(offset, size)
            // A zero-length request returns before any stream is opened.
            if (size == 0L) return
            val abs_offset = this.offset + offset
            open_input(abs_offset).use { stream ->
                val buf_size = size.coerceAtMost(BUF_SIZE.toLong()).toInt()
                val buf = ByteArray(buf_size)
                var left = size
                while (left > 0) {
                    // A zero count just repeats the loop, and only a negative count (end of
                    // stream) with bytes still owed is an error.
                    val chunk = stream.read(buf, 0, left.coerceAtMost(buf_size.toLong()).toInt())
                    if (chunk > 0) {
                        when (target) {
                            is Target.ByteBuffer -> target.impl.put(buf, 0, chunk)
                            is Target.DataSink -> target.impl.consume(buf, 0, chunk)
                        }
                        left -= chunk
                        // updateAndGet with min keeps the shared counter at or below total_size
                        // even when ranges are read repeatedly.
                        progress.estimated_size_read.updateAndGet { estimated -> min(estimated + chunk, progress.total_size) }
                    } else if (chunk < 0) throw IOException("Failed to read, expecting data left: $left")
                }
            }
        }

        override fun slice(offset: Long, size: Long): DataSource {
            verify_offset_and_size(offset, size)
            // Offsets accumulate, e.g. a view at offset 100 sliced at 10 for 5 bytes becomes
            // make_slice(110, 5).
            return make_slice(offset = this.offset + offset, size = size)
        }

        override fun estimated_size_read(): Long {
            return progress.estimated_size_read.get()
        }

        /**
         * Lets copy send chunks either to a ByteBuffer or to a DataSink through one when branch.
         */
        sealed interface Target {
            @JvmInline
            value class ByteBuffer(val impl: java.nio.ByteBuffer) : Target

            @JvmInline
            value class DataSink(val impl: com.android.apksig.util.DataSink) : Target
        }

        companion object {
            const val DEBUG = false
            private const val CLASS_NAME = "AbstractDataSource"
            const val BUF_SIZE = 8192
        }
    }

    companion object {
        fun make(context: Context, uri: Uri, tmp_files: TmpFiles): ApkSignerDataSource = when (uri.scheme) {
            // File uris are opened by path, and every other scheme goes through the content
            // resolver.
            ContentResolver.SCHEME_FILE -> RandomAccessFileDataSource.make(File(uri.path))
            else -> runBlocking { UriDataSource.make(context, uri, tmp_files) }
        }

        fun make(file: File): ApkSignerDataSource = RandomAccessFileDataSource.make(file)
    }

    /**
     * The RandomAccessFile is shared by the root and all its slices, so close on any of them
     * closes it for all.
     */
    class RandomAccessFileDataSource private constructor(val file: File, private val raf: RandomAccessFile, offset: Long, size: Long, progress: AbstractDataSource.Progress) : AbstractDataSource(offset, size, progress), Closeable {
        override fun close() = raf.close()

        override fun make_slice(offset: Long, size: Long): DataSource {
            return RandomAccessFileDataSource(file, raf, offset, size, progress)
        }

        override fun open_input(position: Long): InputStream {
            // The stream keeps its own position and reads through the channel of the raf that all
            // slices share, leaving the shared file pointer alone.
            val channel = raf.channel
            return object : InputStream() {
                private var pos = position
                override fun read(): Int {
                    val b = ByteArray(1)
                    val n = read(b, 0, 1)
                    return if (n < 0) -1 else (b[0].toInt() and 0xff)
                }
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    if (len == 0) return 0
                    // The positional channel read returns -1 at end of file and does not move the
                    // file pointer that the slices share.
                    val n = channel.read(ByteBuffer.wrap(b, off, len), pos)
                    if (n > 0) pos += n
                    return n
                }
            }
        }

        companion object {
            fun make(file: File): RandomAccessFileDataSource {
                val fd = RandomAccessFile(file, "r")
                val sz = fd.length()
                return RandomAccessFileDataSource(
                    file = file,
                    raf = fd,
                    offset = 0,
                    size = sz,
                    progress = AbstractDataSource.Progress(sz),
                )
            }
        }
    }

    class UriDataSource private constructor(
        private val context: Context,
        val uri: Uri,
        offset: Long,
        size: Long,
        progress: AbstractDataSource.Progress,
        private val shared: Shared,
        private val role: Role,
        private val tmp_files: TmpFiles
    ) : AbstractDataSource(offset, size, progress) {
        override fun close() {
            // Slices share the root's cache, so only the root clears it and a slice's close does
            // nothing.
            if (role == Role.ROOT) shared.close()
        }

        override fun make_slice(offset: Long, size: Long): DataSource {
            return UriDataSource(context, uri, offset, size, progress, shared, Role.SLICE, tmp_files)
        }

        /**
         * end is absolute, so the stream stops at this view's end even when the cached part goes
         * further.
         */
        override fun open_input(position: Long): InputStream = MultipartInputStream(shared, position, offset + size)

        enum class Role {
            ROOT, SLICE,
        }

        // Reads the range [start, end) across the cached parts, opening each part as the position reaches it.
        class MultipartInputStream(private val shared: Shared, start: Long, private val end: Long) : InputStream() {
            private var position: Long = start
            private var stream: InputStream? = null

            private fun open_current() {
                // part_at may copy the whole part from the uri on first access, so opening can be
                // slow and can throw.
                val part = shared.part_at(position)
                stream = part.open_stream(position - part.start)
            }

            private fun close_current() {
                stream?.close()
                stream = null
            }

            override fun read(): Int {
                val b = ByteArray(1)
                val n = read(b, 0, 1)
                return if (n < 0) -1 else (b[0].toInt() and 0xff)
            }

            /**
             * A read returns as soon as one part yields bytes, so a read crossing a part boundary
             * comes back short. For example, with 10 bytes left in part 0, a 100-byte read returns
             * 10. The next call gets -1 from that part, closes it and opens the part at the new
             * position.
             */
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (len == 0) return 0
                while (position < end) {
                    var current = stream
                    if (current == null) {
                        open_current()
                        current = stream ?: return -1
                    }
                    val remaining = end - position
                    val n = current.read(b, off, min(len.toLong(), remaining).toInt())
                    if (n > 0) {
                        position += n
                        return n
                    }
                    // A zero count from a part is turned into an error rather than retried in the
                    // loop.
                    if (n == 0) throw IOException("read() returned 0")
                    close_current()
                }
                return -1
            }

            override fun available(): Int {
                val current = stream ?: return 0
                return current.available()
            }

            override fun skip(n: Long): Long {
                if (n <= 0) return 0
                val remaining = end - position
                val actual = min(n, remaining)
                if (actual > 0) {
                    // Only the position moves, and the current stream is closed so the next read
                    // reopens the right part at the right local offset.
                    close_current()
                    position += actual
                }
                return actual
            }

            override fun close() = close_current()
        }

        // Copies the content of the uri part by part into temporary files, shared by a data source and its slices.
        class Shared(private val context: Context, private val uri: Uri, val total_size: Long, val tmp_files: TmpFiles) {
            @Volatile
            private var closed: Boolean = false
            /**
             * Keyed by part index, and computeIfAbsent runs materialize at most once per index
             * even with concurrent readers.
             */
            private val parts = ConcurrentHashMap<Long, Part>()

            fun part_at(position: Long): Part {
                if (closed) throw IOException("UriDataSource is closed: $uri")
                // E.g. position 120 MiB gives index 2, the part starting at 100 MiB.
                val index = position / PART_SIZE
                return parts.computeIfAbsent(index) { materialize(it) }
            }

            fun close() {
                // After this, part_at throws, while streams already opened on parts keep their own
                // file handles.
                closed = true
                parts.clear()
            }

            private fun materialize(index: Long): Part {
                // With total_size 120 MiB, index 2 gives start 100 MiB and len 20 MiB, and an
                // index past the end gives len of zero or less and throws.
                val start = index * PART_SIZE
                val len = min(PART_SIZE, total_size - start)
                if (len <= 0) throw IOException("Invalid part $index for size $total_size")
                val temp_file = tmp_files.make()
                try {
                    val resolver = context.contentResolver
                    // Each part opens a fresh stream from the start of the uri and skips to start,
                    // so later parts read past all bytes before them again.
                    val input = resolver.openInputStream(uri) ?: throw IOException("Failed to open: $uri")
                    // The limit of start + len stops the copy at the end of this part.
                    LimitedInputStream(input.buffered(), start + len).use { limited ->
                        IO.skip_fully(limited, start)
                        temp_file.outputStream().buffered().use { output ->
                            limited.copyTo(output)
                            output.flush()
                        }
                    }
                    return Part(start = start, length = len, file = temp_file)
                } catch (t: Throwable) {
                    // The temp file is removed and the error rethrown, and computeIfAbsent then
                    // records no entry, so a later call tries this part again.
                    tmp_files.delete(temp_file)
                    throw t
                }
            }
        }

        /**
         * start is the absolute position of the part's first byte, and the file holds length
         * bytes.
         */
        class Part(val start: Long, val length: Long, val file: File) {
            fun open_stream(local_offset: Long): InputStream {
                // Every stream gets its own RandomAccessFile, so concurrent readers of one part
                // never share a file pointer, and closing the stream closes that file.
                val raf = RandomAccessFile(file, "r")
                raf.seek(local_offset)
                return object : InputStream() {
                    override fun read(): Int = raf.read()
                    override fun read(b: ByteArray, off: Int, len: Int): Int = raf.read(b, off, len)
                    override fun close() = raf.close()
                }
            }
        }

        companion object {
            /**
             * Each part holds 50 MiB, that is 52428800 bytes, with only the last part shorter.
             */
            const val PART_SIZE = 50L shl 20

            suspend fun make(context: Context, uri: Uri, tmp_files: TmpFiles): UriDataSource {
                val size = Uris.get_size(context, uri)
                // A negative size from Uris.get_size counts as failure, and error throws
                // IllegalStateException rather than IOException.
                if (size < 0) error("Failed to get size of $uri")
                return UriDataSource(
                    context = context,
                    uri = uri,
                    offset = 0,
                    size = size,
                    progress = AbstractDataSource.Progress(size),
                    shared = Shared(context, uri, size, tmp_files),
                    role = Role.ROOT,
                    tmp_files = tmp_files,
                )
            }
        }
    }
}

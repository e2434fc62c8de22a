/*
 * Compresses and decompresses byte arrays through a native server started by JNI and wrapped in
 * `Pipes`. A pooled thread reads results from `pipes.input` while the calling thread writes all
 * input to `pipes.output` and closes it. For compression the result is the raw bytes read until
 * end of stream. For decompression it is the concatenation of `Nairud`-decoded blobs, where `None`
 * ends the data and a `Number` is raised as an error. The native library loads when the object
 * initialises, and `VERSION` is read lazily from a bundled resource, with `TAG` built from it.
 */
package codec.zstd

import d.nairud.DecodeOptions
import d.nairud.Nairud
import d.native_library_loader.NativeLibraryLoader
import d.pipes.Pipes
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Zstandard.
 */
object Zstd {

    /**
     * Runs once, when the object is first used, so the external functions below are bound before
     * any of them can be called.
     */
    init {
        NativeLibraryLoader.load("/d/zstd/libzstd_dick.so")
    }

    /**
     * Current version.
     */
    @JvmStatic
    val VERSION: String by lazy { computeVersion() }

    /**
     * Current version tag.
     */
    @JvmStatic
    val TAG: String by lazy { computeTag() }

    @JvmStatic
    private val DECODE_OPTIONS: DecodeOptions = DecodeOptions(null)

    /**
     * Each concurrent `compress` or `decompress` call takes its own reader thread from this pool.
     * Idle threads are reused, and the pool is never shut down here.
     */
    @JvmStatic
    private val THREAD_POOL: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Collects the compressed bytes coming out of the compression server until end of stream.
     */
    private fun compressThroughPipes(bs: ByteArray, pipes: Pipes): ByteArray = ByteArrayOutputStream(bs.size / 2).use { output ->
        BufferedInputStream(pipes.input).use { input ->
            val bs1 = ByteArray(0x8000)

            // The loop stops only on end of stream (`n < 0`) or on interruption, which
            // `cancel(true)` in the callers triggers. A zero-length read simply loops again.
            while (!Thread.currentThread().isInterrupted) {
                var n = input.read(bs1)

                when {
                    n > 0 -> {
                        output.write(bs1, 0, n)
                    }

                    n < 0 -> {
                        break
                    }
                }
            }
        }

        output.toByteArray()
    }

    /**
     * Reading `TAG` first also forces the lazy `VERSION`, and so the resource read.
     */
    private fun computeTag(): String = "zstd::${VERSION}"

    private fun computeVersion(): String {
        // `trim` drops surrounding whitespace, such as a trailing newline in the resource, so it
        // never reaches `VERSION` or `TAG`.
        val v = Zstd::class.java.getResourceAsStream("/d/zstd/version").use { input -> String(input.readBytes(), Charsets.UTF_8).trim() }

        return v
    }

    /**
     * Collects the decoded blobs coming out of the decompression server until it reports no more data.
     */
    private fun decompressThroughPipes(bs: ByteArray, pipes: Pipes): ByteArray = ByteArrayOutputStream(bs.size).use { output ->
        while (!Thread.currentThread().isInterrupted) {
            // Every value decoded from the server is a `Number` (an error code, which aborts the
            // call), `None` (end of output), or anything else, which is treated as a blob and
            // appended.
            when (val blob = Nairud.decode(pipes.input, DECODE_OPTIONS)) {
                is Nairud.Number -> throw RuntimeException("Decoder returned error: ${blob.as_long}")

                Nairud.None -> break

                else -> {
                    output.write(blob.as_blob.materialize())
                }
            }
        }

        output.toByteArray()
    }

    /**
     * Zstd compression level.
     */
    @JvmInline
    value class CompressionLevel(val value: Byte) {

        init {
            // For example, `CompressionLevel(0)` or `CompressionLevel(23)` throws
            // `IllegalArgumentException`, while any value from 1 to 22 is accepted.
            require(value in MIN..MAX) { "Invalid level: $value (expected to be in range: [$MIN, $MAX])" }
        }

        companion object {

            /**
             * At most.
             */
            private const val MAX: Byte = 22

            /**
             * At least.
             */
            private const val MIN: Byte = 1

        }

    }

    @JvmStatic
    fun compress(level: CompressionLevel, data: ByteArray): ByteArray {
        // The native call takes the raw level byte. `use` closes the pipes after the result is
        // returned or an exception escapes.
        val pipes = Pipes(start_compression_server(level.value))

        pipes.use {
            // The reader is submitted before any input is written, so output is drained while the
            // caller is still writing.
            val compressor_result = THREAD_POOL.submit(Callable { compressThroughPipes(data, pipes) })

            return try {
                // Closing the output signals end of input to the server, which is what eventually
                // lets the reader see end of stream.
                write_data_and_close(data, pipes.output)

                (compressor_result.get() as ByteArray)
            } catch (e: Throwable) {
                // Interrupts the reader so its loop can stop. The original exception is then
                // rethrown unchanged.
                compressor_result.cancel(true)

                throw e
            }
        }
    }

    @JvmStatic
    fun decompress(data: ByteArray): ByteArray {
        // Follows the same submit, write, close and wait order as `compress`, but the reader
        // decodes `Nairud` values instead of raw bytes.
        val pipes = Pipes(start_decompression_server())

        pipes.use {
            val decompressor_result = THREAD_POOL.submit(Callable { decompressThroughPipes(data, pipes) })

            return try {
                write_data_and_close(data, pipes.output)

                (decompressor_result.get() as ByteArray)
            } catch (e: Throwable) {
                decompressor_result.cancel(true)

                throw e
            }
        }
    }

    @JvmStatic
    private fun write_data_and_close(data: ByteArray, output: OutputStream) {
        // `finally` closes the stream even when writing fails, so the server is always told that
        // input has ended.
        try {
            output.write(data)
            output.flush()
        } finally {
            output.close()
        }
    }

    @JvmStatic
    private external fun start_compression_server(compression_level: Byte): Long

    @JvmStatic
    private external fun start_decompression_server(): Long

    @JvmStatic
    @JvmName("version_major")
    external fun version_major(): Long

    @JvmStatic
    @JvmName("version_minor")
    external fun version_minor(): Long

    @JvmStatic
    @JvmName("version_patch")
    external fun version_patch(): Long

}

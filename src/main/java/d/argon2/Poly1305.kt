/*
 * Runs encryption and decryption through native servers: each call starts a server with an
 * external function, checks the returned handle with Error.match, wraps it in Pipes, writes its
 * arguments as Nairud frames to pipes.output and decodes the reply frames from pipes.input. The
 * one-shot calls in XChacha20 and Chacha20 send key, nonce, aad (plus tag when decrypting) and
 * data, then read the output bytes and, when encrypting, a tag. XChacha20.Stream sends the same
 * header followed by chunk frames and a Nairud.None end marker, and copies reply frames to an
 * OutputStream until None comes back. Key, Tag and the Nonce classes check sizes on construction,
 * so a wrong length throws before any server starts.
 */
package d.argon2

import d.nairud.DecodeOptions
import d.nairud.Nairud
import d.pipes.Pipes
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

object Poly1305 {
    /**
     * The externals below need the native library. A nested object initialises without this one,
     * so each object that declares externals loads it too; the loader loads it once.
     */
    init {
        load_native_library()
    }

    /**
     * Empty associated data; it is still sent as its own frame, since every call encodes aad.
     */
    val NO_AAD = Aad(ByteArray(0))

    object XChacha20 {
        // Nonce length in bytes, checked by Nonce below; Chacha20 uses 12.
        const val NONCE_SIZE = 24

        init {
            load_native_library()
        }

        // Wraps a nonce; building one from, say, a 12-byte array throws IllegalArgumentException,
        // so encrypt and decrypt never see a wrong length.
        @JvmInline
        value class Nonce(val data: ByteArray) {
            init {
                require(data.size == NONCE_SIZE) { "Invalid nonce size: ${data.size} (expected: $NONCE_SIZE)" }
            }
        }

        // Sends key, nonce, aad and data in that order and returns the output bytes paired with a
        // tag; a failed server start throws IllegalStateException via error, and Pipes is closed
        // by use once both replies are read.
        @JvmStatic
        fun encrypt(
            key: Key,
            nonce: Nonce,
            aad: Aad,
            data: ByteArray
        ): Pair<ByteArray, Tag> {
            val server = start_encryption_server()
            return when (val server_error = Error.match(server)) {
                null -> Pipes(server).use { pipes ->
                    pipes.output.apply {
                        Nairud.from(key.data).encode(this)
                        Nairud.from(nonce.data).encode(this)
                        Nairud.from(aad.data).encode(this)
                        Nairud.from(data).encode(this)
                        // Pushes the buffered frames to the server before this thread blocks
                        // decoding its reply.
                        flush()
                    }

                    val encrypted =
                        Nairud.decode(pipes.input, NO_LIMIT_DECODE_OPTIONS).as_blob.materialize()
                    // The tag frame is decoded with TAG_DECODE_OPTIONS, built from TAG_SIZE, and
                    // Tag then requires exactly 16 bytes, so a reply of another length throws
                    // IllegalArgumentException.
                    val tag = Tag(
                        Nairud.decode(pipes.input, TAG_DECODE_OPTIONS).as_blob.materialize()
                    )
                    Pair(encrypted, tag)
                }

                else -> error("Failed to start a new encryption server: $server_error")
            }
        }

        // Same exchange as encrypt, with the tag frame placed between aad and data; the server's
        // single reply frame is returned as the output bytes.
        @JvmStatic
        fun decrypt(
            key: Key,
            nonce: Nonce,
            aad: Aad,
            tag: Tag,
            data: ByteArray
        ): ByteArray {
            val server = start_decryption_server()
            return when (val server_error = Error.match(server)) {
                null -> Pipes(server).use { pipes ->
                    pipes.output.apply {
                        Nairud.from(key.data).encode(this)
                        Nairud.from(nonce.data).encode(this)
                        Nairud.from(aad.data).encode(this)
                        Nairud.from(tag.data).encode(this)
                        Nairud.from(data).encode(this)
                        flush()
                    }

                    val decrypted =
                        Nairud.decode(pipes.input, NO_LIMIT_DECODE_OPTIONS).as_blob.materialize()
                    decrypted
                }

                else -> error("Failed to start a new decryption server: $server_error")
            }
        }

        // Each returns a Long handle that Error.match checks before Pipes wraps it; the Stream
        // object's externals with the same name are separate JNI symbols, because the native name
        // includes the declaring class.
        @JvmStatic
        @JvmName("start_encryption_server")
        private external fun start_encryption_server(): Long

        @JvmStatic
        @JvmName("start_decryption_server")
        private external fun start_decryption_server(): Long

        // Uses the same header order as the one-shot calls, but the data travels as chunk frames
        // ended by Nairud.None, so this side never holds the whole input or output.
        object Stream {
            init {
                load_native_library()
            }

            @JvmStatic
            @JvmName("start_encryption_server")
            private external fun start_encryption_server(): Long

            @JvmStatic
            @JvmName("start_decryption_server")
            private external fun start_decryption_server(): Long

            /**
             * Reads input_stream to its end and writes the result to output_stream; neither stream
             * is closed here, so the caller keeps ownership of both.
             */
            @JvmStatic
            @Throws(IOException::class, InterruptedException::class, ExecutionException::class)
            fun encrypt(
                key: Key,
                nonce: Nonce,
                aad: Aad,
                input_stream: InputStream,
                output_stream: OutputStream
            ) {
                val server = start_encryption_server()
                when (val server_error = Error.match(server)) {
                    null -> Pipes(server).use { pipes ->
                        encrypt_or_decrypt(
                            key,
                            nonce,
                            aad,
                            pipes,
                            input_stream,
                            output_stream
                        )
                    }

                    else -> error("Failed to start a new encryption server: $server_error")
                }
            }

            /**
             * Takes no tag argument, unlike the one-shot decrypt; otherwise it mirrors encrypt,
             * using the decryption server.
             */
            @JvmStatic
            @Throws(IOException::class, InterruptedException::class, ExecutionException::class)
            fun decrypt(
                key: Key,
                nonce: Nonce,
                aad: Aad,
                input_stream: InputStream,
                output_stream: OutputStream
            ) {
                val server = start_decryption_server()
                when (val server_error = Error.match(server)) {
                    null -> Pipes(server).use { pipes ->
                        encrypt_or_decrypt(
                            key,
                            nonce,
                            aad,
                            pipes,
                            input_stream,
                            output_stream
                        )
                    }

                    else -> error("Failed to start a new decryption server: $server_error")
                }
            }

            // Feeds the input to the server on a worker thread while its output is written here
            @JvmStatic
            @Throws(IOException::class, InterruptedException::class, ExecutionException::class)
            private fun encrypt_or_decrypt(
                key: Key,
                nonce: Nonce,
                aad: Aad,
                pipes: Pipes,
                input_stream: InputStream,
                output_stream: OutputStream
            ) {
                // Writing runs on a pool thread while this thread drains the output, so neither
                // side stalls waiting on the other's full pipe. The output is closed when the
                // writer ends, also on a failed read, so the server stops and the read below
                // ends instead of waiting.
                val t = THREAD_POOL.submit(
                    Callable {
                        pipes.output.run { use {
                            Nairud.from(key.data).encode(this)
                            Nairud.from(nonce.data).encode(this)
                            Nairud.from(aad.data).encode(this)

                            // Input is read in chunks of up to 8192 bytes, and each chunk is sent
                            // as one frame.
                            val buffer = ByteArray(8192)
                            // The loop also ends if the pool thread is interrupted; the output is
                            // then still flushed and closed, with no None frame sent.
                            while (!Thread.currentThread().isInterrupted) {
                                val bytes_count = input_stream.read(buffer)

                                // The end of input is signalled to the server by a Nairud.None
                                // frame after the last chunk.
                                if (bytes_count < 0) {
                                    Nairud.None.encode(this)
                                    break
                                }

                                // The copy trims the frame to the bytes read: a 3000-byte read
                                // sends 3000 bytes, not the whole 8192-byte buffer.
                                Nairud.from(buffer.copyOf(bytes_count)).encode(this)
                            }
                            flush()
                        } }
                    }
                )

                pipes.input.apply {
                    while (!Thread.currentThread().isInterrupted) {
                        val b = Nairud.decode(this, NO_LIMIT_DECODE_OPTIONS)

                        // None marks the end of the server's output; t.get() then waits for the
                        // writer and rethrows any failure it had, such as an IOException from
                        // input_stream, wrapped in ExecutionException.
                        if (b is Nairud.None) {
                            t.get()
                            break
                        }

                        // Bytes blobs are written whole, while a Slice writes only its length
                        // bytes starting at offset within data.
                        when (val blob = b.as_blob) {
                            is Nairud.Blob.Bytes -> output_stream.write(blob.data)
                            is Nairud.Blob.Slice -> output_stream.write(
                                blob.data,
                                blob.offset,
                                blob.length
                            )
                        }
                    }
                }

                // Flushes once after the last chunk, pushing out any output that output_stream has
                // buffered.
                output_stream.flush()
            }
        }
    }

    /**
     * Same one-shot protocol as XChacha20, with a 12-byte nonce and its own native servers.
     */
    object Chacha20 {
        const val NONCE_SIZE = 12

        init {
            load_native_library()
        }

        @JvmInline
        value class Nonce(val data: ByteArray) {
            init {
                require(data.size == NONCE_SIZE) { "Invalid nonce size: ${data.size} (expected: $NONCE_SIZE)" }
            }
        }

        @JvmStatic
        fun encrypt(
            key: Key,
            nonce: Nonce,
            aad: Aad,
            data: ByteArray
        ): Pair<ByteArray, Tag> {
            val server = start_encryption_server()
            return when (val server_error = Error.match(server)) {
                null -> Pipes(server).use { pipes ->
                    pipes.output.apply {
                        Nairud.from(key.data).encode(this)
                        Nairud.from(nonce.data).encode(this)
                        Nairud.from(aad.data).encode(this)
                        Nairud.from(data).encode(this)
                        flush()
                    }

                    val encrypted = Nairud.decode(pipes.input, NO_LIMIT_DECODE_OPTIONS).as_blob.materialize()
                    val tag = Tag(
                        Nairud.decode(pipes.input, TAG_DECODE_OPTIONS).as_blob.materialize()
                    )
                    Pair(encrypted, tag)
                }

                else -> error("Failed to start a new encryption server: $server_error")
            }
        }

        @JvmStatic
        fun decrypt(
            key: Key,
            nonce: Nonce,
            aad: Aad,
            tag: Tag,
            data: ByteArray
        ): ByteArray {
            val server = start_decryption_server()
            return when (val server_error = Error.match(server)) {
                null -> Pipes(server).use { pipes ->
                    pipes.output.apply {
                        Nairud.from(key.data).encode(this)
                        Nairud.from(nonce.data).encode(this)
                        Nairud.from(aad.data).encode(this)
                        Nairud.from(tag.data).encode(this)
                        Nairud.from(data).encode(this)
                        flush()
                    }

                    val decrypted = Nairud.decode(pipes.input, NO_LIMIT_DECODE_OPTIONS).as_blob.materialize()
                    decrypted
                }

                else -> error("Failed to start a new decryption server: $server_error")
            }
        }

        @JvmStatic
        @JvmName("start_encryption_server")
        private external fun start_encryption_server(): Long

        @JvmStatic
        @JvmName("start_decryption_server")
        private external fun start_decryption_server(): Long
    }

    /**
     * Declared after the nested objects but initialised when Poly1305 is, before any nested call
     * decodes a tag; TAG_SIZE is a constant, so its later declaration does not matter.
     */
    private val TAG_DECODE_OPTIONS = DecodeOptions(TAG_SIZE)

    const val TAG_SIZE: Int = 16
    const val KEY_SIZE: Int = 32

    /**
     * Tag of exactly TAG_SIZE bytes, checked on construction whether it is built from a server
     * reply or by a caller.
     */
    @JvmInline
    value class Tag(val data: ByteArray) {
        init {
            require(data.size == TAG_SIZE) { "Invalid tag size: ${data.size} (expected: $TAG_SIZE)" }
        }
    }

    /**
     * Key of exactly KEY_SIZE (32) bytes; any other length throws IllegalArgumentException.
     */
    @JvmInline
    value class Key(val data: ByteArray) {
        init {
            require(data.size == KEY_SIZE) { "Invalid key size: ${data.size} (expected: $KEY_SIZE)" }
        }
    }

    /**
     * Has no size check, so any length, empty included, is accepted and sent as one frame.
     */
    @JvmInline
    value class Aad(val data: ByteArray)
}

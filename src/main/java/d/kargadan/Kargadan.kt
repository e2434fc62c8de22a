/*
 * Runs an encrypted message channel over a pair of byte streams, with setup helpers for plain
 * streams, TCP sockets and Android content providers. A connecting side and an accepting side
 * first exchange a Nairud handshake: a none marker, then version and server ID, then key material
 * built from a fresh X448 key pair and the server public key looked up by that ID. After that both
 * sides hold the same derived EncryptionKey. Each send splits the compressed message into chunks
 * and encrypts each chunk under the next key in that sequence, and recv uses keys in the same
 * order, so both peers must send and receive in matching order. The content-provider paths also
 * compare an XOR of the peer package's certificate hashes against a given set, then run a second
 * exchange over the channel: authenticate on one side and verify on the other.
 */
package d.kargadan

import android.content.ContentProviderClient
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import d.argon2.Poly1305
import d.argon2.X448
import d.nairud.Bytes
import d.nairud.DecodeOptions
import d.nairud.Nairud
import d.zeros.keccak.Hash
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.TimeoutException
import kotlin.math.min

/**
 * Built only by the companion factories once the handshake is done. Each sent or received chunk
 * advances the matching key once, so the order of messages on both ends decides which key decrypts
 * which chunk.
 */
class Kargadan private constructor(
    private val reader: InputStream,
    private val writer: OutputStream,
    private val prg: SecureRandom,
    private val sending_key: EncryptionKey,
    private val receiving_key: EncryptionKey,
    private val options: Options,
    private val host: Closeable?
) : Closeable {
    companion object {
        @JvmStatic
        private fun id_to_bytes(id: Long): ByteArray {
            return ByteBuffer
                .allocate(Long.SIZE_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putLong(id)
                .array()
                .copyOf(4)
        }

        @JvmStatic
        private fun <T> with_timeout(options: Options, f: () -> T): T {
            val task = Callable { f() }
            val future = THREAD_POOL.submit(task)
            return try {
                future.get(options.rw_timeout, Options.TIME_UNIT)
            } catch (e: TimeoutException) {
                future.cancel(true)
                throw e
            }
        }

        @JvmStatic
        private fun accept_with(
            id: Long,
            key: Key,
            options: Options,
            reader: InputStream,
            writer: OutputStream,
            host: Closeable?
        ): Kargadan {
            fun readNoneMarker() {
                // require throws IllegalArgumentException for any first value other than none, so
                // the handshake stops before this side writes anything.
                require(Nairud.decode(reader, NO_CONTAINER_DECODE_OPTIONS).is_none)
            }

            fun sendVersion() {
                Version.ONE.to_nairud().encode(writer)
                Nairud.from(id).encode(writer)
                // The TCP and content-provider callers wrap the stream in a buffered writer, and
                // the peer blocks until version and ID arrive, so this flush is needed.
                writer.flush()
            }

            fun readKeyMaterial(): ConnectionKeyMaterial {
                val encoded = Nairud.decode(reader, DecodeOptions(1643))
                return ConnectionKeyMaterial.try_from_nairud(encoded)
            }

            with_timeout(options) { readNoneMarker() }
            with_timeout(options) { sendVersion() }
            val material = with_timeout(options) { readKeyMaterial() }
            val keys = material.make_encryption_key(key)
            // This generator supplies the 24-byte nonce of every outgoing chunk and of the nested
            // message in authenticate.
            val prg = runCatching {
                SecureRandom.getInstanceStrong()
            }.getOrElse {
                SecureRandom() // fall back to the default secure random generator
            }

            // One derived key serves both directions: the clone is advanced by send and the
            // original by recv. connect_with does the same on the other side, so this side's n-th
            // sent chunk and the peer's n-th received chunk are meant to use the same key.
            return Kargadan(
                reader,
                writer,
                prg,
                keys.clone(),
                keys,
                options,
                host
            )
        }

        @JvmStatic
        private fun connect_with(
            trusted_public_keys: Map<Long, PublicKey>,
            options: Options,
            reader: InputStream,
            writer: OutputStream,
            host: Closeable?
        ): Kargadan {
            fun sendNone() {
                Nairud.None.encode(writer)
                writer.flush()
            }

            fun readVersion() {
                when (Version.try_from_nairud(Nairud.decode(reader, NO_CONTAINER_DECODE_OPTIONS))) {
                    Version.ONE -> {}
                }
            }

            fun readLongId(): Long {
                return Nairud.decode(reader, NO_CONTAINER_DECODE_OPTIONS).as_long
            }

            fun sendKeyMaterial(material: ConnectionKeyMaterial) {
                material.to_nairud().encode(writer)
                writer.flush()
            }

            with_timeout(options) { sendNone() }
            with_timeout(options) { readVersion() }
            val id = with_timeout(options) { readLongId() }
            val their_public_key = trusted_public_keys[id]
                ?: throw SecurityException("Found no trusted server public key from ID 0x%08x".format(id))
            val pair = X448.KeyPair.generate()
            // make returns the material to send as first and the derived key as second; only first
            // goes over the wire.
            val material = ConnectionKeyMaterial.make(their_public_key, pair)
            with_timeout(options) { sendKeyMaterial(material.first) }
            val prg = runCatching {
                SecureRandom.getInstanceStrong()
            }.getOrElse {
                SecureRandom() // fall back to the default secure random generator
            }

            return Kargadan(
                reader,
                writer,
                prg,
                material.second.clone(),
                material.second,
                options,
                host
            )
        }

        @JvmStatic
        fun accept(
            id: Long,
            key: Key,
            options: Options,
            reader: InputStream,
            writer: OutputStream
        ): Kargadan {
            return accept_with(
                id,
                key,
                options,
                reader,
                writer,
                null
            )
        }

        @JvmStatic
        fun accept_tcp(
            id: Long,
            key: Key,
            options: Options,
            socket: Socket
        ): Kargadan {
            socket.soTimeout = options.rw_timeout.toInt()
            val reader = socket.getInputStream().run {
                if (this is BufferedInputStream) {
                    this
                } else {
                    BufferedInputStream(this)
                }
            }
            val writer = socket.getOutputStream().run {
                if (this is BufferedOutputStream) {
                    this
                } else {
                    BufferedOutputStream(this)
                }
            }
            return accept_with(
                id,
                key,
                options,
                reader,
                writer,
                socket
            )
        }

        @JvmStatic
        fun connect(
            trusted_public_keys: Map<Long, PublicKey>,
            options: Options,
            reader: InputStream,
            writer: OutputStream
        ): Kargadan {
            return connect_with(
                trusted_public_keys,
                options,
                reader,
                writer,
                null
            )
        }

        @JvmStatic
        fun connect_tcp(
            trusted_public_keys: Map<Long, PublicKey>,
            options: Options,
            socket: Socket
        ): Kargadan {
            socket.soTimeout = options.rw_timeout.toInt()
            val reader = socket.getInputStream().run {
                if (this is BufferedInputStream) {
                    this
                } else {
                    BufferedInputStream(this)
                }
            }
            val writer = socket.getOutputStream().run {
                if (this is BufferedOutputStream) {
                    this
                } else {
                    BufferedOutputStream(this)
                }
            }
            return connect_with(
                trusted_public_keys,
                options,
                reader,
                writer,
                socket
            )
        }

        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        private fun hash_signatures(context: Context, package_name: String): ByteArray {
            val package_manager = context.packageManager

            @Suppress("DEPRECATION")
            val package_info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                package_manager.getPackageInfo(
                    package_name,
                    PackageManager.PackageInfoFlags.of(
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            PackageManager.GET_SIGNING_CERTIFICATES
                        else
                            PackageManager.GET_SIGNATURES).toLong()
                    )
                )
            } else {
                package_manager.getPackageInfo(
                    package_name,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        PackageManager.GET_SIGNING_CERTIFICATES
                    else
                        PackageManager.GET_SIGNATURES
                )
            }

            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signing_info = package_info.signingInfo ?: throw SecurityException("${package_name} has no signatures")
                // With several signers only the current signers are hashed. With one signer the
                // whole rotation history is hashed, so a key rotation changes the aggregate.
                if (signing_info.hasMultipleSigners()) {
                    signing_info.apkContentsSigners
                } else {
                    signing_info.signingCertificateHistory
                }
            } else {
                package_info.signatures!!
            }

            // XOR of the SHA3-256 hashes of all signing certificates
            return signatures.map { signature ->
                Hash.SHA3_256.hash(signature.toByteArray())
            }.reduce { acc, b ->
                acc.zip(b).map { (a, b) -> (a.toInt() xor b.toInt()).toByte() }.toByteArray()
            }
        }

        @JvmStatic
        @OptIn(ExperimentalStdlibApi::class)
        fun connect_content_provider(
            context: Context,
            uri: Uri,
            trusted_server_certificate_aggregates: Set<Bytes>,
            trusted_public_keys: Map<Long, PublicKey>,
            client_id: ULong,
            client_key: Key,
            options: Options
        ): Kargadan {
            val authority = uri.authority!!
            val package_manager = context.packageManager

            @Suppress("DEPRECATION")
            val provider_info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                package_manager.resolveContentProvider(authority, PackageManager.ComponentInfoFlags.of(0))
            else
                package_manager.resolveContentProvider(authority, 0)
            val package_name = provider_info!!.packageName
            val certificate_aggregate_hash = hash_signatures(context, package_name)
            if (Bytes(certificate_aggregate_hash) !in trusted_server_certificate_aggregates) {
                throw SecurityException("Untrusted server certificates: ${certificate_aggregate_hash.toHexString()}")
            }
            val ref = ContentProviderClientRef.open_file(context, uri)
            val reader = ref.parcel_fd.fileDescriptor.run {
                FileInputStream(this).buffered()
            }
            val writer = ref.parcel_fd.fileDescriptor.run {
                FileOutputStream(this).buffered()
            }
            try {
                val kargadan = connect_with(
                    trusted_public_keys,
                    options,
                    reader,
                    writer,
                    ref
                )
                // authenticate must follow the handshake directly, because the accepting side runs
                // verify as its first exchange.
                kargadan.authenticate(client_id.toLong(), client_key)
                return kargadan
            } catch (e: Throwable) {
                ref.close()
                throw e
            }
        }

        @JvmStatic
        @OptIn(ExperimentalStdlibApi::class)
        fun accept_content_provider(
            context: Context,
            calling_package: String?,
            id: ULong,
            key: Key,
            trusted_client_certificate_aggregates: Set<Bytes>,
            trusted_client_public_keys: Map<Long, PublicKey>,
            options: Options
        ): Pair<Future<Kargadan>, ParcelFileDescriptor> {
            // Without a known caller there is no package whose certificates could be hashed, so
            // the request is refused.
            if (calling_package == null) throw SecurityException("Unknown calling package")

            val certificate_aggregate_hash = hash_signatures(context, calling_package)
            if (Bytes(certificate_aggregate_hash) !in trusted_client_certificate_aggregates) {
                throw SecurityException("Untrusted client certificates: ${certificate_aggregate_hash.toHexString()}")
            }

            val parcel_fds = ParcelFileDescriptor.createReliableSocketPair()
            val server_fd = parcel_fds[0]
            val client_fd = parcel_fds[1]

            val task = Callable {
                val reader = server_fd.fileDescriptor.run {
                    FileInputStream(this).buffered()
                }
                val writer = server_fd.fileDescriptor.run {
                    FileOutputStream(this).buffered()
                }
                try {
                    val kargadan = accept_with(
                        id.toLong(),
                        key,
                        options,
                        reader,
                        writer,
                        server_fd
                    )
                    kargadan.verify(trusted_client_public_keys)
                    kargadan
                } catch (e: Throwable) {
                    // On success server_fd becomes the channel's host; only on failure is it
                    // closed here.
                    server_fd.close()
                    throw e
                }
            }

            val future = THREAD_POOL.submit(task)
            // client_fd goes back to the caller for handing to the client, and closing it is the
            // caller's job.
            return Pair(future, client_fd)
        }
    }

    /**
     * Keeps the acquired provider client alive as long as the descriptor opened through it is in
     * use. close releases the descriptor before the client.
     */
    class ContentProviderClientRef private constructor(
        private val ref: ContentProviderClient,
        val parcel_fd: ParcelFileDescriptor
    ) : Closeable {
        companion object {
            @JvmStatic
            fun open_file(context: Context, uri: Uri): ContentProviderClientRef {
                // !! throws NullPointerException when no provider matches the URI. If openFile
                // throws or returns null, the client is released before the error propagates.
                val ref = context.contentResolver.acquireContentProviderClient(uri)!!
                val parcelFd = try {
                    ref.openFile(uri, "")!!
                } catch (e: Throwable) {
                    ref.close()
                    throw e
                }
                return ContentProviderClientRef(ref, parcelFd)
            }
        }

        override fun close() {
            parcel_fd.close()
            ref.close()
        }
    }

    /**
     * For the TCP and content-provider paths the host is the socket, descriptor or provider
     * reference under both streams.
     */
    override fun close() {
        reader.close()
        writer.close()
        host?.close()
    }

    /**
     * Reads encrypted chunks until one is COMPLETE or LAST_CHUNK, decrypting each with the next
     * receiving key and appending the plaintext. The size limit is checked after every chunk
     * against data that is still compressed. The compression flag of the final chunk alone decides
     * decompression before the whole buffer is decoded.
     */
    fun recv(): Nairud {
        // one chunk plus the encrypted message overhead
        val before_hint = DecodeOptions(options.message_chunk_size + 94)
        ByteArrayOutputStream().use { buffer ->
            while (true) {
                val chunk = with_timeout<EncryptedMessage>(options) {
                    EncryptedMessage.try_from_nairud(Nairud.decode(reader, before_hint))
                }
                val decrypted = chunk.decrypt(Poly1305.Key(receiving_key.next().data))
                buffer.write(decrypted)
                require(buffer.size() <= options.max_message_size.data) { "Data too large (max_message_size=${options.max_message_size})" }

                when (chunk.kind) {
                    EncryptedMessage.Kind.COMPLETE,
                    EncryptedMessage.Kind.LAST_CHUNK -> {
                        var decompressed = buffer.toByteArray()

                        decompressed = when (chunk.compression) {
                            Compression.NONE -> decompressed
                            Compression.ZSTD -> Compression.decompress(decompressed)
                        }

                        return Nairud.decode(decompressed, NO_LIMIT_DECODE_OPTIONS)
                    }
                    // An intermediate chunk only adds to the buffer; the loop reads the next one.
                    EncryptedMessage.Kind.CHUNK -> {}
                }
            }
        }
    }

    /**
     * Compresses the encoded message, then writes it either as one COMPLETE chunk or as CHUNK
     * pieces followed by a LAST_CHUNK. Each chunk uses the next sending key and a fresh 24-byte
     * random nonce.
     */
    fun send(message: Nairud) {
        val (payload, compression) = Compression.compress(message.encode_as_bytes())

        // Ceiling of size over chunk size, minus one. With chunk size 1000, a 2500-byte payload
        // gives (1000+2499)/1000-1 = 2, so starts 0, 1000 and 2000 become CHUNK, CHUNK,
        // LAST_CHUNK. 1000 bytes give 0 and one COMPLETE chunk. An empty payload gives -1, so the
        // single start 0 goes out as an empty LAST_CHUNK.
        val last_chunk_index = (options.message_chunk_size + payload.size - 1) / options.message_chunk_size - 1

        // Start index of every chunk
        generateSequence(0) { start ->
            (options.message_chunk_size + start).takeIf { it < payload.size }
        }.forEach { chunk_start ->
            val chunk_end = min(options.message_chunk_size + chunk_start, payload.size)
            val chunk_index = chunk_start / options.message_chunk_size

            val (chunk_data, kind) = if (last_chunk_index == 0)
                // no need to copy
                Pair(payload, EncryptedMessage.Kind.COMPLETE)
            else
                Pair(
                    payload.copyOfRange(chunk_start, chunk_end),
                    if (chunk_index < last_chunk_index)
                        EncryptedMessage.Kind.CHUNK
                    else
                        EncryptedMessage.Kind.LAST_CHUNK
                )

            val chunk = EncryptedMessage.encrypt(
                kind,
                Poly1305.Key(sending_key.next().data),
                Poly1305.XChacha20.Nonce(prg.generateSeed(24)),
                chunk_data,
                compression
            )

            with_timeout(options) {
                chunk.to_nairud().encode(writer)

                // Only the final chunk flushes, so earlier chunks may wait in the buffered writer;
                // the peer's recv does not return before the final chunk anyway.
                if (kind != EncryptedMessage.Kind.CHUNK)
                    writer.flush()
            }
        }
    }

    /**
     * Client side of the second exchange, paired with verify on the peer message for message. It
     * sends the client ID over the channel and derives a one-off key from the server's reply and
     * client_key. It then sends the low 4 bytes of the ID, encrypted under that key as a COMPLETE,
     * uncompressed message, nested inside a normal send.
     */
    fun authenticate(client_id: Long, client_key: Key) {
        send(Nairud.from(client_id))

        val key_material = ConnectionKeyMaterial.try_from_nairud(recv()).make_encryption_key(client_key)

        val client_id_payload = id_to_bytes(client_id)

        val data = EncryptedMessage.encrypt(
            EncryptedMessage.Kind.COMPLETE,
            Poly1305.Key(key_material.next().data),
            Poly1305.XChacha20.Nonce(prg.generateSeed(24)),
            client_id_payload,
            Compression.NONE
        ).to_nairud()

        send(data)
    }

    /**
     * Server side of the second exchange. It looks up the claimed client ID and sends fresh key
     * material for that client's public key. It accepts only a COMPLETE, uncompressed message that
     * decrypts under the derived key to id_to_bytes of the same ID; anything else throws
     * SecurityException.
     */
    fun verify(trusted_client_public_keys: Map<Long, PublicKey>) {
        val id = recv().as_long
        val their_public_key = trusted_client_public_keys[id]
            ?: throw SecurityException("Found no trusted client public key from ID 0x%08x".format(id))
        val pair = X448.KeyPair.generate()
        val material = ConnectionKeyMaterial.make(their_public_key, pair)
        send(material.first.to_nairud())

        val chunk = EncryptedMessage.try_from_nairud(recv())

        if (chunk.kind != EncryptedMessage.Kind.COMPLETE || chunk.compression != Compression.NONE
            || !id_to_bytes(id).contentEquals(chunk.decrypt(Poly1305.Key(material.second.next().data)))) {
            throw SecurityException("Failed to verify client 0x%08x".format(id))
        }
    }
}

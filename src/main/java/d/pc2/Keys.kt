/*
 * Encrypts and decrypts messages under a process-wide key and exchanges them with the configured
 * HTTPS server. set_key must run first, because encrypt and decrypt_with read KEY with !! and
 * throw while it is null. get_video_url encrypts a request, posts it through connect and passes
 * the reply to decrypt. decrypt reads back the three encoded values that encrypt writes: nonce,
 * ciphertext and tag.
 */
package d.pc2

import d.argon2.Poly1305
import d.nairud.Bytes
import d.nairud.DecodeOptions
import d.nairud.Nairud
import d.zeros.keccak.Hash
import garbage.tls.Client
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking

/**
 * Holds the SHA3-256 digest written by set_key, so it is 32 bytes once set and null until then.
 */
private val KEY: AtomicReference<ByteArray?> = AtomicReference(null)
/**
 * Both encrypt and decrypt_with pass these bytes as associated data, so both directions must use
 * the same value.
 */
private val PACKAGE_NAME: String = "playing.commandos.ii"

/**
 * In milliseconds, this is 30000, and it is used for both the connect and the read timeout.
 */
private const val NETWORK_IO_TIMEOUT: Int = 30 * 1000

class Keys {
    companion object {

        /**
         * Built on first use from the bundled certificate path and then shared by every
         * connection.
         */
        val TLS_CLIENT: Client by lazy { Client("/d/pc2/server_certificate.pem") }

        private fun connect(path: String): HttpsURLConnection {
            return (URL(Server.get().base_url() + path).openConnection() as HttpsURLConnection)
                .apply {
                    sslSocketFactory = TLS_CLIENT.ssl_socket_factory
                    connectTimeout = NETWORK_IO_TIMEOUT
                    readTimeout = NETWORK_IO_TIMEOUT
                }
        }

        private fun decrypt(bytes: ByteArray): Nairud {
            ByteArrayInputStream(bytes).use { stream ->
                val nonce: Poly1305.Chacha20.Nonce = Poly1305.Chacha20.Nonce(Nairud.decode(stream, DecodeOptions(12)).as_blob.materialize())
                val data: ByteArray = Nairud.decode(stream, NO_LIMIT_DECODE_OPTIONS).as_blob.materialize()
                val tag: Poly1305.Tag = Poly1305.Tag(Nairud.decode(stream, DecodeOptions(16)).as_blob.materialize())
                val decrypted: ByteArray = decrypt_with(
                    nonce = nonce,
                    data = data,
                    tag = tag
                )
                return Nairud.decode(decrypted, NO_LIMIT_DECODE_OPTIONS)
            }
        }

        fun decrypt_with(nonce: Poly1305.Chacha20.Nonce, data: ByteArray, tag: Poly1305.Tag): ByteArray = runBlocking {
            return@runBlocking Poly1305.Chacha20.decrypt(
                Poly1305.Key(KEY.get()!!),
                nonce,
                Poly1305.Aad(PACKAGE_NAME.toByteArray(Charsets.UTF_8)),
                tag,
                data
            )
        }

        fun encrypt(bytes: ByteArray): ByteArray {
            // A fresh random 12-byte nonce on each call keeps one key from being paired twice with
            // the same nonce.
            val nonce: Poly1305.Chacha20.Nonce = Poly1305.Chacha20.Nonce(SecureRandom.getSeed(12))
            val pair: Pair<ByteArray, Poly1305.Tag> = runBlocking {
                return@runBlocking Poly1305.Chacha20.encrypt(
                    Poly1305.Key(KEY.get()!!),
                    nonce,
                    Poly1305.Aad(PACKAGE_NAME.toByteArray(Charsets.UTF_8)),
                    bytes
                )
            }
            val encrypted: ByteArray = pair.first
            val tag: ByteArray = pair.second.value

            // The initial capacity is the raw sizes plus 24 bytes for encoding overhead, and the
            // stream grows if that is too small.
            ByteArrayOutputStream(nonce.value.size + encrypted.size + tag.size + 24).use { baos ->
                Nairud.from(nonce.value).encode(baos)
                Nairud.from(encrypted).encode(baos)
                Nairud.from(tag).encode(baos)
                return baos.toByteArray()
            }
        }

        fun get_video_url(mission: String): Pair<Nairud, String> {
            // The request map names the operation and carries the mission, and it is encoded and
            // encrypted before any connection opens.
            val toBeSent: ByteArray = encrypt(
                Nairud.from(
                    mapOf(
                        Bytes("name") to Nairud.from("get-video-url"),
                        Bytes("data") to Nairud.from(
                            mapOf(
                                Bytes("mission") to Nairud.from(mission)
                            )
                        )
                    )
                ).encode_as_bytes()
            )
            val connection: HttpsURLConnection = connect("requests/")
            connection.requestMethod = "POST"
            connection.doOutput = true
            val map: Map<Bytes, Nairud>
            try {
                connection.connect()
                connection.outputStream.use { os ->
                    os.write(toBeSent)
                    os.flush()
                }
                val returnCode: Int = connection.responseCode
                // Any status other than 200 aborts before the body is read, and the finally block
                // still disconnects.
                if (returnCode != HttpURLConnection.HTTP_OK) throw RuntimeException("Server responded: $returnCode")
                map = BufferedInputStream(connection.inputStream).use { decrypt(it.readBytes()).as_map }
            } finally {
                connection.disconnect()
            }
            // A reply without a "key" or "url" entry throws through !!.
            return Pair(
                map[Bytes("key")]!!,
                map[Bytes("url")]!!.as_str
            )
        }

        // The key is only stored once; later calls keep the first one.
        fun set_key(key: ByteArray) {
            // Hashing turns a key of any length into the 32-byte value that KEY holds.
            val newKey: ByteArray = Hash.SHA3_256.hash(key)
            loop@ while (true) {
                // compareAndSet fails only when KEY is already set, and nothing here resets it, so
                // the loop ends on its first pass.
                if (KEY.compareAndSet(null, newKey)) break@loop
                if (KEY.get() != null) break@loop
            }
        }
    }
}

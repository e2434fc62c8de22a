/*
 * Loads a resource that holds an encrypted Nairud stream and turns it into a named, numbered
 * Patches object. The stream is split into a nonce, a ciphertext and a tag, then decrypted with
 * XChaCha20-Poly1305. The key comes from the app's signing certificates and package name, which an
 * Input supplies either from resource paths or from the PackageManager. The decrypted map is
 * decoded into name and id. Results are cached by file path only, so later calls for a path get
 * the first stored instance whatever Input they pass.
 */
package garbage.nfs

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import d.argon2.Poly1305
import d.nairud.Bytes
import d.nairud.DecodeOptions
import d.nairud.Nairud
import d.zeros.keccak.Hash
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

class Patches private constructor(
    val name: String,
    val id: Int
) {
    interface Input {
        val package_name: String

        fun x509_certificates(): List<ByteArray>
    }

    class TestInput(
        override val package_name: String,
        x509_res_paths: Set<String>
    ) : Input {
        /**
         * Certificates are read on first access, each path loaded synchronously through
         * runBlocking; later calls reuse the same list.
         */
        private val x509_certificates: List<ByteArray> by lazy {
            x509_res_paths.map { path ->
                runBlocking {
                    load_res(path) { it.readBytes() }
                }
            }
        }

        override fun x509_certificates(): List<ByteArray> = x509_certificates
    }

    class DickInput(context: Context) : Input {
        override val package_name = context.packageName

        /**
         * A null package info or signature array gives an empty list, which leaves the key derived
         * from the package name alone.
         */
        private val x509_certificates: List<ByteArray> by lazy {
            context.packageManager.getPackageInfo(package_name, PackageManager.GET_SIGNATURES)
                ?.signatures?.map(Signature::toByteArray)
                .orEmpty()
        }

        override fun x509_certificates(): List<ByteArray> = x509_certificates
    }

    companion object {
        const val FILE_PATH_PREFIX = "/garbage/nfs/"
        /**
         * Shared across threads; load_with stores entries with putIfAbsent so concurrent loaders
         * end up with one instance per path.
         */
        private val CACHE = ConcurrentHashMap<String, Patches>(HashMap())

        private val NO_LIMIT_DECODE_OPTIONS = DecodeOptions(null)
        private val HASH = Hash.SHA3_256

        fun load(input: Input): Patches = load_with(input, "${FILE_PATH_PREFIX}patches")

        fun load_fixes(input: Input): Patches = load_with(input, "${FILE_PATH_PREFIX}fixes")

        fun load_with(
            input: Input,
            file_path: String
        ): Patches =
            CACHE[file_path] ?: run {
                val ret = load_res(file_path) {
                    Nairud.decode(load_raw(input, file_path), NO_LIMIT_DECODE_OPTIONS).as_map
                }
                val newEntry = Patches(
                    name = ret[Key.NAME.key]!!.as_str,
                    id = ret[Key.ID.key]!!.as_int
                )
                // If another thread stored an entry first, that instance is returned and this one
                // is dropped.
                CACHE.putIfAbsent(file_path, newEntry) ?: newEntry
            }

        fun load_raw(
            input: Input,
            file_path: String
        ): ByteArray {
            // The stream must hold three Nairud blobs in this exact order: a 24-byte nonce, the
            // ciphertext with no size limit, and a 16-byte tag.
            val (nonce, cipher, tag) = load_res(file_path) { stream ->
                val nonce = Poly1305.XChacha20.Nonce(
                    Nairud.decode(stream, DecodeOptions(24)).as_blob.materialize()
                )
                val cipher = Nairud.decode(stream, NO_LIMIT_DECODE_OPTIONS).as_blob.materialize()
                val tag = Poly1305.Tag(
                    Nairud.decode(stream, DecodeOptions(16)).as_blob.materialize()
                )

                Triple(nonce, cipher, tag)
            }

            // Hashes of all signing certificates, XOR-ed together
            val x509 = input.run {
                val factory = CertificateFactory.getInstance("X.509")
                x509_certificates().map { bytes ->
                    bytes.inputStream().use {
                        // Each entry must parse as an X.509 certificate or require throws
                        // IllegalArgumentException; the raw bytes, not the parsed certificate, are
                        // hashed.
                        require(factory.generateCertificate(it) is X509Certificate) {
                            "Not an X509Certificate"
                        }
                    }

                    HASH.hash(bytes)
                }
            }.reduceOrNull { a, b ->
                a.zip(b)
                    .map { (x, y) -> (x.toInt() xor y.toInt()).toByte() }
                    .toByteArray()
            }

            // Decryption key: SHA3-256 over the combined certificate hash and the package name
            val key = Hash.SHA3_256.new_keccak().apply {
                // x509 is null when there are no certificates, so only the package name is hashed;
                // with hashes A and B the combined value is A XOR B byte by byte, so certificate
                // order does not matter.
                if (x509 != null) update(x509)

                update(input.package_name.toByteArray())
            }.finish()

            // A different certificate set or package name yields a different key for the same
            // nonce, tag and ciphertext.
            return Poly1305.XChacha20.decrypt(
                Poly1305.Key(key),
                nonce,
                Poly1305.NO_AAD,
                tag,
                cipher
            )
        }
    }

    /**
     * Keys of the decrypted map; reordering the entries changes which byte each one reads.
     */
    enum class Key {
        NAME,
        ID;

        // Single-byte map key taken from the entry's position
        val key: Bytes by lazy { Bytes.one_byte_key(ordinal.toByte()) }
    }
}

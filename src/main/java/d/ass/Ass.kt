/*
 * Talks to a remote server over Kargadan TCP connections that are checked against a bundled set of
 * trusted public keys. Each request opens its own socket to ADDRESS and PORT, sends one Request
 * encoded as Nairud, reads one reply into a Response, and closes the connection through use. The
 * object also turns user-entered promo codes into bytes.
 */
package d.ass

import android.util.Base64
import d.kargadan.Kargadan
import d.kargadan.Options
import d.kargadan.PublicKey
import d.nairud.Bytes
import d.nairud.Nairud
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Regex

object Ass {
    /**
     * The system properties app.server.port and app.server.address point the app at another
     * server; they are read once, here.
     */
    private val PORT = Integer.getInteger("app.server.port", 38281)

    /**
     * Held in an AtomicReference so it can be replaced at runtime. Each new connection reads the
     * current value.
     */
    val ADDRESS = AtomicReference(InetAddress.getByName(System.getProperty("app.server.address", "203.0.113.10")))


    /**
     * Loaded from the bundled resource on the first connection.
     */
    private val TRUSTED_PUBLIC_KEYS by lazy {
        return@lazy PublicKey.decode_trusted_public_keys("/d/ass/trusted-public-keys")
    }

    /**
     * 5 * 1024 * 1024 is 5 MiB, or 5,242,880 bytes.
     */
    private val OPTIONS = Options(2048, Options.MaxMessageSize(5 * 1024 * 1024), 20000L)

    /**
     * Sends a map holding only the "client-id" entry.
     */
    suspend fun get_apps(client_id: ByteArray): Response {
        val nairud = Nairud.from(
            mapOf(Bytes("client-id") to Nairud.from(client_id))
        )

        val kargadan = Kargadan.connect_tcp(TRUSTED_PUBLIC_KEYS, OPTIONS, Socket(ADDRESS.get(), PORT))

        return kargadan.use {
            it.send(Request("get-apps", Request.new_data(nairud)).to_nairud())

            Response.try_from_nairud(it.recv())
        }
    }

    /**
     * Codes of up to 12 characters made only of hex digits and dashes are hex-decoded after the
     * dashes are removed. For example, "ab-12-cd" becomes "ab12cd" and then the 3 bytes 0xab 0x12
     * 0xcd, while "abc" is rejected for its odd digit count. Any other code under 140 characters
     * is Base64-decoded. A short code that happens to be valid hex always takes the hex path.
     */
    fun parse_promo_code_str(code: String): ByteArray {
        val code_trimmed = code.trim()

        if (code_trimmed.isEmpty()) {
            throw RuntimeException("Promo code must not be empty")
        }

        return if (code_trimmed.length <= 12 && code_trimmed.matches(Regex("(?i)^[a-f0-9-]+$"))) {
            val hex = code_trimmed.replace(Regex("(?i)[^a-f0-9]+"), "").lowercase()

            if (hex.length % 2 != 0) {
                throw RuntimeException("Invalid promo code")
            }

            hex.chunked(2).map {
                it.toInt(16).toByte()
            }.toByteArray()
        } else {
            if (code_trimmed.length < 140) {
                Base64.decode(code_trimmed, Base64.DEFAULT)
            } else {
                throw RuntimeException("Promo code too long")
            }
        }
    }

    suspend fun spend_promo_code(code: ByteArray): Response {
        val kargadan = Kargadan.connect_tcp(TRUSTED_PUBLIC_KEYS, OPTIONS, Socket(ADDRESS.get(), PORT))

        return kargadan.use {
            it.send(
                Request(
                    "spend-promo-code",
                    Request.new_data(Nairud.from(code))
                ).to_nairud()
            )

            Response.try_from_nairud(it.recv())
        }
    }
}

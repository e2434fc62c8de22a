/*
 * Creates listening TLS sockets with an accept timeout from a key store and password. The store is
 * wrapped in Lazy and the factory is built once on first use, so a PKCS12 resource is only read
 * then.
 */
package garbage.tls

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.security.SecureRandom

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLServerSocketFactory

class Server
constructor(
    private val key_store: Lazy<KeyStore>,
    private val password: CharArray,
    private val socket_timeout: Int = 30 * 1_000) {

    // A bad resource path or wrong password fails at the first factory use, not at construction.
    constructor(pkcs12_res_path: String,
                password: CharArray,
                socket_timeout: Int = 30 * 1_000) : this(lazy {
        val key_store = new_pkcs12()
        load_res(pkcs12_res_path) { key_store.load(it, password) }

        key_store
    }, password, socket_timeout)

    constructor(key_store: KeyStore,
                password: CharArray,
                socket_timeout: Int = 30 * 1_000) : this(lazy { key_store }, password, socket_timeout)

    val server_socket_factory: SSLServerSocketFactory by lazy {
        val key_manager_factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        key_manager_factory.init(key_store.value, password)

        val ssl_context = new_ssl_context()

        // Null trust managers selects the default ones; only the key managers identify this
        // server.
        ssl_context.init(key_manager_factory.keyManagers, null, SecureRandom())

        ssl_context.serverSocketFactory
    }

    @Throws(IOException::class)
    fun bind(port: Int, address: InetAddress? = null): ServerSocket {
        // Backlog 0 requests the implementation's default queue length.
        val socket = if (address == null) server_socket_factory.createServerSocket(port)
        else server_socket_factory.createServerSocket(port, 0, address)

        // With the default 30 * 1_000 = 30000 ms, accept() throws SocketTimeoutException after 30
        // s without a connection.
        socket.soTimeout = socket_timeout

        return socket
    }
}

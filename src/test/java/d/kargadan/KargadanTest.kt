package d.kargadan

import d.argon2.X448
import d.nairud.Nairud
import d.nairud.NairudException
import org.bouncycastle.crypto.params.X448PrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class KargadanTest {
	private val random = SecureRandom()
	private val options = Options(2048, Options.MaxMessageSize(1 shl 20), 20_000L)

	/** A key as key files hold it (Key.try_from_nairud), and its public half as trusted keys hold it. */
	private fun new_key(name: String): Pair<Key, PublicKey> {
		val ml_kem = MLKEMKeyPairGenerator()
			.apply { init(MLKEMKeyGenerationParameters(random, MLKEMParameters.ml_kem_1024)) }
			.generateKeyPair()
		val ml_kem_public = (ml_kem.public as MLKEMPublicKeyParameters).encoded
		val x448_private = X448PrivateKeyParameters(random).encoded
		val x448_public = X448.KeyPair.from_raw_private_key(X448.Raw(x448_private)).public_key().data
		val key = Key.try_from_nairud(Nairud.from(mapOf(
			Key.DataKey.NAME.key to Nairud.from(name),
			Key.DataKey.NOTE.key to Nairud.None,
			Key.DataKey.ML_KEM_KEY_PAIR.key to Nairud.from(mapOf(
				MlKemKeyPair.Key.PRIVATE_KEY.key to Nairud.from((ml_kem.private as MLKEMPrivateKeyParameters).encoded),
				MlKemKeyPair.Key.PUBLIC_KEY.key to Nairud.from(ml_kem_public),
			)),
			Key.DataKey.X448_KEY_PAIR.key to Nairud.from(listOf(Nairud.from(x448_private), Nairud.from(x448_public))),
		)))
		val public_key = PublicKey.try_from_nairud(Nairud.from(mapOf(
			PublicKey.Key.ML_KEM_PUBLIC_KEY.key to Nairud.from(ml_kem_public),
			PublicKey.Key.X448_PUBLIC_KEY.key to Nairud.from(x448_public),
		)))
		return key to public_key
	}

	private val server_id = 0x5EL
	private val client_id = 0x77L
	private val server = new_key("server")
	private val client = new_key("client")

	/** Runs the server half on its own thread: accept_tcp, then the client's verification, then serve. */
	private fun <T> serve(trusted_clients: Map<Long, PublicKey>, then: (Kargadan) -> T): Pair<Int, Future<T>> {
		val listener = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
		val pool = Executors.newSingleThreadExecutor()
		val future = pool.submit<T> {
			listener.use { l ->
				Kargadan.accept_tcp(server_id, server.first, options, l.accept()).use { k ->
					k.verify(trusted_clients)
					then(k)
				}
			}
		}
		pool.shutdown()
		return listener.localPort to future
	}

	private fun connect(port: Int): Kargadan =
		Kargadan.connect_tcp(mapOf(server_id to server.second), options, Socket(InetAddress.getLoopbackAddress(), port))

	/** Client and server on the loopback exchange two messages each way: a small one and one of several chunks. */
	@Test
	fun tcp_pair_exchanges_messages_both_ways() {
		val large = ByteArray(10_000).also(random::nextBytes)
		val (port, served) = serve(mapOf(client_id to client.second)) { k ->
			val first = k.recv()
			k.send(Nairud.from("pong"))
			val second = k.recv()
			k.send(Nairud.from(large.reversedArray()))
			first to second
		}

		connect(port).use { k ->
			k.authenticate(client_id, client.first)
			k.send(Nairud.from("ping"))
			assertEquals("pong", k.recv().as_str)
			k.send(Nairud.from(large))
			assertArrayEquals(large.reversedArray(), k.recv().as_blob.materialize())
		}
		val (first, second) = served.get(30, TimeUnit.SECONDS)
		assertEquals("ping", first.as_str)
		assertArrayEquals(large, second.as_blob.materialize())
	}

	/** A client that proves another key than the one the server trusts for its ID is refused. */
	@Test
	fun client_with_untrusted_key_is_refused() {
		val (port, served) = serve(mapOf(client_id to new_key("other").second)) { }

		connect(port).use { k -> k.authenticate(client_id, client.first) }
		val error = assertThrows(ExecutionException::class.java) { served.get(30, TimeUnit.SECONDS) }
		assertEquals(NairudException.InvalidKind::class.java, error.cause!!::class.java)
	}

	/** A client whose ID the server does not know is refused. */
	@Test
	fun client_with_unknown_id_is_refused() {
		val (port, served) = serve(mapOf()) { }

		// the server hangs up instead of answering the client's ID
		val hung_up = assertThrows(ExecutionException::class.java) {
			connect(port).use { k -> k.authenticate(client_id, client.first) }
		}
		assertTrue(hung_up.cause is NairudException)
		val error = assertThrows(ExecutionException::class.java) { served.get(30, TimeUnit.SECONDS) }
		assertEquals(SecurityException::class.java, error.cause!!::class.java)
	}
}

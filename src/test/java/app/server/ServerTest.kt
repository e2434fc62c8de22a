package app.server

import android.content.Context
import app.fragments.FragmentOfVerifyingTest.PORT
import org.robolectric.RuntimeEnvironment
import d.argon2.X448
import d.ass.Response
import d.kargadan.Key
import d.kargadan.MlKemKeyPair
import d.nairud.Bytes
import d.nairud.Nairud
import org.bouncycastle.crypto.params.X448PrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import self.LogInstalledApps
import stubs.server.AppServer
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.util.concurrent.ExecutionException

/** app.server.Server against the app-server stand-in, which the setting app.server.address/port points at. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
	private val context: Context = RuntimeEnvironment.getApplication()
	private lateinit var server: AppServer

	@Before
	fun start() {
		server = AppServer.load(File("stubs/data"), PORT).start()
	}

	@After
	fun stop() = server.close()

	/** SHA3-512 of a certificate's DER encoding, as FragmentOfVerifying keys certificates. */
	private fun hash_of_certificate(pem: File): ByteArray = pem.inputStream().use {
		MessageDigest.getInstance("SHA3-512").digest(CertificateFactory.getInstance("X.509").generateCertificate(it).encoded)
	}

	/** The certificate of the stand-in's brand table gets its brand. */
	@Test
	fun brand_of_known_certificate_is_found() {
		val response = Server.find_brand_from_signatures(
			listOf(Nairud.from(hash_of_certificate(File("stubs/data/example-brand.pem")))), "com.example.signed")

		assertEquals(Response.Code.OK, response.code)
		assertEquals("Example Brand", response.data.as_str)
	}

	/** An unknown certificate has no brand; a null package name is left out of the request. */
	@Test
	fun unknown_certificate_has_no_brand() {
		val response = Server.find_brand_from_signatures(listOf(Nairud.from(ByteArray(64) { it.toByte() })), null)

		assertEquals(Response.Code.OK, response.code)
		assertTrue(response.data.is_none)
	}

	/** A request for verification is stored, and the statistics that the Verifying tab keeps count it. */
	@Test
	fun request_for_verification_is_counted_by_statistics() {
		val stored = Server.add_request_for_verification(
			RequestForVerification(" com.example.app ", null, "please", setOf(Bytes(ByteArray(64)))))
		assertEquals(Response.Code.OK, stored.code)

		Statistics.store_to_db(context, Statistics.try_from_nairud(Server.get_statistics().data))
		assertEquals(1L, Statistics.load_from_db(context).verification_requests)
	}

	/** The installed packages reach the server with their version codes. */
	@Test
	fun installed_apps_are_logged() {
		LogInstalledApps.collect_and_send_logs(context)

		assertTrue(server.installed_apps.containsKey(context.packageName))
	}

	/** A signed app is logged with its size. */
	@Test
	fun signed_app_is_logged() {
		Server.log_signed_app(context, "com.example.signed", 4096L)

		assertEquals(listOf("com.example.signed" to 4096L), server.signed_apps)
	}

	/** A server that proves another key than the trusted one under its ID gets no request through. */
	@Test
	fun server_with_untrusted_key_is_refused() {
		server.close()
		server = AppServer(1L, new_key(), mapOf(), Nairud.None, PORT).start()

		assertThrows(ExecutionException::class.java) { Server.get_statistics() }
	}

	private fun new_key(): Key {
		val random = SecureRandom()
		val ml_kem = MLKEMKeyPairGenerator()
			.apply { init(MLKEMKeyGenerationParameters(random, MLKEMParameters.ml_kem_1024)) }
			.generateKeyPair()
		val x448_private = X448PrivateKeyParameters(random).encoded
		return Key.try_from_nairud(Nairud.from(mapOf(
			Key.DataKey.NAME.key to Nairud.from("impostor"),
			Key.DataKey.NOTE.key to Nairud.None,
			Key.DataKey.ML_KEM_KEY_PAIR.key to Nairud.from(mapOf(
				MlKemKeyPair.Key.PRIVATE_KEY.key to Nairud.from((ml_kem.private as MLKEMPrivateKeyParameters).encoded),
				MlKemKeyPair.Key.PUBLIC_KEY.key to Nairud.from((ml_kem.public as MLKEMPublicKeyParameters).encoded),
			)),
			Key.DataKey.X448_KEY_PAIR.key to Nairud.from(listOf(
				Nairud.from(x448_private),
				Nairud.from(X448.KeyPair.from_raw_private_key(X448.Raw(x448_private)).public_key().data))),
		)))
	}
}

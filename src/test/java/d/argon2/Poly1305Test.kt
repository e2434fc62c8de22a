package d.argon2

import d.nairud.NairudException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.SecureRandom

class Poly1305Test {
	private val random = SecureRandom()
	private val key = Poly1305.Key(ByteArray(Poly1305.KEY_SIZE).also(random::nextBytes))
	private val nonce = Poly1305.XChacha20.Nonce(ByteArray(Poly1305.XChacha20.NONCE_SIZE).also(random::nextBytes))
	private val aad = Poly1305.Aad("associated".toByteArray())
	private val plain = ByteArray(20_000).also(random::nextBytes)

	/** XChaCha20-Poly1305 decrypts what it encrypted; a changed tag is refused. */
	@Test
	fun round_trip_and_changed_tag_refused() {
		val (cipher, tag) = Poly1305.XChacha20.encrypt(key, nonce, aad, plain)

		assertArrayEquals(plain, Poly1305.XChacha20.decrypt(key, nonce, aad, tag, cipher))
		val changed = Poly1305.Tag(tag.data.copyOf().also { it[0] = (it[0].toInt() xor 1).toByte() })
		assertThrows(NairudException::class.java) {
			Poly1305.XChacha20.decrypt(key, nonce, aad, changed, cipher)
		}
	}

	/** The stream gives the one-shot cipher text followed by its tag, and decrypts it back. */
	@Test
	fun stream_matches_one_shot() {
		val (cipher, tag) = Poly1305.XChacha20.encrypt(key, nonce, aad, plain)
		val streamed = ByteArrayOutputStream()

		Poly1305.XChacha20.Stream.encrypt(key, nonce, aad, ByteArrayInputStream(plain), streamed)

		assertArrayEquals(cipher + tag.data, streamed.toByteArray())
		val decrypted = ByteArrayOutputStream()
		Poly1305.XChacha20.Stream.decrypt(key, nonce, aad, ByteArrayInputStream(streamed.toByteArray()), decrypted)
		assertArrayEquals(plain, decrypted.toByteArray())
	}

	/** A read that fails partway ends the streamed encryption with an error, not a hang. */
	@Test(timeout = 10_000)
	fun stream_ends_when_a_read_fails() {
		val failing = object : InputStream() {
			var left = plain.size / 2
			override fun read(): Int = if (left-- > 0) 0 else throw IOException("read failed")
		}
		assertThrows(NairudException::class.java) {
			Poly1305.XChacha20.Stream.encrypt(key, nonce, aad, failing, ByteArrayOutputStream())
		}
	}
}

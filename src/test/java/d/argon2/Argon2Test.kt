package d.argon2

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CancellationException

class Argon2Test {
	// RFC 9106, 5.1 to 5.3: 32 KiB, 3 passes, 4 lanes, 32-byte tag, with secret and associated data
	private val options = Options(
		SecretKey(ByteArray(8) { 3 }), AssociatedData(ByteArray(12) { 4 }), Memory.KiB(32u), Passes(3u), Lanes(4u), TagLen(32u)
	)
	private val password = ByteArray(32) { 1 }
	private val salt = ByteArray(16) { 2 }

	private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

	/** Each variant gives RFC 9106's tag, reporting progress from 0 upwards. */
	@Test
	fun rfc_9106_test_vectors() {
		val expected = mapOf(
			Argon2.DataDependent to "512b391b6f1162975371d30919734294f868e3be3984f3c1a13a4db9fabe4acb",
			Argon2.DataIndependent to "c814d9d1dc7f37aa13f0d77f2494bda1c8de6b016dd388d29952a4c4672b6ce8",
			Argon2.Hybrid to "0d640df58d78766c08c037a34a8b53c9d01ef0452d75b65eb52520e96b01e659",
		)
		for ((variant, tag) in expected) {
			val progress = mutableListOf<Double>()

			val hash = variant.hash(password, salt, options) { p -> progress += p; ProgressAction.Continue }

			assertArrayEquals(variant.name, hex(tag), hash)
			assertEquals(0.0, progress.first(), 0.0)
			assertTrue(progress.zipWithNext().all { (a, b) -> a <= b } && progress.last() <= 1.0)
		}
	}

	/** Cancelling from the progress callback ends the hash. */
	@Test
	fun cancel_from_progress() {
		assertThrows(CancellationException::class.java) {
			Argon2.Hybrid.hash(password, salt, options) { ProgressAction.Cancel }
		}
	}
}

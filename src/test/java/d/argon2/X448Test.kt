package d.argon2

import org.bouncycastle.crypto.agreement.X448Agreement
import org.bouncycastle.crypto.params.X448PrivateKeyParameters
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.security.SecureRandom

class X448Test {
	/** Both sides form the same shared key, and Bouncy Castle's X448 gives the same keys. */
	@Test
	fun shared_keys_agree_both_ways_and_with_bouncy_castle() {
		val random = SecureRandom()
		val alice_private = X448PrivateKeyParameters(random)
		val bob_private = X448PrivateKeyParameters(random)
		val alice = X448.KeyPair.from_raw_private_key(X448.Raw(alice_private.encoded))
		val bob = X448.KeyPair.from_raw_private_key(X448.Raw(bob_private.encoded))

		val alice_shared = alice.form_shared_key(bob.public_key())
		val bob_shared = bob.form_shared_key(alice.public_key())

		assertArrayEquals(alice_shared.data, bob_shared.data)
		assertArrayEquals(alice_private.generatePublicKey().encoded, alice.public_key().data)
		val expected = ByteArray(X448.SIZE_BYTES)
		X448Agreement().apply { init(alice_private) }.calculateAgreement(bob_private.generatePublicKey(), expected, 0)
		assertArrayEquals(expected, alice_shared.data)
	}

	/** A peer key of small order (all zeros) gives no shared key. */
	@Test
	fun small_order_public_key_is_refused() {
		val pair = X448.KeyPair.generate()

		assertThrows(IllegalStateException::class.java) {
			pair.form_shared_key(X448.Raw(ByteArray(X448.SIZE_BYTES)))
		}
	}
}

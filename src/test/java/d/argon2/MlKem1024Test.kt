package d.argon2

import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.security.SecureRandom

class MlKem1024Test {
	/** Decapsulation recovers the encapsulated secret; a cipher text changed by one byte gives another. */
	@Test
	fun decapsulation_recovers_the_secret_and_a_changed_cipher_text_does_not() {
		val pair = MLKEMKeyPairGenerator()
			.apply { init(MLKEMKeyGenerationParameters(SecureRandom(), MLKEMParameters.ml_kem_1024)) }
			.generateKeyPair()
		val public_key = MlKem1024.PublicKey((pair.public as MLKEMPublicKeyParameters).encoded)
		val private_key = MlKem1024.PrivateKey((pair.private as MLKEMPrivateKeyParameters).encoded)

		val (cipher_text, secret) = MlKem1024.encapsulate(public_key)

		assertArrayEquals(secret.data, MlKem1024.decapsulate(private_key, cipher_text).data)
		val changed = cipher_text.data.copyOf().also { it[100] = (it[100].toInt() xor 1).toByte() }
		val other = MlKem1024.decapsulate(private_key, MlKem1024.CipherText(changed))
		assertFalse(secret.data.contentEquals(other.data))
	}
}

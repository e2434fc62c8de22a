package d.argon2

import d.nairud.DecodeOptions
import d.nairud.Nairud
import d.pipes.Pipes

/** Stateless "interface" for using the `ML-KEM-1024` post-quantum encapsulation algorithm.
  * It is backed by native code through a `JNI` bridge, and this "interface" keeps that unsafety boundary limited to the
  * single object here. */
object MlKem1024 {
  const val PUBLIC_KEY_SIZE = 1568
  const val CIPHER_TEXT_SIZE = 1568
  const val SHARED_SECRET_SIZE = 32
  const val PRIVATE_KEY_SIZE = 3168

  /**
   * Runs once, on first access to this object, so the native library is loaded before either
   * external function is called.
   */
  init {load_native_library()}

  /**
   * Each wrapper checks its length when built, so a wrong-sized array fails here with
   * IllegalArgumentException rather than on the native side.
   */
  @JvmInline value class PublicKey(val data: ByteArray) {
    init {require(data.size == PUBLIC_KEY_SIZE) {"Invalid public key size: ${data.size} (expected: $PUBLIC_KEY_SIZE)"}}
  }

  @JvmInline value class PrivateKey(val data: ByteArray) {
    init {require(data.size == PRIVATE_KEY_SIZE) {"Invalid private key size: ${data.size} (expected: $PRIVATE_KEY_SIZE)"}}
  }

  @JvmInline value class CipherText(val data: ByteArray) {
    init {require(data.size == CIPHER_TEXT_SIZE) {"Invalid cipher text size: ${data.size} (expected: $CIPHER_TEXT_SIZE)"}}
  }

  @JvmInline value class SharedSecret(val data: ByteArray) {
    init {require(data.size == SHARED_SECRET_SIZE) {"Invalid shared secret size: ${data.size} (expected: $SHARED_SECRET_SIZE)"}}
  }

  /** Encapsulates a secret with the provided [public_key], returning the secret and a `cipher_text` where the
    * encapsulated secret can be recovered if the caller holds the [public_key]'s associated private key. */
  @JvmStatic
  fun encapsulate(public_key: PublicKey): Pair<CipherText, SharedSecret> {
    val server = start_encapsulation_server()
    // A non-null error means the native side could not start the server
    val pipes = when (val failure = Error.match(server)) {
      null -> Pipes(server)
      else -> error("Failed to start a new encapsulation server: $failure")
    }
    // use closes the pipes when the block ends, also when a decode or a size check throws.
    return pipes.use {_ ->
      pipes.output.run {
        // Flush before reading so the encoded key is sent, not left buffered.
        Nairud.from(public_key.data).encode(this)
        flush()
      }
      // The cipher text is read before the shared secret; the two reads must stay in this order.
      CipherText(Nairud.decode(pipes.input, CIPHER_TEXT_DECODE_OPTIONS).as_blob.materialize()) to
        SharedSecret(Nairud.decode(pipes.input, SHARED_SECRET_DECODE_OPTIONS).as_blob.materialize())
    }
  }

  /** Attempts to recover the [SharedSecret] associated with [cipher_text] using the [private_key]. */
  @JvmStatic
  fun decapsulate(private_key: PrivateKey, cipher_text: CipherText): SharedSecret {
    val server = start_decapsulation_server()
    // A non-null error means the native side could not start the server
    val pipes = when (val failure = Error.match(server)) {
      null -> Pipes(server)
      else -> error("Failed to start a new decapsulation server: $failure")
    }
    return pipes.use {_ ->
      pipes.output.run {
        Nairud.from(private_key.data).encode(this)
        // The private key goes before the cipher text.
        Nairud.from(cipher_text.data).encode(this)
        flush()
      }
      SharedSecret(Nairud.decode(pipes.input, SHARED_SECRET_DECODE_OPTIONS).as_blob.materialize())
    }
  }

  //* - - - - Internals - - - - *//
  @JvmStatic @JvmName("start_encapsulation_server")
  private external fun start_encapsulation_server(): Long
  @JvmStatic @JvmName("start_decapsulation_server")
  private external fun start_decapsulation_server(): Long

  @JvmStatic
  private val CIPHER_TEXT_DECODE_OPTIONS = DecodeOptions(CIPHER_TEXT_SIZE)
  @JvmStatic
  private val SHARED_SECRET_DECODE_OPTIONS = DecodeOptions(SHARED_SECRET_SIZE)
}

/*
 * Represents a public key made of an ML-KEM-1024 key and an X448 key, stored as a two-entry Nairud
 * map with one-byte keys. decode_trusted_public_keys checks a per-path map first, and otherwise
 * reads a resource holding an identifier blob followed by a map from four-byte ids to such key
 * maps.
 */
package d.kargadan

import d.argon2.MlKem1024
import d.argon2.X448
import d.nairud.Bytes
import d.nairud.DecodeOptions
import d.nairud.Nairud

import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap

public class PublicKey private constructor(val ml_kem_public_key: MlKem1024.PublicKey, val x448_public_key: X448.Raw) {

	enum class Key(keyValue: Int) {
		ML_KEM_PUBLIC_KEY(0xab),
		X448_PUBLIC_KEY(0x20),
		;

		val key: Bytes = Bytes.one_byte_key(keyValue.toByte())
	}

	fun to_nairud(): Nairud = Nairud.from(
			mapOf(
					Key.ML_KEM_PUBLIC_KEY.key to Nairud.from(ml_kem_public_key.data),
					Key.X448_PUBLIC_KEY.key to Nairud.from(x448_public_key.data)
			)
	)

	companion object {
		/* Magic bytes at the start of a trusted public keys resource */
		@JvmStatic
		internal val FILE_ID: ByteArray = byteArrayOf(
				-75, -45, -12, -56, 33, -46, -51, 112, -22, 58, 117, -121, 5, -114, 28, 102
		)

		/* lazy initialization is thread safe by default */
		@JvmStatic
		private val CACHE_OF_TRUSTED_PUBLIC_KEYS: ConcurrentHashMap<String, Map<Long, PublicKey>> by lazy {
			createTrustedKeyCache()
		}

		private fun createTrustedKeyCache() = ConcurrentHashMap<String, Map<Long, PublicKey>>()

		@JvmStatic
		fun decode_trusted_public_keys(res: String): Map<Long, PublicKey> {
			return CACHE_OF_TRUSTED_PUBLIC_KEYS[res] ?: load_res(res) { stream ->

				val file_id = Nairud.decode(
						stream, DecodeOptions(FILE_ID.size)
				).as_blob.materialize()

				// Any identifier other than FILE_ID rejects the whole resource with
				// IllegalArgumentException.
				if (Arrays.equals(file_id, FILE_ID)) {

					Nairud.decode(stream, NO_LIMIT_DECODE_OPTIONS).as_map.let { it_map ->

						LinkedHashMap<Long, PublicKey>().let { result ->

							it_map.forEach {
								val key = it.key.data
								val value = it.value

								// Every id must be exactly four bytes; one wrong-sized key aborts
								// the decode.
								if (key.size == UInt.SIZE_BYTES) {

									/* Keys are stored as little-endian unsigned 32-bit numbers */
									val u32 = (key[3].toUByte().toLong() shl 24) or
											(key[2].toUByte().toLong() shl 16) or
											(key[1].toUByte().toLong() shl 8) or
											key[0].toUByte().toLong()

									// For id bytes 01 00 00 80 the number is 2147483649; widening
									// each byte through toUByte keeps it unsigned, and a later
									// duplicate number would overwrite an earlier entry.
									result[u32] = try_from_nairud(value)
								} else {
									throw IllegalArgumentException("Failed requirement.")
								}
							}
							// LinkedHashMap keeps the ids in decoded order.
							result
						}
					}
				} else {
					throw IllegalArgumentException("Failed requirement.")
				}
			}
		}

		@JvmStatic
		public fun try_from_nairud(n: Nairud): PublicKey {
			// A map missing either key makes !! throw NullPointerException.
			val as_map = n.as_map
			return PublicKey(
					MlKem1024.PublicKey(as_map[Key.ML_KEM_PUBLIC_KEY.key]!!.as_blob.materialize()),
					X448.Raw(as_map[Key.X448_PUBLIC_KEY.key]!!.as_blob.materialize()))
		}
	}
}

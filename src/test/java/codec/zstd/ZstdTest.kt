package codec.zstd

import d.argon2.Argon2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.ExecutionException

class ZstdTest {
	/** Compressed data decompresses to what it was, across several pipe buffers. */
	@Test
	fun round_trip() {
		val data = (0 until 300_000).map { (it % 251 xor it / 1000).toByte() }.toByteArray()

		val compressed = Zstd.compress(Zstd.CompressionLevel(4), data)

		assertTrue(compressed.size < data.size)
		assertArrayEquals(data, Zstd.decompress(compressed))
	}

	/** A stream cut inside its frame is a decoder error. */
	@Test
	fun truncated_stream_is_an_error() {
		val compressed = Zstd.compress(Zstd.CompressionLevel(4), ByteArray(100_000) { (it % 7).toByte() })

		val error = assertThrows(ExecutionException::class.java) {
			Zstd.decompress(compressed.copyOf(compressed.size - 4))
		}
		assertTrue(error.cause!!.message!!.startsWith("Decoder returned error"))
	}

	/** The libraries answer the versions of their version files. */
	@Test
	fun versions_match_version_files() {
		assertEquals(Zstd.VERSION, "${Zstd.version_major()}.${Zstd.version_minor()}.${Zstd.version_patch()}")
		assertEquals(d.argon2.VERSION, "${Argon2.version_major()}.${Argon2.version_minor()}.${Argon2.version_patch()}")
	}
}

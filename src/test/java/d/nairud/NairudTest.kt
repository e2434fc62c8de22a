package d.nairud

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NairudTest {
	private val no_limit = DecodeOptions(max_container_size = null)

	/** The value kinds that a server request carries survive encode then decode. */
	@Test
	fun round_trip_of_a_request_like_map() {
		val blob = byteArrayOf(0, -1, 127, -128)
		val request = Nairud.from(
			mapOf(
				Bytes("type") to Nairud.from("find-brand-from-signatures"),
				Bytes("count") to Nairud.from(-70000L),
				Bytes("ok") to Nairud.from(true),
				Bytes("ratio") to Nairud.from(0.25),
				Bytes("signatures") to Nairud.from(listOf(Nairud.from(blob), Nairud.None)),
			)
		)

		val decoded = Nairud.decode(request.encode_as_bytes(), no_limit)

		assertEquals(request, decoded)
		val map = decoded.as_map
		assertEquals("find-brand-from-signatures", map[Bytes("type")]!!.as_str)
		assertEquals(-70000L, map[Bytes("count")]!!.as_long)
		assertTrue(map[Bytes("ok")]!!.as_bool)
		assertEquals(0.25, map[Bytes("ratio")]!!.as_f64, 0.0)
		val signatures = map[Bytes("signatures")]!!.as_array
		assertArrayEquals(blob, signatures[0].as_blob.materialize())
		assertEquals(Nairud.None, signatures[1])
	}

	/** A container past the decode options' size limit is refused; without the limit it decodes. */
	@Test
	fun size_limit_of_decode_options() {
		val encoded = Nairud.from("x".repeat(100)).encode_as_bytes()

		val error = assertThrows(IllegalStateException::class.java) {
			Nairud.decode(encoded, DecodeOptions(max_container_size = 99))
		}
		assertTrue(error.message!!.contains("too large"))
		assertEquals("x".repeat(100), Nairud.decode(encoded, DecodeOptions(max_container_size = 100)).as_str)
	}

	@Test
	fun unknown_kind_is_refused() {
		assertThrows(NairudException.ValueOutOfRange::class.java) {
			Nairud.decode(byteArrayOf(120), no_limit)
		}
	}
}

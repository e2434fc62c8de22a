package d.cyrenor;

import static org.junit.Assert.assertEquals;

import com.google.common.hash.Hashing;

import org.junit.Test;

/** The digest that names the certificates of the verifying tab's export (FragmentOfVerifying). */
public class SipHashTest {

	@Test
	public void bytes_from_0x80_up_hash_as_siphash_2_4_does() {
		// TEST's key is 00 01 .. 0f; Guava's SipHash-2-4 with that key gives the expected digest,
		// for such bytes in a whole 8-byte block and in the tail
		for (byte[] data : new byte[][] {{(byte) 0x80, 1, 2, 3, 4, 5, 6, (byte) 0xFF}, {(byte) 0xC3, (byte) 0xA9, 0x41}})
			assertEquals(Hashing.sipHash24(0x0706050403020100L, 0x0f0e0d0c0b0a0908L).hashBytes(data).asLong(), SipHash.TEST.hash(data));
	}
}

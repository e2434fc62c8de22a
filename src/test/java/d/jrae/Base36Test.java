package d.jrae;

import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;

import org.junit.Test;

/** The text form of the stored passwords and settings (SignedFilesProvider, SimpleSettingsProvider). */
public class Base36Test {

	@Test
	public void bytes_come_back_whole_and_earlier_texts_read_as_before() {
		// a ciphertext may begin with 0x00 or 0xFF: 1 in 256 stored passwords came back a byte short
		for (byte[] data : new byte[][] {{0x00, 0x12, 0x34}, {(byte) 0xFF, (byte) 0x80, 0x01}, {0x00}, {0x7F, 0x01}})
			assertArrayEquals(data, Base36.toBytes(Base36.toBase36(data)));
		// texts written before, positive and negative, decode as they did
		assertArrayEquals(new BigInteger("zz1", 36).toByteArray(), Base36.toBytes("zz1"));
		assertArrayEquals(new BigInteger("-3k", 36).toByteArray(), Base36.toBytes("-3k"));
	}
}

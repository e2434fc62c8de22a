package rw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;

/** Rw: the password-keyed stream cipher of Key Sender and the apps provider, and take's byte limit. */
public class RwTest {
	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[7];
		for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
		return out.toByteArray();
	}

	@Test
	public void encrypted_stream_round_trips_with_the_password_only() throws Throwable {
		byte[] password = "123456".getBytes();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(Rw.make_encrypting_output_stream(wire, password, password))) {
			out.writeUTF("get-key");
			out.writeLong(42L);
		}
		byte[] sent = wire.toByteArray();
		assertFalse(new String(sent, "ISO-8859-1").contains("get-key"));

		DataInputStream in = new DataInputStream(Rw.make_decrypting_input_stream(
				Rw.take(new ByteArrayInputStream(sent), 1024), password, password));
		assertEquals("get-key", in.readUTF());
		assertEquals(42L, in.readLong());

		byte[] wrong = readAll(Rw.make_decrypting_input_stream(new ByteArrayInputStream(sent), "654321".getBytes(), password));
		assertFalse(Arrays.equals(readAll(Rw.make_decrypting_input_stream(new ByteArrayInputStream(sent), password, password)), wrong));
	}

	@Test
	public void take_ends_the_stream_at_its_limit() throws Exception {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		InputStream in = Rw.take(new ByteArrayInputStream(data), 30);
		assertArrayEquals(Arrays.copyOf(data, 30), readAll(in));
		assertEquals(-1, in.read());
	}
}

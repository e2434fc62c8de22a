package rw;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;

public final
class Rw
{
	/*************************************************************************
	 * Types
	 */
	public
	enum CipherMode
	{
		ENCRYPT(Cipher.ENCRYPT_MODE),
		DECRYPT(Cipher.DECRYPT_MODE);

		public final int mode;

		CipherMode(int p_mode)
		{
			this.mode = p_mode;
		}
	}

	/*************************************************************************
	 * Constructor
	 */
	private
	Rw()
	{}

	/*************************************************************************
	 * Streams
	 */
	public static
	OutputStream make_encrypting_output_stream(
		OutputStream p_outs,
		byte[] p_pass,
		byte[] p_salt
	)
	throws
		Throwable
	{
		return cc20.make_writer(p_outs, p_pass, p_salt);
	}

	public static
	InputStream make_decrypting_input_stream(
		InputStream p_ins,
		byte[] p_pass,
		byte[] p_salt
	)
	throws
		Throwable
	{
		return cc20.make_reader(p_ins, p_pass, p_salt);
	}

	/**
	 * Reads at most p_limit bytes of p_ins, then answers end of stream.
	 */
	public static
	InputStream take(
		InputStream p_ins,
		int p_limit
	)
	{
		return new LimitedInputStream(p_ins, p_limit);
	}
}

/*
 * Encrypts and decrypts data with AES in CFB128 mode without padding, either whole arrays in one
 * doFinal call or through wrapping cipher streams. Every entry point goes through make_cipher,
 * which derives the key from the password and the IV from the salt with shake128, so both sides
 * must use the same password and salt.
 */
package rw;

import apa.keccak.Keccak;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final
class cc20
{
	/*************************************************************************
	 * Constructor
	 */
	private
	cc20()
	{}

	/*************************************************************************
	 * Finalize utilities
	 */
	public static
	byte[] decrypt(
		byte[] p_pass,
		byte[] p_salt,
		byte[] p_data
	)
	throws
		Throwable
	{
		Cipher cipher = make_cipher(Rw.CipherMode.DECRYPT, p_pass, p_salt);
		return cipher.doFinal(p_data);
	}

	public static
	byte[] encrypt(
		byte[] p_pass,
		byte[] p_salt,
		byte[] p_data
	)
	throws
		Throwable
	{
		Cipher cipher = make_cipher(Rw.CipherMode.ENCRYPT, p_pass, p_salt);
		return cipher.doFinal(p_data);
	}

	private static
	Cipher make_cipher(
		Rw.CipherMode p_mode,
		byte[] p_pass,
		byte[] p_salt
	)
	throws
		Throwable
	{
		// CFB works as a stream mode, so output length equals input length; init succeeds only if
		// shake128 yields a valid AES key length and a 16-byte IV.
		Cipher cipher = Cipher.getInstance("AES/CFB128/NoPadding");
		SecretKeySpec skey = new SecretKeySpec(Keccak.shake128(p_pass), "AES");
		IvParameterSpec iv = new IvParameterSpec(Keccak.shake128(p_salt));
		cipher.init(p_mode.mode, skey, iv);
		return cipher;
	}

	/*************************************************************************
	 * Streams utilities
	 */
	public static
	InputStream make_reader(
		InputStream p_ins,
		byte[] p_pass,
		byte[] p_salt
	)
	throws
		Throwable
	{
		Cipher cipher = make_cipher(Rw.CipherMode.DECRYPT, p_pass, p_salt);
		// Data is decrypted as the returned stream is read, and closing it also closes p_ins.
		return new CipherInputStream(p_ins, cipher);
	}

	public static
	OutputStream make_writer(
		OutputStream p_outs,
		byte[] p_pass,
		byte[] p_salt
	)
	throws
		Throwable
	{
		Cipher cipher = make_cipher(Rw.CipherMode.ENCRYPT, p_pass, p_salt);
		// Closing the returned stream finishes encryption and closes p_outs.
		return new CipherOutputStream(p_outs, cipher);
	}
}

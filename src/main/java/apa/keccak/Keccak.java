package apa.keccak;

import org.bouncycastle.crypto.digests.SHAKEDigest;

/**
 * SHAKE128 with a 128-bit (16-byte) output, served by Bouncy Castle's SHAKEDigest.
 */
public final
class Keccak
{
	private
	Keccak()
	{}

	public static
	byte[] shake128(byte[] p_data)
	{
		final SHAKEDigest digest = new SHAKEDigest(128);
		digest.update(p_data, 0, p_data.length);
		final byte[] r = new byte[16];
		digest.doFinal(r, 0, r.length);
		return r;
	}
}

package d.cyrenor;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import unnamed.StringHelpers;
import unnamed.ThrowHelper;

public final
class SipHash {
	/*************************************************************************
	 * Fields
	 */
	private static final String VERSION;

	public static final String TAG;
	public static boolean DEBUG;

	private final Round round;
	private final long first_key;
	private final long second_key;
	private static final byte[] TEST_KEY;
	public static final SipHash TEST;

	/*************************************************************************
	 * Classes
	 */
	public
	interface SipRound {
		void run(int rounds);
	}

	/*************************************************************************
	 * Constructor
	 */
	static {
		try (
			final InputStream f = new BufferedInputStream(SipHash.class.getResourceAsStream(
				"/d/sip-hash/version"))
		) {
			byte[] buffer = new byte[256];
			int size = f.read(buffer);
			VERSION = new String(buffer, 0, size, StandardCharsets.UTF_8).trim();
		}
		catch (Throwable t) {
			throw ThrowHelper.throwWrapped(t);
		}
		TAG = StringHelpers.concat("sh::", VERSION);
		DEBUG = false;
		TEST_KEY = new byte[] {
			'\u0000', '\u0001', '\u0002', '\u0003', '\u0004', '\u0005', '\u0006', '\u0007',
			'\b', '\t', '\n', '\u000b', '\f', '\r', '\u000e', '\u000f'
		};
		TEST = new SipHash(Round.R24, readLongLittleEndian(TEST_KEY, 0), readLongLittleEndian(TEST_KEY, 8));
	}

	/**
	 * @param first_key
	 * 		The first 8 bytes of the key (converted to {@code long}, little-endian)
	 * @param second_key
	 * 		The last 8 bytes of the key (converted to {@code long}, little-endian)
	 */
	public
	SipHash(final Round c, final long first_key, final long second_key) {
		this.round = c;
		this.first_key = first_key;
		this.second_key = second_key;
	}

	/*************************************************************************
	 * Implementation
	 */
	/**
	 * Run {@code n} (compression or finalization) SipRounds.
	 */
	private static
	void sipRounds(
		final long[] v0,
		final long[] v1,
		final long[] v2,
		final long[] v3,
		final int n
	) {
		for (int i = 0; i < n; i += 1) {
			v0[0] += v1[0];
			v1[0] = rotl(v1[0], 13);
			v1[0] ^= v0[0];
			v0[0] = rotl(v0[0], 32);

			v2[0] += v3[0];
			v3[0] = rotl(v3[0], 16);
			v3[0] ^= v2[0];

			v0[0] += v3[0];
			v3[0] = rotl(v3[0], 21);
			v3[0] ^= v0[0];

			v2[0] += v1[0];
			v1[0] = rotl(v1[0], 17);
			v1[0] ^= v2[0];
			v2[0] = rotl(v2[0], 32);
		}
	}

	/**
	 * Rotate a 64-bits value.
	 */
	private static
	long rotl(final long x, final int b) {
		return (x >>> (64 - b)) | (x << b);
	}

	/**
	 * Convert the 8-bytes chunk of {@code buf}, starting at {@code offset},
	 * to their {@code long} little-endian equivalent value.
	 */
	private static
	long readLongLittleEndian(final byte[] buf, final int offset) {
		return (((long)buf[offset] & 0xFFL)) |
			   (((long)buf[offset + 1] & 0xFFL) <<  8) |
			   (((long)buf[offset + 2] & 0xFFL) << 16) |
			   (((long)buf[offset + 3] & 0xFFL) << 24) |
			   (((long)buf[offset + 4] & 0xFFL) << 32) |
			   (((long)buf[offset + 5] & 0xFFL) << 40) |
			   (((long)buf[offset + 6] & 0xFFL) << 48) |
			   (((long)buf[offset + 7] & 0xFFL) << 56);
	}

	/**
	 * Compute this {@code SipHash}'s digest (or hash) from {@code input}.
	 */
	public
	long hash(final byte[] inputArg) {
		final byte[] input = inputArg == null ? new byte[0] : inputArg;

		final long[] v0 = new long [] { 0x736f6d6570736575L    };
		final long[] v1 = new long [] { 0x646f72616e646f6dL    };
		final long[] v2 = new long [] { 0x6c7967656e657261L    };
		final long[] v3 = new long [] { 0x7465646279746573L    };

		final int blocks = input.length - (input.length % 8);
		final int left = input.length & 7;
		long b = ((long) input.length) << 56;

		v3[0] ^= this.second_key;
		v2[0] ^= this.first_key;
		v1[0] ^= this.second_key;
		v0[0] ^= this.first_key;

		for (int i = 0; i < blocks; i += 8) {
			final long m = readLongLittleEndian(input, i);
			v3[0] ^= m;
			sipRounds(v0, v1, v2, v3, this.round.compression);
			v0[0] ^= m;
		}

		for (int j = 1; j <= left; j += 1) {
			b |= (((long)input[input.length - j] & 0xFFL) << (8 * (left - j)));
		}

		v3[0] ^= b;
		sipRounds(v0, v1, v2, v3, this.round.compression);
		v0[0] ^= b;

		v2[0] ^= 0xFF;
		sipRounds(v0, v1, v2, v3, this.round.finalization);

		long digest = (v0[0] ^ v1[0]) ^ (v2[0] ^ v3[0]);

		return digest;
	}

	public
	long hash_str(final String input) {
		try {
			return this.hash(input.getBytes(StandardCharsets.UTF_8));
		}
		catch (Throwable t) {
			ThrowHelper.throwWrapped(t);
			return 0L;
		}
	}
}

package app.kit;

import org.bouncycastle.crypto.digests.SHA3Digest;

public final class Hash {
    private static final int SHA3_512_SIZE_IN_BITS = 512;

    private static final int SHA3_512_SIZE = SHA3_512_SIZE_IN_BITS / Byte.SIZE;

    private Hash() {
    }

    /**
     * Returns the SHA3-512 digest of the input ({@link #SHA3_512_SIZE} bytes). */
    public static byte[] sha3_512(byte[] input) {
        final SHA3Digest dgst = new SHA3Digest(SHA3_512_SIZE_IN_BITS);
        dgst.update(input, 0, input.length);
        final byte[] hashed = new byte[SHA3_512_SIZE];
        dgst.doFinal(hashed, 0);
        return hashed;
    }
}

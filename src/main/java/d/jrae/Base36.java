package d.jrae;

import java.math.BigInteger;

public final class Base36 {
    private Base36() {}

    public static String toBase36(final byte[] data) {
        if (data.length == 0) {
            return new String();
        }

        final BigInteger big = new BigInteger(data);

        return big.toString(JrAE.BASE36);
    }

    public static byte[] toBytes(final String base36) {
        if (base36.trim().length() == 0) {
            return new byte[0];
        }

        final BigInteger big = new BigInteger(base36, JrAE.BASE36);

        return big.toByteArray();
    }
}

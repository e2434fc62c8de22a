package d.jrae;

import java.math.BigInteger;
import java.util.Arrays;

public final class Base36 {
    private Base36() {}

    public static String toBase36(final byte[] data) {
        if (data.length == 0) {
            return new String();
        }

        final BigInteger big = new BigInteger(data);

        // A leading 0x00 or 0xFF byte that the number does not need is lost in its digits. Such
        // data is written as "0" and the digits of 0x01 followed by the data: no number's digits
        // begin with "0", so every other text stays as it was.
        if (big.toByteArray().length != data.length) {
            final byte[] marked = new byte[data.length + 1];
            marked[0] = 1;
            System.arraycopy(data, 0, marked, 1, data.length);
            return "0" + new BigInteger(marked).toString(JrAE.BASE36);
        }

        return big.toString(JrAE.BASE36);
    }

    public static byte[] toBytes(final String base36) {
        if (base36.trim().length() == 0) {
            return new byte[0];
        }

        if (base36.length() > 1 && base36.charAt(0) == '0') {
            final byte[] marked = new BigInteger(base36.substring(1), JrAE.BASE36).toByteArray();
            return Arrays.copyOfRange(marked, 1, marked.length);
        }

        final BigInteger big = new BigInteger(base36, JrAE.BASE36);

        return big.toByteArray();
    }
}

/*
 * Static helpers that build a message string or add string lengths to a given number.
 */
package unnamed;

public abstract class TextHelpers
{
    /**
     * Appends msg, the decimal form of ex and backMasked to sb in that order; sb keeps the text,
     * and its full content is returned.
     */
    public static String appendAll(StringBuilder sb, String msg, int ex, String backMasked) {
        sb.append( msg );
        sb.append( ex );
        sb.append( backMasked );
        return sb.toString();
    }

    /**
     * Adds the digit count of length to codeUnit: length 123 with codeUnit 4 gives 3 + 4 = 7. A
     * negative length also counts its minus sign.
     */
    public static int addDigitCount(int length, int codeUnit) {
        return String.valueOf( length ).length() + codeUnit;
    }

    /**
     * A null text counts as the 4 characters of "null".
     */
    public static int addStringLength(int extra, String text) {
        return String.valueOf(text).length() + extra;
    }
}

/*
 * Static helpers that each throw one exception, building its message first where needed. None
 * returns normally, but the void return type means callers still need their own return or throw
 * after the call for the compiler. Messages are built by concatenation in the order the code
 * appends, which often differs from the parameter order.
 */
package unnamed;

import android.os.RemoteException;

import com.google.common.base.VerifyException;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.NoSuchElementException;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.tsp.TSPException;

public final class ThrowHelpers
{
    public static void throwDataLength(String msg) {
        throw new DataLengthException(msg);
    }

    public static void throwVerifyFailure(String msg) {
        throw new VerifyException(msg);
    }

    public static void throwNullPointer(String msg) {
        throw new NullPointerException(msg);
    }

    public static void throwInvalidAlgorithmParameter(String message) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(message);
    }

    public static void throwUnsupported(String message) {
        throw new UnsupportedOperationException(message);
    }

    /**
     * The message comes first and the trace after it: message "bad: " with trace 5 gives "bad: 5".
     */
    public static void throwRuntimeWithPrefix(Object trace, String message) {
        throw new RuntimeException(new StringBuilder(message).append(trace).toString());
    }

    /**
     * rethrow lets the checked GeneralSecurityException escape undeclared. A caller cannot catch
     * it by that type unless something else in its try block declares it, but catching Exception
     * works.
     */
    public static void throwGeneralSecurity(String s) {
        throw rethrow( new GeneralSecurityException(s) );
    }

    /**
     * The text is middle, then part1, part3 and part4.
     */
    public static void throwIllegalStateWithFourParts(
        Object part1, String middle, Object part3, Object part4) {
        throw new IllegalStateException(new StringBuilder(middle).append(part1).append(part3).append(part4).toString());
    }

    public static void throwIllegalStateWithDetails(Object format, String sql, Object args, Object index, Object suffix) {
        throw new IllegalStateException(new StringBuilder(sql).append(format).append(args).append(index).append(suffix).toString());
    }

    public static void throwIndexedArgumentError(String s, int i, Object o) {
        throw new IllegalArgumentException(new StringBuilder(s).append(i).append(o).toString());
    }

    /**
     * s "size " with i 10 and format " too big" gives "size 10 too big".
     */
    public static void throwLongArgumentError(Object format, String s, long i) {
        throw new IllegalArgumentException(new StringBuilder(s).append(i).append(format).toString());
    }

    public static void throwArgumentWithSuffix(Object index, String s, int column, Object value) {
        throw new IllegalArgumentException(new StringBuilder(s).append(index).append(value).append(column).toString());
    }

    /**
     * A null msg makes toString throw NullPointerException before the IllegalArgumentException is
     * built; the same holds for throwRuntimeFromObject.
     */
    public static void throwIllegalArgumentFromObject(Object msg) {
        throw new IllegalArgumentException(msg.toString());
    }

    public static void throwRuntimeFromObject(Object msg) {
        throw new RuntimeException(msg.toString());
    }

    /**
     * Appends to the caller's builder, which stays changed: "count 2" with key 5 becomes "count 2
     * is less than minimum 5.".
     */
    public static void throwLessThanMinimum(StringBuilder message, Object key) {
        message.append(" is less than minimum ");
        message.append(key);
        message.append('.');
        throw new IllegalArgumentException(message.toString());
    }

    /**
     * length only sets the builder's starting capacity and adds no text. With format "bad '", c
     * 65, i 3 and key "xAy" the message is "bad 'A' with value 65 at index 3 in 'xAy'".
     */
    public static void throwValueAtIndexError(int length, Object format, Object key, int c, int i) {
        throw new IllegalArgumentException(new StringBuilder(length).append(format).append((char) c).append("' with value ").append(c).append(" at index ").append(i).append(" in '").append(key).append("'").toString());
    }

    /**
     * length again only sets capacity; the text is format, then prefix, then maxLength.
     */
    public static void throwFormattedArgumentError(int length, Object format, int maxLength, Object prefix) {
        throw new IllegalArgumentException(new StringBuilder(length).append(format).append(prefix).append(maxLength).toString());
    }

    public static void throwIllegalState(String msg) {
        throw new IllegalStateException(msg);
    }

    public static void throwPrefixedArgument(Object minLength, String s) {
        throw new IllegalArgumentException(new StringBuilder(s).append(minLength).toString());
    }

    public static void throwSubfieldNullState(Object field, int i) {
        throw new IllegalStateException("Source subfield " + i + " is present but null: " + field.toString());
    }

    public static void throwNoSuchElement(String msg) {
        throw new NoSuchElementException(msg);
    }

    /**
     * t is appended to the message through its string form and also kept as the exception's cause.
     */
    public static void throwTspException(String s, Throwable t) throws TSPException {
        throw new TSPException(new StringBuilder(s).append(t).toString(), t);
    }

    public static void throwRemoteException() throws RemoteException {
        throw new RemoteException();
    }

    // Throws any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

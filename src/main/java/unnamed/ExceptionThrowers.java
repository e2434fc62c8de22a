/*
 * Static helpers, each of which builds a message and throws one exception type, so a call site can
 * raise an error in a single call; none of them returns normally. Most take a prefix and append
 * one value with StringBuilder, so the prefix "bad id: " with the value 7 gives "bad id: 7".
 * Checked exceptions are declared in throws clauses and unchecked ones are not. The class also
 * serves as an apksig RunnablesExecutor by delegating to the single-threaded executor.
 */
package unnamed;

import com.android.apksig.util.RunnablesExecutor;
import com.android.apksig.util.RunnablesProvider;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.security.cert.CertPath;
import java.security.spec.InvalidParameterSpecException;
import java.util.NoSuchElementException;

import org.bouncycastle.bcpg.UnsupportedPacketVersionException;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.exception.ExtCertPathValidatorException;
import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.pkcs.PKCSIOException;

public final class ExceptionThrowers implements RunnablesExecutor {

    /**
     * The cause is kept on the exception. A null value is appended as the text "null", but a null
     * prefix makes the StringBuilder constructor throw NullPointerException instead.
     */
    public static void throwRuntime(String prefix, Object value, Throwable cause) {
        throw new RuntimeException(new StringBuilder(prefix).append(value).toString(), cause);
    }

    /**
     * The arguments come value first, then prefix, the reverse of throwRuntime, but the message
     * still starts with the prefix.
     */
    public static void throwIllegalState(Object value, String prefix) {
        String message = (new StringBuilder(prefix)).append(value).toString();
        throw new IllegalStateException(message);
    }

    public static void throwSecurity(String message) {
        throw new SecurityException(message);
    }

    /**
     * Builds the same message as throwIllegalState in separate steps.
     */
    public static void throwIllegalStateMessage(Object value, String prefix) {
        StringBuilder builder = new StringBuilder(prefix);
        builder.append(value);
        String message = builder.toString();
        throw new IllegalStateException(message.toString());
    }

    public static void throwUnsupported() {
        throw new UnsupportedOperationException();
    }

    /**
     * For example, span count 3 with array size 2 gives "...Expected:3, array size:2".
     */
    public static void throwSpanCount(int spanCount, int arraySize) {
        StringBuilder builder = new StringBuilder();
        builder.append("Provided int[]'s size must be more than or equal to span count. Expected:");
        builder.append(spanCount);
        builder.append(", array size:");
        builder.append(arraySize);
        throw new IllegalArgumentException(builder.toString());
    }

    /**
     * The int is appended as decimal digits, so 12 with the prefix "index " gives "index 12".
     */
    public static void throwIllegalStateIndex(int value, String prefix) {
        String message = (new StringBuilder(prefix)).append(value).toString();
        throw new IllegalStateException(message);
    }

    /**
     * String.valueOf turns a null value into the message "null" instead of failing.
     */
    public static void throwIllegalArgument(Object value) {
        throw new IllegalArgumentException(String.valueOf(value));
    }

    /**
     * The three values are joined with no separator, so "a", "b" and "c" give "abc", followed by
     * the cause.
     */
    public static void throwIllegalStateCause(Object first, Object second, Object third, Throwable cause) {
        StringBuilder builder = new StringBuilder();
        builder.append(first);
        builder.append(second);
        builder.append(third);
        String message = builder.toString();
        throw new IllegalStateException(message, cause);
    }

    /**
     * Unlike its neighbours, this calls value.toString() directly, so a null value throws
     * NullPointerException rather than IOException.
     */
    public static void throwIOException(Object value, String prefix) throws IOException {
        throw new IOException((new StringBuilder(prefix)).append(value.toString()).toString());
    }

    public static void throwInvalidParameter(String message) throws InvalidParameterSpecException {
        throw new InvalidParameterSpecException(message);
    }

    /**
     * The float prints in Java's default form, so the prefix "scale ", the value 1.5f and the
     * suffix " too big" give "scale 1.5 too big".
     */
    public static void throwFloatArgument(String prefix, float value, Object suffix) {
        StringBuilder builder = new StringBuilder(prefix);
        builder.append(value);
        builder.append(suffix);
        String message = builder.toString();
        throw new IllegalArgumentException(message);
    }

    /**
     * The separator goes between the two ints, and suffixChar is cast to a char. For example,
     * "range ", 2, 5, ')' and ", " give "range 2, 5)".
     */
    public static void throwArgumentDetail(String prefix, int first, int second, int suffixChar, Object separator) {
        StringBuilder builder = new StringBuilder(prefix);
        builder.append(first);
        builder.append(separator);
        builder.append(second);
        builder.append((char) suffixChar);
        String message = builder.toString();
        throw new IllegalArgumentException(message);
    }

    public static void throwPGPException(String message, Exception cause) throws PGPException {
        throw new PGPException(message, cause);
    }

    /**
     * The prefix and both values are joined with no separator between them.
     */
    public static void throwNoSuchElement(String prefix, Object first, Object second) {
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        builder.append(first);
        builder.append(second);
        String message = builder.toString();
        throw new NoSuchElementException(message);
    }

    public static void throwCertIO(String prefix, Object value, Throwable cause) throws CertIOException {
        String message = (new StringBuilder(prefix)).append(value).toString();
        throw new CertIOException(message, cause);
    }

    public static void throwAnnotated(String message, Throwable cause) throws AnnotatedException {
        throw new AnnotatedException(message, cause);
    }

    /**
     * The certificate path and the index of the certificate being checked are passed through
     * unchanged to the exception.
     */
    public static void throwCertPathValidator(String message, Throwable cause, CertPath certPath, int index) throws ExtCertPathValidatorException {
        throw new ExtCertPathValidatorException(message, cause, certPath, index);
    }

    /**
     * Appends to the builder the caller already filled, so that builder is changed as well as
     * read.
     */
    public static void throwIndexOutOfBounds(StringBuilder builder, int index) {
        builder.append(index);
        String message = builder.toString();
        throw new IndexOutOfBoundsException(message);
    }

    public static void throwUnsupportedPacket(int version, String prefix) {
        String message = (new StringBuilder(prefix)).append(version).toString();
        throw new UnsupportedPacketVersionException(message);
    }

    public static void throwIllegalArgumentObject(Object value, String prefix) {
        String message = (new StringBuilder(prefix)).append(value).toString();
        throw new IllegalArgumentException(message);
    }

    public static void throwAnnotatedSimple(String message) throws AnnotatedException {
        throw new AnnotatedException(message);
    }

    public static void throwPKCSIO(String prefix, Object value, Throwable cause) throws PKCSIOException {
        String message = (new StringBuilder(prefix)).append(value).toString();
        throw new PKCSIOException(message, cause);
    }

    /**
     * The message ends with a period, so 4 with the prefix "bad version " gives "bad version 4.".
     */
    public static void throwInvalidObject(int value, String prefix) throws InvalidObjectException {
        StringBuilder builder = new StringBuilder(prefix);
        builder.append(value);
        builder.append('.');
        String message = builder.toString();
        throw new InvalidObjectException(message);
    }

    /**
     * Same shape as throwInvalidObject, with a trailing period, but for any object and as an
     * unchecked exception.
     */
    public static void throwIllegalArgumentDot(Object value, String prefix) {
        StringBuilder builder = new StringBuilder(prefix);
        builder.append(value);
        builder.append('.');
        String message = builder.toString();
        throw new IllegalArgumentException(message);
    }

    public static void throwPGPSimple(String message) throws PGPException {
        throw new PGPException(message);
    }

    public static void throwRuntimeOperator(String prefix, Object value, Throwable cause) {
        String message = (new StringBuilder(prefix)).append(value).toString();
        throw new RuntimeOperatorException(message, cause);
    }

    public static void throwRuntimeMessage(Object value, String prefix) {
        String message = (new StringBuilder(prefix)).append(value).toString();
        throw new RuntimeException(message);
    }

    public static void throwCMS(String message) throws CMSException {
        throw new CMSException(message);
    }

    /**
     * Ignores this instance's own state and runs the provider's work through the shared
     * single-threaded executor.
     */
    @Override
    public void execute(RunnablesProvider runnablesProvider) {
        RunnablesExecutor.SINGLE_THREADED.execute(runnablesProvider);
    }
}

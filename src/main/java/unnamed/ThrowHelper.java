/*
 * Gathers static methods that build an exception message and throw it, so calling code stays
 * short. Methods declared void always throw, yet the compiler still needs a return or throw after
 * such a call; throwWrapped declares a RuntimeException return for that purpose, while wrap and
 * new_io_ex only return an exception. The class also serves as a consent-info update failure
 * listener that forwards the error to AdConsent.
 */
package unnamed;

import androidx.fragment.app.Fragment;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

import d.ads.AdConsent;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ConcurrentModificationException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.crypto.CryptoServiceConstraintsException;

public final class ThrowHelper implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    public static void throwEof(String str) throws EOFException {
        throw new EOFException(str);
    }

    public static void throwIllegalArgument(String str) {
        throw new IllegalArgumentException(str);
    }

    public static void throwInvalidKey(String str) throws InvalidKeyException {
        throw new InvalidKeyException(str);
    }

    public static void throwConcurrentModification() {
        throw new ConcurrentModificationException();
    }

    public static void throwSecurityStrengthTooLow(int i, int i2) {
        // Example: (128, 112) gives "service does not provide 128 bits of security only 112", with
        // no punctuation between the two parts.
        throw new CryptoServiceConstraintsException("service does not provide " + i + " bits of security only " + i2);
    }

    public static void throwIoWithNumber(int i, String str) throws IOException {
        // The number follows the text: (7, "bad tag ") gives "bad tag 7".
        throw new IOException(new StringBuilder(str).append(i).toString());
    }

    public static void throwIllegalArgumentWithChar(int i, String str, Object obj, Object obj2, Object obj3) {
        // The int is appended last as a char, not as digits: 41 appends ')'.
        throw new IllegalArgumentException(new StringBuilder(str).append(obj).append(obj2).append(obj3).append((char) i).toString());
    }

    public static void throwAlreadyAttached(Fragment fragment, String str) {
        // Example: prefix "Fragment " and a fragment printing F give "Fragment F is already
        // attached to a FragmentManager."
        throw new IllegalStateException(new StringBuilder(str).append(fragment.toString()).append(" is already attached to a FragmentManager.").toString());
    }

    public static void throwInvalidKeySpec(Object obj) throws InvalidKeySpecException {
        throw new InvalidKeySpecException(obj.toString());
    }

    public static void throwIllegalArgumentPair(Object obj, Object obj2) {
        // The leading empty string forces string concatenation, so two nulls give "nullnull"
        // instead of failing.
        throw new IllegalArgumentException("" + obj + obj2);
    }

    public static void throwAsn1(Object obj, String str) throws IOException {
        throw new IOException(new StringBuilder(str).append(obj).toString());
    }

    public static void throwIllegalArgumentJoined(Object obj, String str, Object obj2, Object obj3) {
        // Text is written in the order str, obj, obj2, obj3, so the first parameter follows the
        // prefix rather than leading the message.
        throw new IllegalArgumentException(new StringBuilder(str).append(obj).append(obj2).append(obj3).toString());
    }

    public static void throwRuntime(String str) {
        throw new RuntimeException(str);
    }

    public static void throwCms(String str, Exception exc) throws CMSException {
        throw new CMSException(str, exc);
    }

    public static void throwIllegalArgumentTwoValues(String str, Object obj, Object obj2) {
        throw new IllegalArgumentException(new StringBuilder(str).append(obj).append(obj2).toString());
    }

    public static void throwIllegalStateWithCause(String str, Throwable th) {
        throw new IllegalStateException(str, th);
    }

    public static void throwIllegalArgumentFormatted(String str, Object[] args) {
        // A format string that does not fit args makes String.format throw its own
        // IllegalFormatException, a subclass of IllegalArgumentException, with a different
        // message.
        throw new IllegalArgumentException(String.format(str, args));
    }

    public static void throwRuntimeWrapped(Throwable th) {
        throw new RuntimeException(th);
    }

    public static void throwUnhandledParameters(AlgorithmParameters algorithmParameters) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("can't handle parameter " + algorithmParameters.toString());
    }

    public static void throwTruncated(int i, int i2) throws EOFException {
        // Example: (10, 4) gives "DEF length 10 object truncated by 4".
        throw new EOFException("DEF length " + i + " object truncated by " + i2);
    }

    public static void throwIllegalArgumentWithNumber(int i, String str) {
        throw new IllegalArgumentException(new StringBuilder(str).append(i).toString());
    }

    public static void throwSignature(Object obj) throws SignatureException {
        throw new SignatureException(obj.toString());
    }

    public static void throwIllegalStatePair(Object obj, Object obj2) {
        throw new IllegalStateException("" + obj + obj2);
    }

    public static void throwFileNotFound(Object obj, String str) throws FileNotFoundException {
        throw new FileNotFoundException(new StringBuilder(str).append(obj).toString());
    }

    public static void throwIllegalArgumentJoinedValues(Object obj, String str, Object obj2, Object obj3) {
        throw new IllegalArgumentException(new StringBuilder(str).append(obj).append(obj2).append(obj3).toString());
    }

    public static void throwIndexOutOfBounds(String str) {
        throw new IndexOutOfBoundsException(str);
    }

    public static void throwIllegalArgumentSentence(int i, String str) {
        // Adds a closing period: (3, "count must exceed ") gives "count must exceed 3.".
        String message = new StringBuilder(str).append(i).append('.').toString();
        throw new IllegalArgumentException(message.toString());
    }

    public static void throwAssertion(Object obj) {
        // AssertionError(Object) also uses a Throwable argument as the cause, besides turning it
        // into the message.
        throw new AssertionError(obj);
    }

    public static void throwIllegalArgumentWithValue(Object obj, String str) {
        throw new IllegalArgumentException(new StringBuilder(str).append(obj).toString());
    }

    /**
     * Throws the throwable as it is when it is unchecked, else wrapped in a RuntimeException. Declared to
     * return one so that callers can write {@code throw ThrowHelper.throwWrapped(t)}.
     */
    public static RuntimeException throwWrapped(Throwable th) {
        // An Error escapes from wrap directly, so Errors are never wrapped.
        throw wrap(th);
    }

    public static void unexpected(String str) {
        // Same exception type as throwIllegalStateWithCause, but with no cause attached.
        throw new IllegalStateException(str);
    }

    public static IOException new_io_ex(String message) {
        // Returns without throwing; the caller has to throw the result itself.
        return new IOException(message);
    }

    public static void throwIOExceptionMessage(String message) throws IOException {
        throw new IOException(message);
    }

    /**
     * Example: Foo.class and "Failed inserting new row into " give "Failed inserting new row into Foo".
     */
    public static void throwIOExceptionWithDetail(Class<?> c, String message) throws IOException {
        throw new IOException(message + c.getSimpleName());
    }

    public static void throwIllegalArgument() {
        throw new IllegalArgumentException();
    }

    public static void throwRuntimeEmpty() {
        throw new RuntimeException();
    }

    public static RuntimeException wrap(Throwable th) {
        if (th instanceof Error) throw (Error) th;
        // Error is thrown because the RuntimeException return type cannot hold it; otherwise an
        // IOException comes back wrapped with itself as cause, and an IllegalStateException comes
        // back unchanged.
        return th instanceof RuntimeException ? (RuntimeException) th : new RuntimeException(th);
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError formError) {
        // Forwards the form error unchanged; no other failure handling happens here.
        AdConsent.hooksOnConsentInfoUpdateFailure(formError);
    }
}

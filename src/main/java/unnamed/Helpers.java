/*
 * Collects static helpers: one that closes a resource, small int and long arithmetic, string and
 * StringBuilder assembly for messages, BillingResult construction, provider algorithm registration
 * and map-of-list insertion. No method keeps state; the builder-based ones mutate the
 * StringBuilder they are given, so a caller reusing that builder sees the appended text.
 */
package unnamed;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import com.android.billingclient.api.BillingResult;

import java.io.IOException;
import java.security.Key;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import kotlin.ranges.IntRange;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;

public abstract class Helpers {
    public static void closeResource(AutoCloseable autoCloseable) throws Exception {
        // Any non-null argument passes this first test, since the parameter is already typed
        // AutoCloseable, so it is closed here and any close exception propagates to the caller.
        if (autoCloseable instanceof AutoCloseable) {
            autoCloseable.close();
        } else if (autoCloseable instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) autoCloseable;
            if (executorService == ForkJoinPool.commonPool()) {
                return;
            }
            boolean terminated = executorService.isTerminated();
            if (terminated) {
                return;
            }
            // Wait until the executor finishes; on interruption force a shutdown once and restore the flag afterwards.
            executorService.shutdown();
            boolean interrupted = false;
            while (!terminated) {
                try {
                    terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException unused) {
                    if (!interrupted) {
                        executorService.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        } else if (autoCloseable instanceof TypedArray) {
            ((TypedArray) autoCloseable).recycle();
        } else if (autoCloseable instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) autoCloseable).release();
        } else if (autoCloseable instanceof MediaDrm) {
            ((MediaDrm) autoCloseable).release();
        } else {
            // Null reaches this line, as it fails every instanceof test, and ends in an
            // IllegalArgumentException rather than a NullPointerException.
            ThrowHelper.throwIllegalArgument();
        }
    }

    // Stores value rotated right by distance bits at the given index.
    public static void setRotatedRight(long[] array, int distance, int index, long value) {
        // Example: value 1 with distance 1 stores Long.MIN_VALUE, the low bit wrapping to the top;
        // only the low six bits of distance count, so 65 acts as 1.
        array[index] = Long.rotateRight(value, distance);
    }

    public static int sumOfFour(int i, int i2, int i3, int i4) {
        // Plain int addition, so sums past Integer.MAX_VALUE wrap to negative without an error.
        return i4 + i + i2 + i3;
    }

    public static String concatThree(String s, String s2, String s3) {
        return new StringBuilder(s).append(s2).append(s3).toString();
    }

    public static int differenceDividedPlus(int i, int i2, int i3, int i4) {
        // Division truncates toward zero before the addition: (7, 2, 2, 1) gives 5 / 2 = 2, plus 1
        // is 3; (-7, 0, 2, 0) gives -3. A zero i3 throws ArithmeticException.
        return ((i - i2) / i3) + i4;
    }

    public static int addUInt(int i, int i2) {
        return i + i2;
    }

    public static int endInclusivePlus(IntRange intRange, int i) {
        // Unboxes the range's last included value; for 1..10 and 5 the result is 15.
        return intRange.getEndInclusive().intValue() + i;
    }

    public static long addULongElement(long[] array, int i, long value) {
        // Reads array[i] and returns the sum without writing it back, so the array is unchanged.
        return array[i] + value;
    }

    public static BillingResult buildBillingResult(int i, String str) {
        BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setResponseCode(i);
        builder.setDebugMessage(str);
        return builder.build();
    }

    public static String concatInt(int i, String str) {
        // The string comes first despite the parameter order: (5, "n=") gives "n=5".
        return new StringBuilder(str).append(i).toString();
    }

    public static String appendIoMessage(IOException iOException, StringBuilder sb) {
        sb.append(iOException.getMessage());
        return sb.toString();
    }

    public static String appendException(Exception exc, StringBuilder sb) {
        sb.append(exc.toString());
        return sb.toString();
    }

    public static String concatClassName(Object obj, String str) {
        // getName gives the binary name, so a nested class shows as Outer$Inner.
        return str.concat(obj.getClass().getName());
    }

    public static String concatException(String str, Exception exc) {
        // append(Object) uses the exception's toString, which carries its class name and message.
        return new StringBuilder(str).append(exc).toString();
    }

    public static String joinThree(String str, String str2, String str3) {
        return str + str2 + str3;
    }

    public static String wrapKeySpec(String str, KeySpec keySpec, String str2) {
        return new StringBuilder(str).append(keySpec).append(str2).toString();
    }

    public static String concatParametersClassName(String str, CipherParameters cipherParameters) {
        return str.concat(cipherParameters.getClass().getName());
    }

    public static String appendTwo(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    public static String appendFour(StringBuilder sb, String str, String str2, String str3, String str4) {
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
        sb.append(str4);
        return sb.toString();
    }

    public static String appendKeyClass(Key key, StringBuilder sb, String str) {
        // Appending a Class uses Class.toString, so the text starts with class or interface before
        // the name.
        sb.append(key.getClass());
        sb.append(str);
        return sb.toString();
    }

    public static String appendKeySpecClass(KeySpec keySpec, StringBuilder sb, String str) {
        sb.append(keySpec.getClass());
        sb.append(str);
        return sb.toString();
    }

    public static String appendCipherMessage(InvalidCipherTextException invalidCipherTextException, StringBuilder sb) {
        sb.append(invalidCipherTextException.getMessage());
        return sb.toString();
    }

    public static StringBuilder newBuilderWithLong(long value, String str, String str2) {
        return new StringBuilder(str).append(value).append(str2);
    }

    public static StringBuilder builderOf(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder builderOfThree(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3);
    }

    public static StringBuilder addAlgorithmAndReset(StringBuilder sb, String str, ConfigurableProvider configurableProvider, String str2, ASN1ObjectIdentifier identifier) {
        sb.append(str);
        // The provider receives the builder's text after str is appended; the caller must continue
        // with the returned empty builder, as the passed one still holds the old text.
        configurableProvider.addAlgorithm(str2, identifier, sb.toString());
        return new StringBuilder();
    }

    public static StringBuilder addAlgorithmIdentifierAndReset(StringBuilder sb, ASN1ObjectIdentifier identifier, ConfigurableProvider configurableProvider, String str, String str2) {
        sb.append(identifier);
        // The identifier's toString is appended, and the whole builder text becomes the key
        // registered with value str; the returned builder starts with str2.
        configurableProvider.addAlgorithm(sb.toString(), str);
        return new StringBuilder().append(str2);
    }

    public static StringBuilder addAlgorithmSecondReset(ConfigurableProvider configurableProvider, String str, String str2, String str3, ASN1ObjectIdentifier identifier) {
        // Registers straight from the arguments with no incoming builder; only str3 seeds the
        // returned builder.
        configurableProvider.addAlgorithm(str, identifier, str2);
        return new StringBuilder().append(str3);
    }

    public static ArrayList putNewLinkedList(LinkedHashMap linkedHashMap, Object obj) {
        ArrayList arrayList = new ArrayList();
        // put replaces any list already stored under obj, so a second call for the same key drops
        // the earlier list and its entries from the map.
        linkedHashMap.put(obj, arrayList);
        return arrayList;
    }

    public static ArrayList putNewList(Map map, Object obj) {
        ArrayList arrayList = new ArrayList();
        map.put(obj, arrayList);
        return arrayList;
    }
}

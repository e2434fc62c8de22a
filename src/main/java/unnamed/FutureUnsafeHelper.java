/*
 * Compare-and-set on an object field of an AbstractFuture through Unsafe. If the swap fails but
 * the field still holds the expected value, it retries. It returns false only once it sees a
 * different value there.
 */
package unnamed;

import com.google.common.util.concurrent.AbstractFuture;

import sun.misc.Unsafe;

public abstract class FutureUnsafeHelper {
    public static boolean compareAndSetField(Unsafe unsafe, AbstractFuture future, long offset, Object expected, Object update) {
        while(!unsafe.compareAndSwapObject(future, offset, expected, update)) {
            if (unsafe.getObject(future, offset) != expected) {
                return false;
            }
        }

        return true;
    }
}

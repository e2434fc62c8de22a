/*
 * Guava Supplier for lock objects. Kind 0 returns Striped.b(). Any other kind creates a new
 * ReentrantReadWriteLock on every get, so two calls never share one.
 */
package unnamed;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.Striped;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class LockSupplier implements Supplier
{
    public final int kind;

    public LockSupplier( int kind )
    {
        this.kind = kind;
    }

    @Override
    public final Object get()
    {
        switch (kind)
        {
            case 0:
                return Striped.b();
            default:
                return new ReentrantReadWriteLock();
        }
    }
}

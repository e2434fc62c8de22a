/*
 * Guava Supplier that, on each get, passes the stripe count stored at construction to Striped.a
 * for kind 0 or to Striped.c for any other kind, and returns the result.
 */
package unnamed;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.Striped;

public final class StripedLockSupplier implements Supplier
{
    public final int kind;
    public final int stripes;

    public StripedLockSupplier( int stripes, int kind )
    {
        this.kind = kind;
        this.stripes = stripes;
    }

    @Override
    public final Object get()
    {
        switch (kind)
        {
            case 0:
                return Striped.a( stripes );
            default:
                return Striped.c( stripes );
        }
    }
}

/*
 * Guava Function with no captured state that converts its input by kind. Kind 0 passes a String to
 * MediaType.a, kind 1 copies a Collection into an ImmutableMultiset, and any other kind passes a
 * Map to TreeBasedTable.a.
 */
package unnamed;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.TreeBasedTable;
import com.google.common.net.MediaType;

import java.util.Collection;
import java.util.Map;

public final class GuavaConverter implements Function
{
    public final int kind;

    public GuavaConverter( int kind )
    {
        this.kind = kind;
    }

    @Override
    public final Object apply( Object o )
    {
        switch ( kind )
        {
            case 0:
                return MediaType.a( (String) o );
            case 1:
                // copyOf keeps duplicates as counts and throws NullPointerException if the
                // collection holds a null.
                return ImmutableMultiset.copyOf( (Collection) o );
            default:
                return TreeBasedTable.a( (Map) o );
        }
    }
}

/*
 * Guava Predicate over types. Kind 0 tests whether a ClassPath.ClassInfo is top-level, and other
 * kinds test whether a Class is an interface. Input of any other type throws ClassCastException.
 */
package unnamed;

import com.google.common.base.Predicate;
import com.google.common.reflect.ClassPath;

public final class TypePredicate implements Predicate
{
    public final int kind;

    public TypePredicate( int kind )
    {
        this.kind = kind;
    }

    @Override
    public final boolean apply( Object obj )
    {
        switch ( kind )
        {
            case 0:
                return ( (ClassPath.ClassInfo) obj ).isTopLevel();
            default:
                return ( (Class<?>) obj ).isInterface();
        }
    }
}

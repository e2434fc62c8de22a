/*
 * Function2 with no captured state that forwards its two arguments to one of nine static
 * coroutine-library helpers, chosen by kind. In seven of the nine cases arg2 is cast to
 * CoroutineContext.Element before the call.
 */
package unnamed;

import kotlin.coroutines.CombinedContext;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineContextKt;
import kotlinx.coroutines.ThreadContextElement;
import kotlinx.coroutines.debug.internal.ConcurrentWeakMap;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ThreadContextKt;

public final class CoroutineBinaryOp implements Function2
{
    public final int kind;

    public CoroutineBinaryOp( int kind )
    {
        this.kind = kind;
    }

    @Override
    public final Object invoke( Object arg1, Object arg2 )
    {
        // Kinds 1 and 2 pass both arguments uncast to ConcurrentWeakMap. The other kinds cast arg1
        // to the type their target needs (String, CoroutineContext, Boolean, Integer or
        // ThreadContextElement) and throw ClassCastException on a mismatch. Kind 8 and any value
        // outside 0 to 7 reach ThreadContextKt.a.
        switch ( kind )
        {
            case 0:
                return CombinedContext.a( (String) arg1, (CoroutineContext.Element) arg2 );
            case 1:
                return ConcurrentWeakMap.a( arg1, arg2 );
            case 2:
                return ConcurrentWeakMap.b( arg1, arg2 );
            case 3:
                return CoroutineContext.DefaultImpls.a( (CoroutineContext) arg1, (CoroutineContext.Element) arg2 );
            case 4:
                return CoroutineContextKt.c( (Boolean) arg1, (CoroutineContext.Element) arg2 );
            case 5:
                return CoroutineContextKt.b( (CoroutineContext) arg1, (CoroutineContext.Element) arg2 );
            case 6:
                return SafeCollector.a( (Integer) arg1, (CoroutineContext.Element) arg2 );
            case 7:
                return ThreadContextKt.b( arg1, (CoroutineContext.Element) arg2 );
            default:
                return ThreadContextKt.a( (ThreadContextElement<?>) arg1, (CoroutineContext.Element) arg2 );
        }
    }
}

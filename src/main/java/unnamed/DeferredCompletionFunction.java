/*
 * Function2 that binds one captured object and, when invoked, passes it first to one of two static
 * helpers, followed by the two call arguments. Kind 0 expects a CompletableDeferred with a value
 * and a Throwable. Any other kind expects a SafeCollector with an Integer and a context element.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.flow.internal.SafeCollector_commonKt;
import kotlinx.coroutines.future.FutureKt;

public final class DeferredCompletionFunction implements Function2
{
    public final int kind;
    public final Object object;

    public DeferredCompletionFunction( Object object, int kind )
    {
        this.kind = kind;
        this.object = object;
    }

    @Override
    public final Object invoke( Object obj, Object obj2 )
    {
        switch ( kind )
        {
            case 0:
                return FutureKt.c( (CompletableDeferred)object, obj, (Throwable) obj2 );
            default:
                return SafeCollector_commonKt.a( (SafeCollector) object, (Integer) obj, (CoroutineContext.Element) obj2 );
        }
    }
}

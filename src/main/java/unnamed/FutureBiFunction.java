/*
 * BiFunction that wraps a Kotlin Function2 and passes each value and Throwable pair, together with
 * the wrapped function, to a FutureKt helper.
 */
package unnamed;

import java.util.function.BiFunction;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.future.FutureKt;

public final class FutureBiFunction implements BiFunction
{
    public final int kind;
    public final Function2 function2;

    public FutureBiFunction( int kind, Function2 function2 )
    {
        this.kind = kind;
        this.function2 = function2;
    }

    @Override
    public final Object apply( Object obj, Object obj2 )
    {
        switch (kind) {
            case 0:
                // Kind 0 requires the wrapped function to be a DeferredCompletionFunction and
                // calls FutureKt.d; other kinds pass it uncast to FutureKt.e.
                return FutureKt.d( (DeferredCompletionFunction) function2, obj, (Throwable) obj2 );
            default:
                return FutureKt.e( function2, obj, (Throwable) obj2 );
        }
    }
}

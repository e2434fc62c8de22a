/*
 * Packs a cancellation callback into a Kotlin Function3 that takes a cause, a value and a
 * coroutine context. The stored target and argument are passed ahead of those three, and the type
 * picks whether the call goes to the MutexImpl routine or the BufferedChannel routine.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import kotlinx.coroutines.channels.BufferedChannel;
import kotlinx.coroutines.sync.MutexImpl;

public final class CancellationHandler implements Function3
{
    // Selects which cancellation handler is invoked.
    public final int type;
    public final Object target;
    public final Object argument;

    public CancellationHandler(final Object target, final Object argument, final int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke(final Object cause, final Object value, final Object context) {
        switch (this.type) {
            default: {
                return MutexImpl.b((MutexImpl)this.target, this.argument, (Throwable)cause, value, (CoroutineContext)context);
            }
            case 0: {
                // On this branch the target is a Function1, not a channel instance.
                return BufferedChannel.c((Function1)this.target, this.argument, (Throwable)cause, value, (CoroutineContext)context);
            }
        }
    }
}

/*
 * A stateless coroutine block that passes its scope and continuation to the statistics fetch of
 * the verifying fragment and returns its result unchanged.
 */
package app.fragments;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class VerifyingCoroutineInvoker implements Function2
{
    @Override
    public final Object invoke(Object scope, Object continuation)
    {
        return FragmentOfVerifying.StatisticsLoader.fetchStatisticsSuspend((CoroutineScope) scope, (Continuation) continuation);
    }
}

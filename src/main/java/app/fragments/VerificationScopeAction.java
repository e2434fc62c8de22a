/*
 * Wraps a verification request as a two-argument coroutine block. The coroutine machinery calls
 * invoke with a CoroutineScope and a Continuation, and the call goes on to the suspend request
 * function chosen by kind, for the stored verification and name.
 */
package app.fragments;

import app.verification.Verification;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class VerificationScopeAction implements Function2
{
    public final Verification verification;
    public final String name;
    public final int kind;

    public VerificationScopeAction(Verification verification, String name, int kind)
    {
        this.kind = kind;
        this.verification = verification;
        this.name = name;
    }

    @Override
    public final Object invoke(Object scopeObject, Object continuationObject)
    {
        final int kind = this.kind;
        final Verification verification = this.verification;
        final String name = this.name;
        final CoroutineScope scope = (CoroutineScope) scopeObject;
        final Continuation completion = (Continuation) continuationObject;
        switch(kind)
        {
            // Kind 0 requests a verification, and every other value requests a correction.
            case 0:
                return FragmentOfVerifying.AdapterOfVerifications.requestVerificationSuspend(verification, name, scope, completion);
            default:
                return FragmentOfVerifying.AdapterOfVerifications.requestCorrectionSuspend(verification, name, scope, completion);
        }
    }
}

/*
 * Dialog button listener tied to one verification. It forwards the dialog and the index of the
 * pressed button to a confirmation handler chosen by kind.
 */
package app.fragments;

import android.content.DialogInterface;

import app.verification.Verification;

public final class VerificationDialogClickListener implements DialogInterface.OnClickListener
{
    public final Verification verification;
    public final int kind;

    public VerificationDialogClickListener(Verification verification, int kind)
    {
        this.kind = kind;
        this.verification = verification;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch(kind)
        {
            // Kind 0 confirms the verification itself.
            case 0:
                FragmentOfVerifying.AdapterOfVerifications.onVerificationConfirmed(verification, dialog, which);
                return;
            // Every other kind, not only 1, confirms a correction.
            default:
                FragmentOfVerifying.AdapterOfVerifications.onCorrectionConfirmed(verification, dialog, which);
                return;
        }
    }
}

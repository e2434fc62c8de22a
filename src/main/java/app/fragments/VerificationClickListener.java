package app.fragments;

import android.content.DialogInterface;

import app.verification.Verification;

public final class VerificationClickListener
        implements DialogInterface.OnClickListener {
    public final int kind;

    public final Verification verification;

    public VerificationClickListener(Verification verification,
                                     int kind) {
        this.kind = kind;
        this.verification = verification;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                FragmentOfVerifying.AdapterOfVerifications
                        .on_verification_confirmed(
                                verification, dialog, which);
                return;

            default:
                FragmentOfVerifying.AdapterOfVerifications
                        .on_correction_confirmed(verification, dialog,
                                                 which);
        }
    }
}

package app.fragments;

import app.verification.Verification;

public final class VerificationRunnable implements Runnable {
    public final int kind;

    public final Verification verification;
    public final String text;

    public VerificationRunnable(Verification verification, String text,
                                 int kind) {
        this.kind = kind;
        this.verification = verification;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                FragmentOfVerifying.AdapterOfVerifications
                        .send_correction_request(verification, text);
                return;

            default:
                FragmentOfVerifying.AdapterOfVerifications
                        .send_verification_request(verification, text);
        }
    }
}

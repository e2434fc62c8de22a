// Stand-in for the User Messaging Platform SDK (com.google.android.ump); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Consent information as in a region that asks for consent: the status is REQUIRED until the
 * consent form is dismissed, then OBTAINED; privacy options are always REQUIRED. The state is
 * kept per process.
 */
public final class ConsentInformation {

    static final ConsentInformation INSTANCE = new ConsentInformation();

    private static volatile int consent_status = ConsentStatus.REQUIRED;

    private ConsentInformation() {
    }

    public void requestConsentInfoUpdate(
            final Activity activity,
            final ConsentRequestParameters parameters,
            final OnConsentInfoUpdateSuccessListener on_success,
            final OnConsentInfoUpdateFailureListener on_failure) {
        new Handler(Looper.getMainLooper()).post(on_success::onConsentInfoUpdateSuccess);
    }

    public int getConsentStatus() {
        return consent_status;
    }

    public boolean canRequestAds() {
        return consent_status == ConsentStatus.OBTAINED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /** Forgets the consent given: the status is REQUIRED again. */
    public void reset() {
        consent_status = ConsentStatus.REQUIRED;
    }

    static void set_obtained() {
        consent_status = ConsentStatus.OBTAINED;
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}

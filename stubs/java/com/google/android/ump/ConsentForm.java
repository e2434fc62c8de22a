// Stand-in for the User Messaging Platform SDK (com.google.android.ump); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** The error is null when the form was shown and closed. */
        void onConsentFormDismissed(FormError error);
    }
}

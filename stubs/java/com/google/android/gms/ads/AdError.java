// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;
    private final String domain;

    public AdError(final int code, final String message, final String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    @Override
    public String toString() {
        return domain + " " + code + ": " + message;
    }
}

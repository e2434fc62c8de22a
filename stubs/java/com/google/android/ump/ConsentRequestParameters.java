// Stand-in for the User Messaging Platform SDK (com.google.android.ump); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.ump;

public final class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}

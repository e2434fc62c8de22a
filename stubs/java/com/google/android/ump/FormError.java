// Stand-in for the User Messaging Platform SDK (com.google.android.ump); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.ump;

public final class FormError {

    private final int error_code;
    private final String message;

    public FormError(final int error_code, final String message) {
        this.error_code = error_code;
        this.message = message;
    }

    public int getErrorCode() {
        return error_code;
    }

    public String getMessage() {
        return message;
    }
}

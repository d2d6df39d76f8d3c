// Stand-in for the User Messaging Platform form error (com.google.android.ump), from a consent
// service not rebuilt here: an error code and its message.
package com.google.android.ump;

public final class FormError {
    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}

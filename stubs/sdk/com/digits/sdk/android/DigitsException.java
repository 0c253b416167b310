// Stand-in for the Digits sign-in library: why Digits fell back to Twitter login, with the
// server's error code (269: the phone number already belongs to a Twitter account).
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {

    final int errorCode;

    public DigitsException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

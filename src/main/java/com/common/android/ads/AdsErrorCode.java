/*
 * Wraps a failure message so that listeners get it as an object whose text is the message itself.
 */
package com.common.android.ads;

/**
 * Reason a load failed. Only its text is read: toString() goes to native code unchanged.
 */
public class AdsErrorCode {
    private final String message;

    public AdsErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}

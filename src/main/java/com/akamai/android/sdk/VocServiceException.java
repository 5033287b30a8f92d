/*
 * Unchecked exception that carries an integer error code and its own message string, both readable
 * and replaceable after construction.
 */
package com.akamai.android.sdk;

public class VocServiceException extends RuntimeException {
    public static final int EC_CONTENT_PATH_INVALID = 4;
    public static final int EC_INVALID_FIELD_SET_FOR_FEED_ITEM = 3;
    public static final int EC_INVALID_REQUEST = 2;
    public static final int EC_UNKNOWN_ERROR = 1;
    private int errorCode;
    private String errorMessage;

    public VocServiceException(int code, String msg) {
        // The no-argument super call leaves getMessage() null, so the text is read only through
        // getErrorMessage().
        super();
        errorCode = code;
        errorMessage = msg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int code) {
        errorCode = code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String msg) {
        errorMessage = msg;
    }
}

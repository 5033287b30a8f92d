/*
 * Holds the outcome of an SDK call as a success flag, error message, integer error code and result
 * string; the copy constructor and copyFrom duplicate another result.
 */
package com.akamai.android.sdk;

/**
 * Result or status set for APIs invoked from SDK application.
 */
public class VocServiceResult {
    /**
     * Until a setter or constructor changes them, a new result reports success with an empty
     * message, error code 1 and an empty result.
     */
    private boolean success = true;
    private String errorMessage = "";
    private int errorCode = 1;
    private String result = "";

    public VocServiceResult() {
        super();
    }

    public VocServiceResult(VocServiceResult r) {
        super();
        copyFrom(r);
    }

    /**
     * This form leaves errorCode at 1 and result empty; use the three-argument form to set a code.
     */
    public VocServiceResult(boolean success, String msg) {
        super();
        this.success = success;
        errorMessage = msg;
    }

    public VocServiceResult(boolean success, String msg, int code) {
        super();
        this.success = success;
        errorMessage = msg;
        errorCode = code;
    }

    /**
     * Copies all four fields from r, so a null r throws NullPointerException.
     */
    public void copyFrom(VocServiceResult r) {
        success = r.success;
        errorMessage = r.errorMessage;
        errorCode = r.errorCode;
        result = r.result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean s) {
        success = s;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String msg) {
        errorMessage = msg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int code) {
        errorCode = code;
    }

    public void setResult(String value) {
        result = value;
    }

    public String getResult() {
        return result;
    }
    
    @Override
    public String toString() {
        // A default result prints as "isSuccess: true, result: , errorCode: 1, errorMsg: ".
        return "isSuccess: " + this.isSuccess() + ", result: " + this.getResult() + ", errorCode: "
                + this.getErrorCode() + ", errorMsg: " + this.getErrorMessage();
    }
}

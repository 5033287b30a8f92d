package com.akamai.android.sdk;

/**
 * Receives the result of an asynchronous SDK call, on the main thread.
 */
public interface VocResultCallback {
    /**
     * Receives the result of the asynchronous call it was passed to.
     */
    void onComplete(VocServiceResult result);
}

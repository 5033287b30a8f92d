package com.akamai.android.sdk.http;

import java.util.List;
import java.util.Map;

/**
 * Handles the HTTP response
 */
public abstract class AkaAsyncResponseHandler {
    /**
     * Gets called when the HTTP request has been successful
     * @param statusCode int
     * @param headers Map of String, List of Strings
     * @param responseBody byte array
     */
    public abstract void onSuccess(int statusCode, Map<String, List<String>> headers,
                                   byte[] responseBody);

    /**
     * Gets called when the HTTP request failed
     * @param statusCode int
     * @param headers Map of String, List of Strings
     * @param responseBody byte array
     * @param error Throwable
     */
    public abstract void onFailure(int statusCode, Map<String, List<String>> headers,
                                   byte[] responseBody, Throwable error);
}

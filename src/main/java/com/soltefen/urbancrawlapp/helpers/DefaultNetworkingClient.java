package com.soltefen.urbancrawlapp.helpers;

import android.content.Context;

// Blocking HTTP client used by the models
public class DefaultNetworkingClient {

    /**
     * Blocks the calling thread; returns the response body, or null on failure.
     */
    public String makeBlockingGetCall(Context context, String url, String method){
        throw new UnsupportedOperationException("[app]");
    }
}

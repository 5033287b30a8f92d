package com.akamai.android.sdk;

import android.content.Context;

/**
 * Local media server behind VocService.startMediaServer/stopMediaServer/isMediaServerRunning.
 * VocService loads this class by name, so it needs a public no-arg constructor.
 */
public class WebServerImpl implements VocServiceOperation {

    public WebServerImpl() {
    }

    @Override
    public boolean isReady() {
        throw new UnsupportedOperationException("[media-server]");
    }

    @Override
    public VocServiceResult execute(Context context) {
        throw new UnsupportedOperationException("[media-server]");
    }

    @Override
    public VocServiceResult executeAsync(Context context) {
        throw new UnsupportedOperationException("[media-server]");
    }

    @Override
    public VocServiceResult startServer(Context context) {
        throw new UnsupportedOperationException("[media-server]");
    }

    @Override
    public VocServiceResult stopServer(Context context) {
        throw new UnsupportedOperationException("[media-server]");
    }

    @Override
    public boolean isServerRunning() {
        throw new UnsupportedOperationException("[media-server]");
    }
}

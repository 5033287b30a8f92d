package com.akamai.android.sdk;

import android.content.Context;

import com.akamai.android.sdk.webserver.ServerRunner;

/**
 * Local media server behind VocService.startMediaServer/stopMediaServer/isMediaServerRunning.
 * VocService loads this class by name, so it needs a public no-arg constructor.
 */
public class WebServerImpl implements VocServiceOperation {

    public WebServerImpl() {
    }

    @Override
    public boolean isReady() {
        // Always ready, since nothing has to be set up before a start.
        return true;
    }

    @Override
    public VocServiceResult execute(Context context) {
        return startServer(context);
    }

    @Override
    public VocServiceResult executeAsync(final Context context) {
        // Started on its own thread; the returned result only says the start was handed on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startServer(context);
            }
        }).start();
        // This empty result says nothing about whether the server started; isServerRunning reports
        // that.
        return new VocServiceResult();
    }

    @Override
    public VocServiceResult startServer(Context context) {
        // ServerRunner holds a single server, so every WebServerImpl starts and stops the same
        // one.
        return ServerRunner.getInstance().start(context);
    }

    @Override
    public VocServiceResult stopServer(Context context) {
        return ServerRunner.getInstance().stop(context);
    }

    @Override
    public boolean isServerRunning() {
        return ServerRunner.getInstance().isRunning();
    }
}

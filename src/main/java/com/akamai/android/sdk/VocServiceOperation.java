/*
 * Declares operations run with a Context: a readiness check, two execute variants, and server
 * start, stop and running checks, with the four actions returning a VocServiceResult.
 */
package com.akamai.android.sdk;

import android.content.Context;

/**
 * An operation run against the VOC service.
 */
interface VocServiceOperation {
    public boolean isReady();

    public abstract VocServiceResult execute(Context context);

    public abstract VocServiceResult executeAsync(Context context);

    public abstract VocServiceResult startServer(Context context);

    public abstract VocServiceResult stopServer(Context context);

    public abstract boolean isServerRunning();
}

package com.akamai.android.sdk.internal;

import android.content.Context;
import android.os.Bundle;

import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.model.AnaDownloadPrefs;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Map;

/**
 * Client of the registration and status server. The constructor only keeps the context, since the
 * cache service creates this in a field initializer before it has a base context.
 */
class PushRegistrar {

    private final Context context;

    PushRegistrar(Context context) {
        this.context = context;
    }

    void sendRegistration(Bundle request, VocService.VocAysncResponseHandler handler) {
        throw new UnsupportedOperationException("[account]");
    }

    void register(Bundle request, VocService.VocAysncResponseHandler handler) {
        throw new UnsupportedOperationException("[account]");
    }

    int updateRegistration(boolean deviceProvision, Map<String, ContentDownloader.Segment> subscriptions,
                           boolean registered, boolean subscriptionsChanged, boolean force) {
        throw new UnsupportedOperationException("[account]");
    }

    void unregister() {
        throw new UnsupportedOperationException("[account]");
    }

    void resetConnection(boolean keepCertificate) {
        throw new UnsupportedOperationException("[account]");
    }

    void postStatus(boolean triggerFill, boolean registerService, boolean foregroundOnly) {
        throw new UnsupportedOperationException("[sync]");
    }

    void postFeedStatus() {
        throw new UnsupportedOperationException("[sync]");
    }

    void processPendingRequests() {
        throw new UnsupportedOperationException("[sync]");
    }

    void postMapStatus(boolean force) {
        throw new UnsupportedOperationException("[sync]");
    }

    void postManifest(JSONArray items, ArrayList<AnaDownloadPrefs> prefs, ArrayList<String> ids,
                      boolean queueDownload, boolean foregroundOnly, VocService.VocAysncResponseHandler handler) {
        throw new UnsupportedOperationException("[sync]");
    }
}

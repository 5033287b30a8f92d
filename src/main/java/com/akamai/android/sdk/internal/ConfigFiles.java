package com.akamai.android.sdk.internal;

import org.json.JSONArray;

import java.util.Map;

/**
 * SDK configuration, policy and manifest files fetched from the server.
 */
class ConfigFiles {

    private ConfigFiles() {
    }

    static boolean updateConfig(String configUrl) {
        throw new UnsupportedOperationException("[sync]");
    }

    static JSONArray fetchPolicies(String policyUrl) {
        throw new UnsupportedOperationException("[sync]");
    }

    static boolean downloadManifest(String manifestBaseUrl, String segmentName, String httpTs) {
        throw new UnsupportedOperationException("[sync]");
    }

    static int computeRegUpdateState(boolean deviceProvision, Map<String, ContentDownloader.Segment> localSubscriptions,
                                     boolean registered, boolean subscriptionsChanged, boolean force) {
        throw new UnsupportedOperationException("[sync]");
    }

    static int registerUpdate(boolean deviceProvision, Map<String, ContentDownloader.Segment> localSubscriptions,
                              boolean registered, boolean subscriptionsChanged, boolean force) {
        throw new UnsupportedOperationException("[sync]");
    }

    static JSONArray getProviderList() {
        throw new UnsupportedOperationException("[sync]");
    }

    static JSONArray getUserTopics() {
        throw new UnsupportedOperationException("[sync]");
    }

    static boolean isReady() {
        throw new UnsupportedOperationException("[sync]");
    }
}

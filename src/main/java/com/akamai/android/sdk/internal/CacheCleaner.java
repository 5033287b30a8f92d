package com.akamai.android.sdk.internal;

import android.content.Context;

/**
 * Loads the downloaded segment manifests into the feed table and prunes stale content (MAP SDK).
 */
class CacheCleaner {

    private Context context;

    CacheCleaner(Context context) {
        this.context = context;
    }

    void clean() {
        throw new UnsupportedOperationException("[web-sync]");
    }
}

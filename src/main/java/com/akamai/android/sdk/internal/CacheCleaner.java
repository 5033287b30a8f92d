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

    /**
     * The segment manifests hold the whole web content set, so loading them also queues the purge
     * of every stored feed they no longer list.
     */
    void clean() {
        // Each clean builds its own parser; none is kept on this object between calls.
        new WebFeedContentParser(context).onLoad();
    }
}

package com.akamai.android.sdk.internal;

import android.content.Context;

import java.util.List;

/**
 * Cache filler for the PCD SDK (any SDK context other than 2).
 */
class FeedCacheFiller implements ContentManager {

    private Context context;
    private boolean overrideExpContent;

    FeedCacheFiller(Context context, boolean overrideExpContent) {
        this.context = context;
        this.overrideExpContent = overrideExpContent;
    }

    @Override
    public AbstractContentDownloader.DownloadState resolveBundle(boolean force, String message) {
        throw new UnsupportedOperationException("[sync]");
    }

    @Override
    public List<String> filterIds(String[] ids) {
        throw new UnsupportedOperationException("[sync]");
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException("[sync]");
    }

    @Override
    public void remove(String message) {
        throw new UnsupportedOperationException("[sync]");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("[sync]");
    }

    @Override
    public int count() {
        throw new UnsupportedOperationException("[sync]");
    }
}

package com.akamai.android.sdk.internal;

import java.util.List;

/**
 * Bookkeeping of pending feed and bundle identifiers used during sync.
 */
interface ContentManager {

    AbstractContentDownloader.DownloadState resolveBundle(boolean isFeed, final String identifier);

    List<String> filterIds(String[] ids);

    void reset();

    void remove(String identifier);

    void clear();

    int count();

}

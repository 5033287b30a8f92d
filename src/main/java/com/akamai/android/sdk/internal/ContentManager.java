/*
 * Declares what a content manager offers: resolving a bundle into a download state, filtering ids,
 * and resetting, removing, clearing and counting content.
 */
package com.akamai.android.sdk.internal;

import java.util.List;

interface ContentManager {

    AbstractContentDownloader.DownloadState resolveBundle(boolean force, final String message);

    List<String> filterIds(String[] ids);

    void reset();

    void remove(String message);

    void clear();

    int count();

}

/*
 * Keeps an in-memory two-way map between feed ids and URLs, plus the set of URLs whose resources
 * are ready. It is filled from the feeds content provider and kept current by add, remove and
 * ready updates. Every map access is synchronized on the instance.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.database.Cursor;

import com.akamai.android.sdk.db.AnaProviderContract;

import java.util.HashMap;
import java.util.HashSet;

/**
 * FeedUrlCache abstraction for the feed urls.
 *
 */
class FeedUrlCache {
    private volatile boolean loaded;
    private HashMap<String, String> urlById = new HashMap<>(100);
    private HashSet<String> readyUrls = new HashSet<>(100);
    private HashMap<String, String> idByUrl = new HashMap<>(100);

    /**
     * Method to load from database
     */
    public void loadFromDatabase(Context context) {
        String feedUrl;
        String feedId;
        int feedResourceReady;
        // Reads the columns _id, url and resourceready. A null cursor leaves the maps empty but
        // still marks the cache loaded.
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                                                  new String[]{"_id",
                                                                "url",
                                                                "resourceready"},
                                                  null,
                                                  null,
                                                  null);
        
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    feedId = cursor.getString(0);
                    feedUrl = cursor.getString(1);
                    feedResourceReady = cursor.getInt(2);
                    // The lock is taken per row, so lookups from other threads can run while rows
                    // load.
                    synchronized (this) {
                        urlById.put(feedId, feedUrl);
                        idByUrl.put(feedUrl, feedId);
                        // Only the value 1 counts as ready.
                        if (feedResourceReady == 1) {
                            readyUrls.add(feedUrl);
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        synchronized (this) {
            loaded = true;
        }
    }

    /**
     * Method to add entry to cache
     */
    public void addEntry(String id, String url) {
        synchronized (this) {
            // Readiness is not touched, so a URL already in readyUrls stays ready.
            urlById.put(id, url);
            idByUrl.put(url, id);
        }
    }

    /**
     * Method to remove entry
     */
    public void removeEntry(String id) {
        synchronized (this) {
            // Removal is keyed by id; an unknown id is a no-op.
            String url = urlById.get(id);
            if (url != null) {
                urlById.remove(id);
                idByUrl.remove(url);
                readyUrls.remove(url);
            }
        }
    }

    /**
     * Method to set as ready
     */
    public void setReady(String id, boolean ready) {
        synchronized (this) {
            // An id with no known URL is ignored, so readiness can only be set for entries already
            // added or loaded.
            String url = urlById.get(id);
            if (url != null) {
                if (ready) {
                    readyUrls.add(url);
                } else {
                    readyUrls.remove(url);
                }
            }
        }
    }

    /**
     * returns true if the url is ready, or while the cache is not loaded yet
     */
    protected boolean isReady(String url) {
        synchronized (this) {
            // Example: before loading, isReady("x") is true for any URL; afterwards only URLs
            // marked ready return true.
            return !loaded || readyUrls.contains(url);
        }
    }

    /**
     * returns id for url in cache
     */
    public synchronized String getIdForUrl(String url) {
        return idByUrl.get(url);
    }

    /**
     *  clear the cache
     */
    public void clear() {
        // loaded is not reset, so after a clear on a loaded cache isReady returns false for every
        // URL.
        synchronized (this) {
            urlById.clear();
            readyUrls.clear();
            idByUrl.clear();
        }
    }
}

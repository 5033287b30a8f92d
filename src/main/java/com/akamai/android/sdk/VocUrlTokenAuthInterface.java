package com.akamai.android.sdk;

import com.akamai.android.sdk.model.AnaFeedItem;

import java.util.HashMap;

/**
 * Implemented by the app to sign download URLs. Set through VocService.setUrlTokenizer.
 */
public interface VocUrlTokenAuthInterface {
    /**
     * Returns the URL to download the item from, or null/empty to keep the item's own URL. Request
     * headers may be added to the given map.
     */
    String getTokenizedUrl(AnaFeedItem feedItem, HashMap<String, String> headers);
}

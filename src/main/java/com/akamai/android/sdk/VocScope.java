package com.akamai.android.sdk;

/**
 * Kind of content a feed item holds. The constant names are stored in the feed item "scope"
 * column and read back with valueOf, so they must not be renamed.
 */
public enum VocScope {
    /**
     * Matches the scope column default 'VIDEO' used when none is given.
     */
    VIDEO,
    AUDIO,
    WEBCONTENT
}

package com.akamai.android.sdk;

/**
 * Where the files of a feed item are stored. PCD_DEFAULT lets the SDK pick the removable storage
 * when there is one, else internal storage. The constant names are stored in the feed item
 * "storagePreference" column and read back with valueOf, so they must not be renamed.
 */
public enum StoragePreference {
    /**
     * Matches the storagePreference column default in the feeditem table.
     */
    PCD_DEFAULT,
    INTERNAL,
    EXTERNAL
}

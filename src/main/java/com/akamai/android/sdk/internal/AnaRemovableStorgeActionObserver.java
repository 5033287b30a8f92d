package com.akamai.android.sdk.internal;

/**
 * Implemented by apps that want to know about removable storage changes.
 */
public interface AnaRemovableStorgeActionObserver {

    void removableStorageAdded();

    /**
     * @param enabledStorage true when the removed storage held the SDK's media path
     */
    void removableStorageRemoved(boolean enabledStorage);
}

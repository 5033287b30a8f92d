package com.akamai.android.sdk.internal;

/**
 * Registry of observers that are told when removable storage is added or removed.
 */
public interface AnaRemovableStorageActionObservable {

    /**
     * The receiver sends STORAGE_ADDED on every mount it handles, and STORAGE_REMOVED when an
     * unmounted volume did not hold the media path.
     */
    enum AnaRemovableStorageActions {
        STORAGE_ADDED,
        STORAGE_REMOVED,
        ENABLED_STORAGE_REMOVED
    }

    boolean register(AnaRemovableStorgeActionObserver observer);

    boolean unregister(AnaRemovableStorgeActionObserver observer);

    void notifyObservers(AnaRemovableStorageActions storageAction);
}

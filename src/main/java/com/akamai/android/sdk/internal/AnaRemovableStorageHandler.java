package com.akamai.android.sdk.internal;

import com.akamai.android.sdk.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements AnaRemovableStorageActionObservable interface and notifies the registered
 * observers of removable storage actions.
 *
 */
public class AnaRemovableStorageHandler implements AnaRemovableStorageActionObservable {

    /**
     * Used as the prefix of logged error messages so they can be traced to this class.
     */
    private static final String TAG = AnaRemovableStorageHandler.class.getSimpleName();

    private static AnaRemovableStorageHandler instance = null;

    /**
     * Observers that listen for removable storage actions
     */
    private List<AnaRemovableStorgeActionObserver> observers = null;

    /**
     * To get an instance of AnaRemovableStorageHandler class
     *
     * @return AnaRemovableStorageHandler instance
     */
    public static synchronized AnaRemovableStorageHandler getInstance() {

        // Lazy creation is guarded by the synchronized method, so concurrent first calls get the
        // same instance.
        if (instance == null) {
            instance = new AnaRemovableStorageHandler();
        }
        return instance;
    }

    private AnaRemovableStorageHandler() {

    }

    @Override
    public synchronized boolean register(AnaRemovableStorgeActionObserver observer) {

        // Only add() sits inside the try, so an IllegalArgumentException from it is logged and
        // reported as a failed registration.
        try {
            if (observer != null) {

                // The list is created on the first non-null registration; until then
                // notifyObservers has nothing to walk.
                if (observers == null) {
                    observers = new ArrayList<>();
                }

                // Duplicates are not filtered, so registering the same observer twice makes it
                // receive each action twice.
                observers.add(observer);
                return true;
            } else {
                return false;
            }
        } catch (IllegalArgumentException ie) {
            Logger.e(TAG + ": " + ie.getMessage());
            return false;
        }
    }

    @Override
    public synchronized boolean unregister(AnaRemovableStorgeActionObserver observer) {

        // Returns true even when the observer was never registered; the result only says the
        // arguments allowed an attempt.
        if (observer != null && observers != null) {
            observers.remove(observer);
            return true;
        }

        return false;
    }

    @Override
    public synchronized void notifyObservers(AnaRemovableStorageActions storageAction) {

        if (observers == null) {
            return;
        }

        // Runs while holding this handler's lock, and walks a copy, so an observer that calls
        // register or unregister from its callback does not change the list being walked.
        for (AnaRemovableStorgeActionObserver observer : new ArrayList<>(observers)) {
            switch (storageAction) {

                case STORAGE_ADDED:
                    observer.removableStorageAdded();
                    break;

                case STORAGE_REMOVED:
                    // Plain removal passes false; ENABLED_STORAGE_REMOVED passes true to the same
                    // callback.
                    observer.removableStorageRemoved(false);
                    break;

                case ENABLED_STORAGE_REMOVED:
                    observer.removableStorageRemoved(true);
                    break;
                default:
                    break;
            }
        }

    }
}

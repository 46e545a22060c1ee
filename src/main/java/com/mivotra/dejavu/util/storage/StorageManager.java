/*
 * Keeps a single process-wide facade that forwards every read and write to a DataStore injected
 * through setDataStore. The backing store can therefore be swapped without changing callers.
 */
package com.mivotra.dejavu.util.storage;

public class StorageManager {
    private static volatile StorageManager instance;
    /**
     * Null until setDataStore runs, and every get and put dereferences it, so the store must be
     * set before first use.
     */
    private DataStore dataStore;

    public static StorageManager getInstance() {
        if (instance == null) {
            synchronized (StorageManager.class) {
                if (instance == null) {
                    instance = new StorageManager();
                }
            }
        }
        return instance;
    }


    public String getString(String key, String default_value) {
        return dataStore.getString(key, default_value);
    }

    public boolean getBoolean(String key, boolean default_value) {
        return dataStore.getBoolean(key, default_value);
    }

    /**
     * Replaces the store for all later calls.
     */
    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }


    public void putString(String key, String value) {
        dataStore.putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        dataStore.putBoolean(key, value);
    }
}

/*
 * Declares string and boolean reads that fall back to a default, plus matching writes;
 * StorageManager forwards its calls to this contract.
 */
package com.mivotra.dejavu.util.storage;

public interface DataStore {
    public String getString(String key, String default_value);

    public boolean getBoolean(String key, boolean default_value);

    public void putString(String key, String value);

    public void putBoolean(String key, boolean value);
}

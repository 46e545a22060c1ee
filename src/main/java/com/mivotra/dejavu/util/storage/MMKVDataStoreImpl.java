/*
 * Implements DataStore over the default MMKV instance. Reads map to decodeString or decodeBool
 * with their defaults, and writes map to encode.
 */
package com.mivotra.dejavu.util.storage;

import com.tencent.mmkv.MMKV;

public class MMKVDataStoreImpl implements DataStore {
    /**
     * Obtained when the object is constructed, so MMKV must be initialized before this class is
     * instantiated.
     */
    MMKV mmkv = MMKV.defaultMMKV();

    @Override
    public String getString(String key, String default_value) {
        return mmkv.decodeString(key, default_value);
    }

    @Override
    public boolean getBoolean(String key, boolean default_value) {
        return mmkv.decodeBool(key, default_value);
    }


    @Override
    public void putString(String key, String value) {
        mmkv.encode(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mmkv.encode(key, value);
    }
}

/*
 * Stand-in for Tencent MMKV (com.tencent:mmkv): the key-value store the app keeps its state in.
 * The real library's native part does not load here, so this one keeps the values in the app's
 * SharedPreferences (file "mmkv.default"). Only what MMKVDataStoreImpl uses, plus initialize,
 * which hands it the context as the real library needs too.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {

    private static final String DEFAULT_ID = "mmkv.default";

    private static Context appContext;
    private static MMKV defaultInstance;

    private final SharedPreferences preferences;

    private MMKV(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Must run (once, e.g. in Application.onCreate) before defaultMMKV. Answers the name of the
     * store's file.
     */
    public static synchronized String initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return DEFAULT_ID;
    }

    /**
     * The one shared store. Throws IllegalStateException before initialize.
     */
    public static synchronized MMKV defaultMMKV() {
        if (defaultInstance == null) {
            if (appContext == null) {
                throw new IllegalStateException("You should Call MMKV.initialize() first.");
            }
            defaultInstance = new MMKV(appContext.getSharedPreferences(DEFAULT_ID, Context.MODE_PRIVATE));
        }
        return defaultInstance;
    }

    /**
     * The value stored under key, or defaultValue when there is none (or it is not a string).
     */
    public String decodeString(String key, String defaultValue) {
        try {
            return preferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        try {
            return preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /**
     * Writes at once (commit), so the value survives a crash right after; a null value removes
     * the key. Answers whether the write succeeded.
     */
    public boolean encode(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public boolean encode(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }
}

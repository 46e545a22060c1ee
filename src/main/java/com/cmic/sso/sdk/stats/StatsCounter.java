/*
 * Keeps a process-wide table of counters and values as strings: increment parses the stored count
 * (missing or empty counts as 0), adds one, stores it back and records a timestamp under the key
 * plus "Time", while putValue stores any string directly.
 */
package com.cmic.sso.sdk.stats;

import android.text.TextUtils;

import com.mobile.auth.util.DeviceInfo;

import java.util.HashMap;

public abstract class StatsCounter {

    private static CounterMap counters = new CounterMap();

    public static void increment(String key) {
        try {
            int counter = 0;
            String currentCounter = (String) counters.get(key);
            if (!TextUtils.isEmpty(currentCounter)) {
                counter = Integer.parseInt(currentCounter);
            }
            counter++;
            counters.put(key, String.valueOf(counter));
            counters.put(key + "Time", DeviceInfo.getTimestamp());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putValue(String key, String value) {
        counters.put(key, value);
    }

    private static class CounterMap<K, V> extends HashMap<K, V> {
    }
}

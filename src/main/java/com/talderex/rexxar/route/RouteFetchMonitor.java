/*
 * Collects route load records in one shared instance and turns them into a single query-style
 * string for reporting. Callers append with addEntry and reset with clear, and the copy-on-write
 * list lets getSummary iterate while other threads add.
 */
package com.talderex.rexxar.route;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RouteFetchMonitor {
    private static volatile RouteFetchMonitor instance;

    public static RouteFetchMonitor getInstance() {
        if (instance == null) {
            synchronized (RouteFetchMonitor.class) {
                if (instance == null) {
                    instance = new RouteFetchMonitor();
                }
            }
        }
        return instance;
    }

    private CopyOnWriteArrayList<RouteLoadRecord> monitors = new CopyOnWriteArrayList<>();

    public void addEntry(RouteLoadRecord record) {
        monitors.add(record);
    }

    public void clear() {
        monitors.clear();
    }

    /**
     * Cache wins over failure, and otherwise the duration in ms is used. For example, records a
     * (cache), b (failed) and c (120 ms) give a=cache&b=error&c=120, and no records give an empty
     * string.
     */
    public String getSummary() {
        List<String> results = new ArrayList<>();
        for (RouteLoadRecord item : monitors) {
            if (item.fromCache) {
                results.add(String.format("%s=cache", item.path));
            } else if (!item.success) {
                results.add(String.format("%s=error", item.path));
            } else {
                results.add(String.format("%s=%d", item.path, item.durationMs));
            }
        }
        return TextUtils.join("&", results);
    }
}

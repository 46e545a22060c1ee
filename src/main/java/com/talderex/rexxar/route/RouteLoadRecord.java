/*
 * Holds one route fetch's outcome: path, duration, whether it came from cache, and success.
 */
package com.talderex.rexxar.route;

public class RouteLoadRecord {
    public String path;
    public long durationMs;
    public boolean fromCache;
    public boolean success;

    public RouteLoadRecord() {
        this.durationMs = 0;
        this.fromCache = false;
        this.success = false;
    }
}

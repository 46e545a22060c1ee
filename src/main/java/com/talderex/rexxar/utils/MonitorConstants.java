package com.talderex.rexxar.utils;

/**
 * Names used in Rexxar's cache reports and logs.
 */
public class MonitorConstants {
    /** Event category of route-file cache checks (action e.g. "rexxar_cache_invalid"). */
    public static final String CACHE_EVENT = "rexxar_cache";
    /** Log tag of the cache timing lines. */
    public static final String LOG_TAG = "RexxarMonitor";
}

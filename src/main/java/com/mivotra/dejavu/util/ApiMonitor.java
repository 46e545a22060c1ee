package com.mivotra.dejavu.util;

/**
 * Timing of the app's HTTP calls, fed by BreadcrumbInterceptor. A call is recorded when it starts
 * (end 0) and again when it ends; only ended calls are logged, with their cost in ms.
 */
public class ApiMonitor {
    public static final String TAG = "ApiMonitor";

    private static volatile ApiMonitor instance;

    public static ApiMonitor getInstance() {
        if (instance == null) {
            synchronized (ApiMonitor.class) {
                if (instance == null) {
                    instance = new ApiMonitor();
                }
            }
        }
        return instance;
    }

    public void recordTiming(long startTime, long endTime, String url) {
        if (endTime <= 0) {
            return;
        }
        LogUtils.debug(TAG, url + " cost_time:" + (endTime - startTime));
    }
}

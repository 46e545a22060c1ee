package com.talderex.rexxar;

import android.text.TextUtils;
import android.util.Log;

import okhttp3.OkHttpClient;

/**
 * Rexxar's global settings and its reporting. The app sets the HTTP client, the user agent and the
 * two sinks (crash reporter, analytics) at start-up; until then reports only go to the log.
 */
public class DebugLogger {
    public static final String TAG = "Rexxar";

    /** Logs every bridge call, hasNativeMethod probes included. */
    public static boolean enabled = false;

    private static volatile OkHttpClient httpClient;
    private static volatile String userAgent;
    private static ErrorHandler errorHandler;
    private static EventTracker eventTracker;

    private static volatile boolean coldStart = false;
    private static volatile boolean reloadEnabled = true;
    private static volatile boolean delayDownload = false;

    private static volatile boolean localServerEnabled = false;
    private static volatile String localServer;

    // ---- network ----

    public static void setHttpClient(OkHttpClient client) {
        httpClient = client;
    }

    /**
     * The app's client once set, otherwise a plain one made on first use.
     */
    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (DebugLogger.class) {
                if (httpClient == null) {
                    httpClient = new OkHttpClient();
                }
            }
        }
        return httpClient;
    }

    /**
     * The app's part of the user agent ("package android-vendor/version rexxar/routesVersion"),
     * appended to the web view's own user agent.
     */
    public static void setUserAgent(String ua) {
        userAgent = ua;
    }

    /**
     * The user agent of Rexxar's own requests (routes, route files): the app's part, or the
     * system's when the app set none.
     */
    public static String getUserAgent() {
        if (!TextUtils.isEmpty(userAgent)) {
            return userAgent;
        }
        String system = System.getProperty("http.agent");
        return TextUtils.isEmpty(system) ? "rexxar-android" : system;
    }

    /**
     * The app's part for a web view to append to its user agent; "" when none is set.
     */
    public static String getUserAgentSuffix() {
        return userAgent == null ? "" : userAgent;
    }

    // ---- cold start ----

    /**
     * Called once per process at a cold start: a "coldStart" routes fetch then installs the
     * fetched table at once as fast routes.
     */
    public static void markColdStart() {
        coldStart = true;
    }

    public static boolean isColdStartEnabled() {
        return coldStart;
    }

    /**
     * False only-downloads: fetched tables are stored for the next launch but not switched in,
     * and route listeners do nothing.
     */
    public static void setReloadEnabled(boolean enabled) {
        reloadEnabled = enabled;
    }

    /**
     * Whether a table fetched at a cold start replaces the one in use now.
     */
    public static boolean applyRoutesOnColdStart() {
        return reloadEnabled;
    }

    /**
     * True while fetched routes must not reload any page.
     */
    public static boolean isUpdateSuppressed() {
        return !reloadEnabled;
    }

    /**
     * Route-file downloads then start a while after the table is fetched, not at once.
     */
    public static void setDelayDownload(boolean delay) {
        delayDownload = delay;
    }

    public static boolean isDelayDownload() {
        return delayDownload;
    }

    // ---- local server (development) ----

    /**
     * While enabled with a server set, a route's file is loaded from the local server (same path)
     * instead of its remote host.
     */
    public static void setLocalServerEnabled(boolean enabled) {
        localServerEnabled = enabled;
    }

    /**
     * "host:port" or a base URL ("http://host:port"); null clears it.
     */
    public static void setLocalServer(String server) {
        localServer = server;
    }

    public static boolean isLocalServerEnabled() {
        return localServerEnabled && !TextUtils.isEmpty(localServer);
    }

    public static String getLocalServer() {
        return localServer;
    }

    // ---- sinks ----

    public static void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    public static void setEventTracker(EventTracker tracker) {
        eventTracker = tracker;
    }

    // ---- reporting ----

    /**
     * A log line, also handed to the event tracker's log.
     */
    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
        EventTracker tracker = eventTracker;
        if (tracker != null) {
            tracker.log(message);
        }
    }

    /**
     * A breadcrumb for later crash reports.
     */
    public static void breadcrumb(String message) {
        Log.d(TAG, String.valueOf(message));
        ErrorHandler handler = errorHandler;
        if (handler != null) {
            handler.logDebug(message);
        }
    }

    /**
     * A warning goes into the breadcrumbs, like breadcrumb().
     */
    public static void logWarning(String message) {
        Log.w(TAG, String.valueOf(message));
        ErrorHandler handler = errorHandler;
        if (handler != null) {
            handler.logDebug(message);
        }
    }

    public static void reportException(Throwable t) {
        if (t == null) {
            return;
        }
        Log.w(TAG, t);
        ErrorHandler handler = errorHandler;
        if (handler == null) {
            return;
        }
        if (t instanceof Exception) {
            handler.reportException((Exception) t);
        } else {
            handler.reportThrowable(t);
        }
    }

    public static void logException(Throwable t) {
        reportException(t);
    }

    /**
     * Marks in the breadcrumbs that a bridge call failed; the reason was logged just before.
     */
    public static void markFailure() {
        breadcrumb("RexxarFailure");
    }

    public static void trackEvent(String category, String action, String label) {
        EventTracker tracker = eventTracker;
        if (tracker != null) {
            tracker.logEvent(category, action, label);
        }
    }

    public static void logEvent(String category, String action, String label) {
        trackEvent(category, action, label);
    }

    /**
     * A failed request of Rexxar's to host, as the app's network-error event ("app_network_error",
     * action host, label message), which also tells the app a certificate may have failed.
     */
    public static void reportError(String host, String message) {
        Log.w(TAG, host + " " + message);
        trackEvent("app_network_error", host, message);
    }
}

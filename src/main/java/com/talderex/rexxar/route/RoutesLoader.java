/*
 * Fetches the raw routes JSON text from the URL given to setUrl and reports it through a
 * RouteFetchCallback. A file-scheme URL is read from local storage on the calling thread; any
 * other URL is requested asynchronously through the shared OkHttp client, whose callbacks report
 * failure, a staging and production mismatch, or success. On success it records timing in the
 * fetch monitor. On cold start, when that feature is enabled, it also installs the parsed table as
 * the fast routes before handing the text on.
 */
package com.talderex.rexxar.route;

import com.talderex.rexxar.DebugLogger;
import com.talderex.rexxar.utils.ActivityUtils;
import app.util.AppContext;
import com.talderex.rexxar.utils.EnvCookieStore;
import com.mivotra.dejavu.util.JSONHelper;
import com.mivotra.dejavu.util.LogUtils;
import com.talderex.rexxar.utils.StreamUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import android.net.Uri;
import android.text.TextUtils;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

abstract class RoutesLoader {

    /**
     * Stays null until setUrl is called, and while null every load fails at once.
     */
    private static String routesUrl = null;

    /**
     * Shared by every fetch, so when fetches overlap, the recorded duration is measured from the
     * most recent start.
     */
    static long fetchStartTime = 0;

    public static final String TAG = "b";

    /**
     * The callback runs synchronously for a missing URL or a file URL, and on an OkHttp thread for
     * a network fetch.
     */
    public static void load(final RouteManager.RouteFetchCallback routeFetchCallback, final String refreshReason) {
        if (TextUtils.isEmpty(routesUrl)) {
            routeFetchCallback.onFail();
            return;
        }
        String str = routesUrl;
        if (TextUtils.equals(Uri.parse(str).getScheme(), "file")) {
            loadFromFile(routeFetchCallback);
        } else {
            fetchFromNetwork(routeFetchCallback, refreshReason);
        }
    }

    /**
     * The URL's path is used as the file path; a missing file, empty content or any read error all
     * report failure.
     */
    private static void loadFromFile(RouteManager.RouteFetchCallback callback) {
        try {
            // the url has a "file" scheme, so the file path is the url's path
            File file = new File(Uri.parse(routesUrl).getPath());
            if (!file.exists()) {
                notifyFailure(callback);
                return;
            }
            String readString = StreamUtils.readString(SentryFileInputStream.Factory.create(new FileInputStream(file), file));
            if (TextUtils.isEmpty(readString)) {
                notifyFailure(callback);
            } else {
                notifySuccess(callback, readString);
            }
        } catch (Exception e) {
            LogUtils.error(TAG, e.getMessage());
            notifyFailure(callback);
        }
    }

    private static void notifyFailure(RouteManager.RouteFetchCallback callback) {
        if (callback != null) {
            callback.onFail();
        }
    }

    private static void notifySuccess(RouteManager.RouteFetchCallback callback, String content) {
        if (callback != null) {
            callback.onSuccess(content);
        }
    }

    /**
     * Only a staging_force refresh sends the environment cookie, which asks for the staging
     * routes.
     */
    private static void fetchFromNetwork(final RouteManager.RouteFetchCallback routeFetchCallback, final String refreshReason) {
        try {
            Request.Builder builder = new Request.Builder().url(routesUrl);
            builder.addHeader("User-Agent", DebugLogger.getUserAgent());
            if (TextUtils.equals(refreshReason, "staging_force")) {
                builder.addHeader("Cookie", EnvCookieStore.getCookie());
            }
            // Set just before the call is queued, so the duration covers the wait, the request and
            // the response headers.
            fetchStartTime = System.currentTimeMillis();
            DebugLogger.getHttpClient().newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    LogUtils.info(RoutesLoader.TAG, exception.getMessage());
                    DebugLogger.logWarning("FetchRoutesOnFailure IOException");
                    String message = String.format("origin=native&errorCode=-1&url=%s&errorMessage=%s", RoutesLoader.routesUrl, "IOException:" + exception.getLocalizedMessage());
                    DebugLogger.logEvent("routes_fetch_failure", refreshReason, message);
                    DebugLogger.reportError(Uri.parse(RoutesLoader.routesUrl).getHost(), message);
                    RoutesLoader.notifyFailure(routeFetchCallback);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The response is closed here because its body is never read on the failure
                    // paths.
                    if (!response.isSuccessful()) {
                        String message = String.format("errorCode=%s", response.code());
                        DebugLogger.logEvent("routes_fetch_failure", refreshReason, message);
                        DebugLogger.logWarning("FetchRoutesOnFailure response code " + response.code());
                        response.close();
                        RoutesLoader.notifyFailure(routeFetchCallback);
                        return;
                    }
                    boolean isStagingForce = TextUtils.equals(refreshReason, "staging_force");
                    boolean isStagingResponse = EnvCookieStore.isStagingResponse(response);
                    // Fails whenever the two flags differ: a forced staging refresh that got a
                    // production answer, or a normal refresh that got a staging one.
                    if ((isStagingForce && !isStagingResponse) || (!isStagingForce && isStagingResponse)) {
                        String message = String.format("isStagingForce=%s&isStagingResponse=%s", isStagingForce, isStagingResponse);
                        DebugLogger.logEvent("routes_fetch_failure", refreshReason, message);
                        response.close();
                        RoutesLoader.notifyFailure(routeFetchCallback);
                        return;
                    }
                    // The success record is added once the response passes both checks, before the
                    // body is read.
                    RouteLoadRecord routeLoadRecord = new RouteLoadRecord();
                    routeLoadRecord.path = Uri.parse(RoutesLoader.routesUrl).getPath();
                    routeLoadRecord.durationMs = System.currentTimeMillis() - RoutesLoader.fetchStartTime;
                    routeLoadRecord.success = true;
                    RouteFetchMonitor.getInstance().addEntry(routeLoadRecord);
                    String readString = StreamUtils.readString(response.body().byteStream());
                    // On a cold start, valid routes are marked changed when they differ from the
                    // current table and installed as fast routes; a parse failure is only logged,
                    // and the raw text is passed to the callback either way.
                    if (TextUtils.equals(refreshReason, "coldStart") && DebugLogger.isColdStartEnabled()) {
                        try {
                            Routes routes = JSONHelper.getGson().fromJson(readString, Routes.class);
                            if (RouteManager.getInstance().isValidRoutes(routes)) {
                                if (!RouteManager.getInstance().isRoutesUnchanged(routes, RouteManager.getInstance().getCurrentRoutes())) {
                                    routes.changed = true;
                                }
                                RouteManager.getInstance().setFastRoutes(routes);
                            }
                            LogUtils.info("DebugWhite", "setFastRoutesFinished");
                        } catch (Exception e) {
                            LogUtils.error(RoutesLoader.TAG, e.getMessage());
                        }
                    }
                    RoutesLoader.notifySuccess(routeFetchCallback, readString);
                }
            });
        } catch (Exception e) {
            if (ActivityUtils.isDebuggable(AppContext.get())) {
                DebugLogger.logException(e);
            }
            DebugLogger.logWarning("FetchRoutesOnFailure Exception");
            LogUtils.error(TAG, e.getMessage());
            notifyFailure(routeFetchCallback);
        }
    }

    /**
     * Must be called before load; the URL's scheme decides between the file and network paths.
     */
    public static void setUrl(String str) {
        routesUrl = str;
    }
}

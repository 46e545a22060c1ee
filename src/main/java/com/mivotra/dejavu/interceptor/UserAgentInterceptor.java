/*
 * Gives native requests an app User-Agent, and for requests that already carry one, checks whether
 * a routes update has reached the webviews. A missing User-Agent or OkHttp's default one is
 * replaced by UserAgentUtils.buildUserAgent, and that request proceeds without any routes check.
 * Otherwise reloadRoutesIfUpdated compares RouteManager's route versions with the x-request-misc
 * header and logs reload events through LogManager, using RouteUpdateManager and WebViewPool as
 * shared state. The request then proceeds unchanged.
 */
package com.mivotra.dejavu.interceptor;

import android.text.TextUtils;

import app.util.RouteUpdateManager;
import app.util.UserAgentUtils;
import app.util.WebViewPool;

import com.talderex.rexxar.route.RouteManager;
import com.mivotra.dejavu.util.LogManager;

import java.io.IOException;
import java.util.Date;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        String ua = request.header("User-Agent");
        // OkHttp's default agent starts with "okhttp", so such requests are treated as native.
        if (TextUtils.isEmpty(ua) || ua.startsWith("okhttp")) {
            String nativeUserAgent = UserAgentUtils.buildUserAgent();
            return chain.proceed(request.newBuilder()
                    .header("User-Agent", nativeUserAgent)
                    .build());
        } else {
            reloadRoutesIfUpdated(request);

            return chain.proceed(request);
        }
    }

    /**
     * Acts only while a reload is pending, both versions are known and differ, and the header text
     * contains the new version. For example, with last A and current B, a header containing B
     * passes, and one containing only A returns early.
     */
    private void reloadRoutesIfUpdated(Request request) {
        // getRoutesVersion is used as the new version and getCurrentVersion as the previous one,
        // as the messages' curVersion and preVersion fields show.
        String currentVersion = RouteManager.getInstance().getRoutesVersion();
        String lastVersion = RouteManager.getInstance().getCurrentVersion();
        String referVersion = request.header("x-request-misc");
        String webviewId = request.header("webviewId");

        if (!RouteUpdateManager.getInstance().needsReload() ||
                TextUtils.isEmpty(referVersion) ||
                TextUtils.isEmpty(currentVersion) ||
                TextUtils.isEmpty(lastVersion) ||
                TextUtils.equals(currentVersion, lastVersion) ||
                !referVersion.contains(currentVersion)) {
            return;
        }

        Date currentTime = new Date();
        // Milliseconds since RouteUpdateManager's last launch event started the update.
        long totalCost = currentTime.getTime() - RouteUpdateManager.getInstance().getLastStartTimeValue();
        // Logged once per webview id. Removing the id stops later requests from the same webview
        // logging again. A request without a webviewId is not a pooled webview's.
        if (!TextUtils.isEmpty(webviewId) && WebViewPool.getInstance().containsWebviewId(webviewId)) {
            String message = String.format(
                    "preVersion=%s&curVersion=%s&total=%s&webviewId=%s",
                    lastVersion,
                    currentVersion,
                    totalCost,
                    webviewId);

            LogManager.getInstance().logEvent(
                    "routes_reload_success",
                    RouteUpdateManager.getInstance().getTriggerEvent(),
                    message);

            WebViewPool.getInstance().removeWebviewId(webviewId);
        }

        // Clearing the pending reload once WebViewPool reports idle makes
        // routes_reload_all_success fire once per update. Every later request then returns early.
        if (WebViewPool.getInstance().isIdle()) {
            RouteUpdateManager.getInstance().cancelPendingReload();
            WebViewPool.getInstance().resetIdsFlag();

            String message = String.format(
                    "preVersion=%s&curVersion=%s&total=%s",
                    lastVersion,
                    currentVersion,
                    totalCost);

            LogManager.getInstance().logEvent(
                    "routes_reload_all_success",
                    RouteUpdateManager.getInstance().getTriggerEvent(),
                    message);
        }
    }
}

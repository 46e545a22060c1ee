/*
 * Keeps staging-environment state in StorageManager under "appEnvCookie" (a Gson-serialized
 * AppEnvCookie), "appEnvCookieName" and "StagingModeAvailable", plus an in-memory overridden name.
 * setEnvCookie stores the cookie and its name, then passes the formatted cookie string to
 * RexxarStagingUtils. resetStaging clears every piece. getEnvCookie returns a cookie only when it
 * is stored, unexpired and named like the stored name. needEnvCookie decides per URL whether a
 * staging request lies outside every known route path.
 */
package com.mivotra.dejavu.util;

import android.net.Uri;
import android.text.TextUtils;

import com.talderex.rexxar.route.Route;
import com.talderex.rexxar.route.RouteManager;
import com.talderex.rexxar.route.Routes;
import com.talderex.rexxar.utils.GsonHelper;
import com.talderex.rexxar.utils.RexxarStagingUtils;
import com.mivotra.dejavu.MainApplication;
import com.mivotra.dejavu.model.AppEnvCookie;
import com.mivotra.dejavu.util.storage.StorageManager;

import java.util.Iterator;

public class StagingUtils {
    /**
     * Set by setEnvCookie and emptied by resetStaging. While non-empty it wins over the stored
     * name in getCookieName, but it lives only in memory.
     */
    private static String overriddenCookieName = "";
    public static String getEnvCookie() {
        String cookieStr = StorageManager.getInstance().getString("appEnvCookie", "");
        String cookieName = StorageManager.getInstance().getString("appEnvCookieName", "");
        LogUtils.logTagged("StagingUtils", "getEnvCookie cookieName:" + cookieName + " cookieStr:" + cookieStr);
        // A missing value, a parse failure, expiry or a name mismatch all give "", so callers can
        // treat empty as "no cookie". Example: stored name "env" with a parsed cookie named "env2"
        // returns "".
        if (TextUtils.isEmpty(cookieStr) || TextUtils.isEmpty(cookieName)) {
            return "";
        }
        try {
            AppEnvCookie envCookie = GsonHelper.a().j(cookieStr, AppEnvCookie.class);
            if (envCookie != null && !envCookie.isExpired() && TextUtils.equals(cookieName, envCookie.name)) {
                // Example: name "env" and value "b1" give "env=b1".
                return envCookie.name + "=" + envCookie.value;
            } else {
                return "";
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String getCookieName() {
        if (!TextUtils.isEmpty(overriddenCookieName)) {
            return overriddenCookieName;
        }
        return StorageManager.getInstance().getString("appEnvCookieName", "");
    }

    public static boolean isStagingModeAvailable() {
        return StorageManager.getInstance().getBoolean("StagingModeAvailable", false);
    }

    // Only staging requests that match none of the known route paths need the env cookie.
    public static boolean needEnvCookie(String webUrl) {
        if (!isStagingModeAvailable()) {
            return false;
        }

        Routes routes = RouteManager.v().y();
        // The base URL's path is checked first. Example: with path "/app/", the webUrl
        // "/app/index" counts as a known route and the loop is skipped.
        String route = Uri.parse(MainApplication.baseUrl).getPath();
        boolean isDefault = !TextUtils.isEmpty(route) && webUrl.startsWith(route);
        if (routes != null && routes.items != null) {
            Iterator iterator = routes.items.iterator();

            // Stops at the first route whose remoteFile path prefixes webUrl. An empty path never
            // matches.
            while (!isDefault && iterator.hasNext()) {
                Route item = (Route) iterator.next();
                route = Uri.parse(item.remoteFile).getPath();
                isDefault = !TextUtils.isEmpty(route) && webUrl.startsWith(route);
                if (isDefault) {
                    break;
                }
            }
        }

        // With routes null this is false even when staging mode is available. A cookie is needed
        // only when routes.isStaging is true and no path matched.
        boolean needAppEnvCookie = routes != null && routes.isStaging && !isDefault;
        if (needAppEnvCookie) {
            LogUtils.logTagged("DebugStaging", "needEnvCookie " + webUrl);
        }
        return needAppEnvCookie;
    }

    public static void removeEnvCookie() {
        try {
            LogUtils.logTagged("StagingUtils", "removeEnvCookie");
            StorageManager.getInstance().putString("appEnvCookie", "");
        } catch (Exception ignored) {

        }
    }

    public static void resetStaging() {
        removeEnvCookie();
        StorageManager.getInstance().putString("appEnvCookieName", "");
        // Passes "" where setEnvCookie passes the cookie string.
        RexxarStagingUtils.c("");
        overriddenCookieName = "";
    }

    public static void setEnvCookie(AppEnvCookie cookie, String cookieName) {
        // An expired cookie is skipped inside updateEnvCookie, leaving the old stored cookie in
        // place. The name must be stored before getEnvCookie runs on the next line, because
        // getEnvCookie compares the cookie against that stored name.
        updateEnvCookie(cookie);
        StorageManager.getInstance().putString("appEnvCookieName", cookieName);
        RexxarStagingUtils.c(getEnvCookie());
        overriddenCookieName = cookieName;
    }

    public static void setStagingModeAvailable(boolean available) {
        StorageManager.getInstance().putBoolean("StagingModeAvailable", available);
    }

    public static void updateEnvCookie(AppEnvCookie cookie) {
        // Expired cookies leave storage untouched. Serialization or storage errors are swallowed,
        // so nothing is stored either.
        if (cookie.isExpired()) {
            return;
        }
        try {
            String cookieStr = GsonHelper.a().s(cookie);
            LogUtils.logTagged("StagingUtils", "updateEnvCookie before cookies:" + cookieStr);
            StorageManager.getInstance().putString("appEnvCookie", cookieStr);
        } catch (Exception ignored) {
        }
    }
}

/*
 * Stores a staging environment cookie as JSON under appEnvCookie with its name under
 * appEnvCookieName, rebuilds the name=value string from them, and mirrors it into EnvCookieStore.
 * setEnvCookie and clearEnvCookie keep storage, EnvCookieStore and the in-memory name in step, and
 * needsEnvCookie decides per URL whether a request should carry the cookie, using the staging flag
 * and the current routes.
 */
package app.util;

import android.net.Uri;
import android.text.TextUtils;

import com.talderex.rexxar.route.Route;
import com.talderex.rexxar.route.RouteManager;
import com.talderex.rexxar.route.Routes;
import com.mivotra.dejavu.MainApplication;
import com.mivotra.dejavu.model.AppEnvCookie;

import com.mivotra.dejavu.util.JSONHelper;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.storage.StorageManager;
import com.talderex.rexxar.utils.EnvCookieStore;

public abstract class StagingUtils {

    /**
     * In-memory copy of the cookie name. An empty value means getEnvCookieName reads it from
     * StorageManager.
     */
    private static String cachedEnvCookieName = "";

    public static String getEnvCookie() {
        String envCookie = StorageManager.getInstance().getString("appEnvCookie", "");
        String envCookieName = StorageManager.getInstance().getString("appEnvCookieName", "");
        LogUtils.log("StagingUtils", "getEnvCookie cookieName:" + envCookieName + " cookieStr:" + envCookie);
        // Both keys must be present; a parse failure, an expired cookie or a name that differs
        // from the stored one also gives an empty string, while a match gives, e.g., env=s1.
        if(TextUtils.isEmpty(envCookie) || TextUtils.isEmpty(envCookieName)) {
            return "";
        }
        String retCookie = "";
        try {
            AppEnvCookie appEnvCookie = JSONHelper.getGson().fromJson(envCookie, AppEnvCookie.class);
            if(appEnvCookie!=null && !appEnvCookie.isExpired() && TextUtils.equals(envCookieName, appEnvCookie.name)){
                retCookie = appEnvCookie.name + "=" + appEnvCookie.value;
            }
        } catch (Exception e) {
        }
        return retCookie;
    }

    public static String getEnvCookieName() {
        // Falls back to storage while the cache is empty, which is the case until setEnvCookie
        // runs in this process.
        return TextUtils.isEmpty(cachedEnvCookieName) ? StorageManager.getInstance().getString("appEnvCookieName", "") : cachedEnvCookieName;
    }

    public static boolean isStagingModeAvailable() {
        return StorageManager.getInstance().getBoolean("StagingModeAvailable", false);
    }

    /**
     * True only when staging mode is available, the current routes are staging, and the URL does
     * not start with the routes URL path or any route file path.
     */
    public static boolean needsEnvCookie(String url) {
        boolean needsCookie = false;
        if(!isStagingModeAvailable()) {
            return needsCookie;
        }
        Routes routes = RouteManager.getInstance().getCurrentRoutes();
        String requestPath = Uri.parse(MainApplication.routesUrl).getPath();
        // Starts from the routes URL path; only when that misses do the route file paths decide.
        boolean isRequestUrl = !TextUtils.isEmpty(requestPath) && url.startsWith(requestPath);

        // Example: with routes URL path /routes and a URL /routes/x the loop is skipped and no
        // cookie is needed; with /page the route file paths are tried next.
        if(routes!=null && routes.items!=null && !isRequestUrl) {
            for (Route route : routes.items) {
                String path = Uri.parse(route.remoteFile).getPath();
                boolean isJsonFileUrl = !TextUtils.isEmpty(path) && url.startsWith(path);
                // 每个路由文件地址都会重新判定，命中即不走staging逻辑
                isRequestUrl = isJsonFileUrl;
                if(isJsonFileUrl) {
                    break;
                }
            }
        }
        // No current routes, or non-staging routes, never need the cookie.
        if(routes!=null && routes.isStaging && !isRequestUrl) {
            needsCookie = true;
            LogUtils.log("DebugStaging", "needEnvCookie " + url);
        }
        return needsCookie;
    }

    public static void removeEnvCookie() {
        try {
            LogUtils.log("StagingUtils", "removeEnvCookie");
            // Only the stored JSON is blanked; the name, EnvCookieStore and cached name are left
            // as they are, which clearEnvCookie handles.
            StorageManager.getInstance().putString("appEnvCookie", "");
        } catch (Exception e) {
        }
    }

    public static void clearEnvCookie() {
        StagingUtils.removeEnvCookie();
        StorageManager.getInstance().putString("appEnvCookieName", "");
        EnvCookieStore.setCookie("");
        cachedEnvCookieName = "";
    }

    public static void setEnvCookie(AppEnvCookie appEnvCookie, String cookieName) {
        // Order matters: the JSON and the name are stored before getEnvCookie re-reads them, so
        // EnvCookieStore gets the new pair. An expired cookie is not written, so whatever JSON was
        // stored before is paired with the new name.
        updateEnvCookie(appEnvCookie);
        StorageManager.getInstance().putString("appEnvCookieName", cookieName);
        EnvCookieStore.setCookie(getEnvCookie());
        cachedEnvCookieName = cookieName;
    }

    public static void setStagingModeAvailable(boolean isStagingModeAvailable) {
        StorageManager.getInstance().putBoolean("StagingModeAvailable", isStagingModeAvailable);
    }

    public static void updateEnvCookie(AppEnvCookie appEnvCookie) {
        if(appEnvCookie.isExpired()) {
            return;
        }
        try {
            String envCookie = JSONHelper.getGson().toJson(appEnvCookie);
            LogUtils.log("StagingUtils", "updateEnvCookie before cookies:" + envCookie);
            StorageManager.getInstance().putString("appEnvCookie", envCookie);
        } catch (Exception e) {
        }
    }

}

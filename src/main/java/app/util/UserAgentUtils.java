package app.util;

import android.os.Build;
import android.text.TextUtils;

import com.talderex.rexxar.route.RouteManager;
import com.talderex.rexxar.route.Routes;

import java.util.Locale;

/**
 * User-Agent 生成工具类
 */
public abstract class UserAgentUtils {

    // UA 格式参数: (package, version, routesVersion)
    public static String userAgentFormat = "%s android-examplevendor/%s rexxar/%s";

    // 原生 UA 格式参数:
    // (osVersion, deviceModel, package, version, routesVersion)
    public static String nativeUserAgentFormat = "dejavu-native android %s %s %s android-examplevendor/%s rexxar/%s";

    /**
     * 构建原生 User-Agent
     */
    public static String buildUserAgent() {
        // Falls back to "0.0.0" when there is no RouteManager instance, no current routes, or an
        // empty version.
        String routesVersion = getRoutesVersion();
        String osVersion = android.os.Build.VERSION.RELEASE;
        // The manufacturer is prefixed only when the model does not already start with it, e.g.
        // "Google" and "Pixel 7" give "google pixel 7". The check is case-sensitive.
        String manufacturer = android.os.Build.MANUFACTURER;
        String deviceBrandAndModel = android.os.Build.MODEL;
        if (!deviceBrandAndModel.startsWith(manufacturer)) {
            deviceBrandAndModel = manufacturer + " " + deviceBrandAndModel;
        }
        // The arguments must follow nativeUserAgentFormat's order: OS version, device, package,
        // version, routes version.
        return String.format(nativeUserAgentFormat, osVersion,
                deviceBrandAndModel.toLowerCase(), "com.examplevendor.dejavu", "3.3.0", routesVersion);
    }

    /**
     * 获取 WebView 的 User-Agent
     */
    public static String getWebViewUserAgent() {
        String userAgent = String.format(userAgentFormat,
                "com.examplevendor.dejavu", "3.3.0", getRoutesVersion());
        return userAgent;
    }

    /**
     * 获取当前路由版本
     */
    public static String getRoutesVersion() {
        Routes routes = null;
        if (RouteManager.hasInstance()) {
            routes = RouteManager.getInstance().getCurrentRoutes();
        }
        String version = routes != null ? routes.version : "";
        if (TextUtils.isEmpty(version)) {
            return "0.0.0";
        }
        return version;
    }

    /**
     * 获取路由文件名
     * 版本为空时使用默认文件名
     */
    public static String getRoutesFileName(String version) {
        // A null or empty version gives "routes.json". Otherwise "1.2.0" gives
        // "routes_1.2.0.json".
        if (!TextUtils.isEmpty(version)) {
            return String.format(Locale.getDefault(), "routes_%s.json", version);
        }
        return "routes.json";
    }
}

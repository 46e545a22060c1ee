/*
 * Builds the user-agent strings for native requests and the web view, and names the routes file.
 * Both agents fill fixed templates with the package name, a fixed app version and the routes
 * version from getRoutesVersion. The native agent also carries the Android release and the device
 * name, built as manufacturer plus model unless the model already starts with the manufacturer.
 */
package com.mivotra.dejavu.util;

import android.os.Build;
import android.text.TextUtils;

import com.talderex.rexxar.route.RouteManager;
import com.talderex.rexxar.route.Routes;

import java.util.Locale;

public class RexxarHelper {
    public static String webUserAgentTemplate = "%s android-bookshop/%s rexxar/%s";
    public static String nativeUserAgentTemplate = "dejavu-native android %s %s %s android-bookshop/%s rexxar/%s";

    public static String getNativeUserAgent() {
        String routesVersion = RexxarHelper.getRoutesVersion();
        String versionCode = Build.VERSION.RELEASE;

        String model = android.os.Build.MODEL;
        String manufacturer = android.os.Build.MANUFACTURER;
        String deviceModel = model;
        if (!model.startsWith(manufacturer)) {
            deviceModel = manufacturer + " " + model;
        }
        // Example: "dejavu-native android 13 google pixel 5 com.mivotra.dejavu
        // android-bookshop/2.40.0 rexxar/1.2.3". The first field is the Android release, and the
        // device name is lowercased.
        return String.format(nativeUserAgentTemplate, versionCode, deviceModel.toLowerCase(), "com.mivotra.dejavu", "2.40.0", routesVersion);
    }

    public static String getWebUserAgent() {
        String routesVersion = RexxarHelper.getRoutesVersion();
        return String.format(webUserAgentTemplate, "com.mivotra.dejavu", "2.40.0", routesVersion);
    }

    /**
     * Falls back to "0.0.0" both when RouteManager yields no Routes object and when its version is
     * null or empty, so callers always get a non-empty string.
     */
    public static String getRoutesVersion() {
        String routesVersion = "0.0.0";
        Routes routes = RouteManager.v().y();
        if (routes != null) {
            routesVersion = routes.version;
        }
        if (TextUtils.isEmpty(routesVersion)) {
            routesVersion = "0.0.0";
        }
        return routesVersion;
    }

    /**
     * With the constant shown, this returns "routes_2.40.0.json".
     */
    public static String getRoutesFileName() {
        if (!TextUtils.isEmpty("2.40.0")) {
            return String.format(Locale.getDefault(), "routes_%s.json", "2.40.0");
        }
        return "routes.json";
    }
}

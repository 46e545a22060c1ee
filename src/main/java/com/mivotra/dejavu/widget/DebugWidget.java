/*
 * Lets a page on /widget/debug store a test route URL. In the test environment it also reloads
 * routes from that URL at once.
 */
package com.mivotra.dejavu.widget;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talderex.rexxar.route.RouteManager;
import app.util.RouteUpdateManager;
import app.util.TestEnvUtils;
import app.util.UserAgentUtils;

public class DebugWidget extends BaseWidget {

    @Override
    public String getPath() {
        return "/widget/debug";
    }

    @Override
    public boolean handleUrl(WebView view, String url) {
        if (!matchesPath(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String testRouteUrl = uri.getQueryParameter("routeJsonUrl");
        // Stored on every matching URL, including null when routeJsonUrl is absent.
        TestEnvUtils.setTestRouteUrl(testRouteUrl);
        // Routes are reconfigured only when isTestEnv reports true and a non-empty URL is read
        // back.
        if(TestEnvUtils.isTestEnv()) {
            String value = TestEnvUtils.getTestRouteUrl();
            if (!TextUtils.isEmpty(value)) {
                String routesFile = UserAgentUtils.getRoutesFileName("3.3.0");
                // The same file name is passed for both file arguments.
                RouteManager.RouteConfig routeConfig = new RouteManager.RouteConfig(value, routesFile, routesFile, true);
                RouteManager.setConfig(routeConfig);
                // Triggers a route update with the "force" event right after the config changes.
                RouteUpdateManager.getInstance().onLaunchEvent("force");
            }
        }

        // Claims the URL whatever parameters it holds.
        return true;
    }
}

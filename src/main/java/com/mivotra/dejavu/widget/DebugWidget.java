package com.mivotra.dejavu.widget;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talderex.rexxar.route.RouteManager;
import com.mivotra.dejavu.util.DebugManager;
import com.mivotra.dejavu.util.RexxarHelper;
import com.mivotra.dejavu.util.UpdateManager;

public class DebugWidget extends BaseWidget {

    @Override
    public String getPath() {
        return "/widget/debug";
    }

    /**
     * Every matching URL is claimed. The route URL is stored even outside debug builds, including
     * null when the parameter is absent.
     */
    @Override
    public boolean a(WebView view, String url) {
        if (!matchesPath(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String testRouteUrl = uri.getQueryParameter("routeJsonUrl");
        DebugManager.setTestRouteUrl(testRouteUrl);
        if(DebugManager.isDebug()) {
            String value = DebugManager.getTestRouteUrl();
            // Only in debug and with a non-empty value are routes reconfigured and a forced update
            // started.
            if (!TextUtils.isEmpty(value)) {
                RouteManager.RouteConfig routeConfig = new RouteManager.RouteConfig(value, RexxarHelper.getRoutesFileName(), false);
                RouteManager.n(routeConfig);
                UpdateManager.getInstance().startUpdate("force");
            }
        }

        return true;
    }
}

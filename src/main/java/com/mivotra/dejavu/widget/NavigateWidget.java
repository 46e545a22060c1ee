/*
 * Turns /widget/navigate URLs into page moves on the fragment. A forward payload pushes a page or
 * refreshes the current one, backward pops or goes back, and update replaces the page without a
 * refresh. Each parameter is JSON parsed with Gson into a ForwardPayload or BackwardPayload.
 * Unlike the other widgets, nothing is queued when the fragment is missing or not ready; the
 * request is dropped after a crash-report breadcrumb is logged.
 */
package com.mivotra.dejavu.widget;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talderex.rexxar.route.RouteManager;
import app.fragment.WebviewFragment;
import com.mivotra.dejavu.model.BackwardPayload;
import com.mivotra.dejavu.model.ForwardPayload;
import com.mivotra.dejavu.util.LogConstants;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.view.DejavuWebview;
import app.util.CrashReporter;
import com.google.gson.Gson;

public class NavigateWidget extends BaseWidget {

    private void goBack(BackwardPayload backwardPayload) {
        // The breadcrumb is written before the readiness check, so it also records requests that
        // are then dropped.
        CrashReporter.getInstance().logBreadcrumb(String.format("NavigateWidget backTo %s, %b, %s", backwardPayload.path, backwardPayload.refresh, backwardPayload.callback));
        WebviewFragment fragment = getFragment();
        if(isFragmentReady(fragment)) {
            fragment.popOrBack(backwardPayload);
        }
    }

    private void pushPage(ForwardPayload payload) {
        CrashReporter.getInstance().logBreadcrumb(String.format("NavigateWidget pushTo %s, %s, %b", payload.path, payload.presentMethod, payload.fullscreen));
        WebviewFragment fragment = getFragment();
        if(isFragmentReady(fragment)) {
            fragment.forward(payload);
        }
    }

    /**
     * refresh is true for forwards turned into in-place updates, and false for explicit update
     * payloads.
     */
    private void updatePage(String url, boolean refresh, ForwardPayload payload) {
        CrashReporter.getInstance().logBreadcrumb(String.format("NavigateWidget updateTo %s, %b", url, refresh));

        WebviewFragment fragment = getFragment();
        if(isFragmentReady(fragment)) {
            fragment.updatePage(url, refresh, payload);
        }
    }
    @Override
    public String getPath() {
        return "/widget/navigate";
    }

    @Override
    public boolean handleUrl(WebView view, String url) {
        if (!matchesPath(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String forward = uri.getQueryParameter("forward");
        String update = uri.getQueryParameter("update");
        String backward = uri.getQueryParameter("backward");
        Gson gson = new Gson();
        // Used only for logging, without a null check, so a webview must be set before navigation
        // URLs arrive.
        DejavuWebview webview = getWebview();
        // Parameters are checked in the order forward, backward, update. When several are present,
        // only the first non-empty one acts.
        if (!TextUtils.isEmpty(forward)) {
            ForwardPayload payload = gson.fromJson(forward, ForwardPayload.class);
            LogUtils.logTagged(LogConstants.pageFlowTag, "onEventFromJs " + webview.describe() + " /widget/navigate forward path: " + payload.path);
            // A forward becomes an in-place refresh when isRootPathMatch accepts the path or
            // isHomePage is true. Otherwise a new page is pushed.
            if (!TextUtils.isEmpty(payload.path) && RouteManager.getInstance().isRootPathMatch(payload.path)) {
                updatePage(payload.path, true, payload);
            } else if (payload.isHomePage != null && payload.isHomePage) {
                updatePage(payload.path, true, payload);
            } else {
                pushPage(payload);
            }
            return true;
        } else if (!TextUtils.isEmpty(backward)) {
            BackwardPayload payload = gson.fromJson(backward, BackwardPayload.class);
            LogUtils.logTagged(LogConstants.pageFlowTag, "onEventFromJs " + webview.describe() + " /widget/navigate backward path: " + payload.path + " popToPath:" + payload.popToPath);
            goBack(payload);
            return true;
        } else if (!TextUtils.isEmpty(update)) {
            ForwardPayload payload = gson.fromJson(update, ForwardPayload.class);
            LogUtils.logTagged(LogConstants.pageFlowTag, "onEventFromJs " + webview.describe() + " /widget/navigate update path: " + payload.path);
            // An update never refreshes, unlike a forward that is handled as an update.
            updatePage(payload.path, false, payload);
            return true;
        }

        // When no navigation parameter is non-empty, the URL is left unclaimed.
        return false;
    }
}

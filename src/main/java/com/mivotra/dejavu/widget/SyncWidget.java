/*
 * Reacts to the page's "/widget/sync" ping by stamping the webview with the current time, logging
 * the event and, when asked, recording the ready time. If the init status read at the start was
 * already DONE, the fragment injects the status bar height and loads the "PUSH" page. Otherwise
 * the call only sets the status to DONE, so a later sync performs the load.
 */
package com.mivotra.dejavu.widget;

import android.webkit.WebView;

import com.mivotra.dejavu.fragment.WebviewFragment;
import com.mivotra.dejavu.util.LogConstants;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.view.DejavuWebview;

public class SyncWidget extends BaseWidget {

    @Override
    public boolean handleUrl(WebView view, String url) {
        if (!matchesPath(url)) return false;

        DejavuWebview dejavuWebview = getWebview();
        // Read before anything else so the branch below uses the status as it was when this URL
        // arrived.
        DejavuWebview.InitStatus initStatus = dejavuWebview.getInitStatus();
        // The same timestamp goes to the webview and to recordTime, so both values agree.
        long timestamp = System.currentTimeMillis();
        dejavuWebview.setSyncTimestamp(timestamp);
        LogUtils.logTagged(LogConstants.pageFlowTag, "onWebviewReadySync " + dejavuWebview.getCurrentUrl() + " initStatus:" + initStatus);
        LogManager.getInstance().logStateChange("webview_state_changed", "receive_sync", String.format("webviewId=%s", dejavuWebview.getWebviewId()), dejavuWebview.getLogContext());
        if (dejavuWebview.shouldRecordReadyTime()) {
            LogManager.getInstance().recordTime("WebviewReadyTime", timestamp);
        }
        if (initStatus == DejavuWebview.InitStatus.DONE) {
            WebviewFragment webviewFragment = getFragment();
            if (isFragmentReady(webviewFragment)) {
                webviewFragment.injectStatusBarHeight();
                webviewFragment.loadPage("PUSH", true);
            }
        } else {
            dejavuWebview.setInitStatus(DejavuWebview.InitStatus.DONE);
        }
        // Both branches consume the URL.
        return true;
    }

    @Override
    public String getPath() {
        return "/widget/sync";
    }
}

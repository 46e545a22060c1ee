/*
 * Handles the sync message a page sends when its WebView is ready. It stamps the sync time, logs
 * the page-flow and state-change events, and records launch timing for the root WebView. If
 * initialization had already reached DONE before this message, the fragment re-syncs the status
 * bar height and reloads the page. Otherwise the message itself marks initialization as DONE.
 */
package app.bridge;

import app.fragment.WebviewFragment;

import android.webkit.WebView;

import com.mivotra.dejavu.util.LogConstants;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.view.DejavuWebview;
import com.mivotra.dejavu.widget.BaseWidget;

public class SyncWidgetHandler extends BaseWidget {
    @Override
    public boolean handleUrl(WebView view, String url) {
        if(!matchesPath(url)) {
            return false;
        }

        DejavuWebview webview = getWebview();
        // The status is read before anything changes, so the branch below sees the state from
        // before this sync.
        DejavuWebview.InitStatus originStatus = webview.getInitStatus();
        //onWebviewReady收消息
        long receiveSyncTime = System.currentTimeMillis();
        webview.setSyncTime(receiveSyncTime);
        LogUtils.logTagged(LogConstants.pageFlowTag,
                "onWebviewReadySync " + webview.getPageUrl() +" initStatus:" + originStatus);
        LogManager.getInstance().logEventWithParams("webview_state_changed",
                "receive_sync",
                String.format("webviewId=%s", webview.getWebviewId()),
                webview.getStatsParams());

        if (webview.isRootWebview()) {
            LogManager.getInstance().recordLaunchTime("WebviewReadyTime", receiveSyncTime);
        }
        WebviewFragment fragment;
        if (originStatus == DejavuWebview.InitStatus.DONE) {
            fragment = getFragment();
            if(isFragmentReady(fragment)) {
                fragment.syncStatusBarHeight();
                fragment.loadPage("PUSH", true);
            }
        } else {
            webview.setStatus(DejavuWebview.InitStatus.DONE);
        }
        return true;
    }

    @Override
    public String getPath() {
        return "/widget/sync";
    }
}

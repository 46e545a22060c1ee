package app.bridge;

import app.fragment.WebviewFragment;
import app.util.Analytics;
import app.util.LogCategory;
import app.util.TrackingStub;

import android.webkit.WebView;

import com.mivotra.dejavu.view.DejavuWebview;

public class SyncWidgetHandler extends BaseWidgetHandler {
    @Override
    public boolean handleUrl(WebView view, String url) {
        if(!canHandle(url)) {
            return false;
        }

        DejavuWebview webview = getWebview();
        // The status is read before this sync changes it, and it decides which branch runs below.
        DejavuWebview.InitStatus originStatus = webview.getInitStatus();
        //onWebviewReady收消息
        long receiveSyncTime = System.currentTimeMillis();
        webview.setReceiveSyncTime(receiveSyncTime);
        TrackingStub.trackEvent(LogCategory.pageFlow,
                "onWebviewReadySync " + webview.getPageUrl() +" initStatus:" + originStatus);
        Analytics.getInstance().trackWithMap("webview_state_changed",
                "receive_sync",
                String.format("webviewId=%s", webview.getWebviewId()),
                webview.getTrackingExtras());

        // Launch time is recorded only for the launch webview.
        if (webview.isLaunchWebview()) {
            Analytics.getInstance().recordLaunchTime("WebviewReadyTime", receiveSyncTime);
        }
        WebviewFragment fragment;
        // The first sync only marks the webview DONE. A sync that arrives when the status is
        // already DONE syncs the status bar height and reloads the page.
        if (originStatus == DejavuWebview.InitStatus.DONE) {
            fragment = getFragment();
            if(isFragmentValid(fragment)) {
                fragment.syncStatusBarHeight();
                fragment.loadPage("PUSH", true);
            }
        } else {
            webview.setInitStatus(DejavuWebview.InitStatus.DONE);
        }
        return true;
    }

    @Override
    public String getPath() {
        return "/widget/sync";
    }
}

/*
 * Handles /widget/nav_title URLs by setting the fragment's title from the title parameter, either
 * now or once a fragment is set.
 */
package com.mivotra.dejavu.widget;

import android.net.Uri;
import android.webkit.WebView;

import app.fragment.WebviewFragment;
import com.mivotra.dejavu.util.LogConstants;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.view.DejavuWebview;

public class NavTitleWidget extends BaseWidget {

    @Override
    public String getPath() {
        return "/widget/nav_title";
    }

    @Override
    public boolean handleUrl(WebView view, String url) {
        if (!matchesPath(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        // Null when the URL has no title parameter; it is still passed to setTitle.
        final String title = uri.getQueryParameter("title");
        DejavuWebview webview = getWebview();
        // getWebview is used without a null check, so a webview must be set before this widget
        // receives URLs.
        LogUtils.logTagged(LogConstants.pageFlowTag, "onWebviewNavTitle " + webview.describe());
        WebviewFragment fragment = getFragment();
        if (fragment == null) {
            setPendingAction(new Runnable() {
                @Override
                public void run() {
                    // Reads getFragment when it runs, so it titles whichever fragment is set by
                    // then.
                    getFragment().setTitle(title, null, null);

                }
            });
        } else {
            // A fragment that is set but not ready skips the title change.
            if (isFragmentReady(fragment)) {
                fragment.setTitle(title, null, null);
            }
        }
        return true;
    }
}

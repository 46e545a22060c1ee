/*
 * Gives each URL-handling widget shared state: exact path matching against getPath, the current
 * fragment and webview, and one queued action for when no fragment is set. Subclasses queue work
 * through setPendingAction when getFragment is null, and act directly only when isFragmentReady
 * holds. runPendingAction later runs the queued work and clears it.
 */
package com.mivotra.dejavu.widget;

import android.net.Uri;
import android.text.TextUtils;

import com.talderex.rexxar.view.RexxarWidget;
import app.fragment.WebviewFragment;
import com.mivotra.dejavu.view.DejavuWebview;

public abstract class BaseWidget implements RexxarWidget {
    /**
     * One slot: a new action replaces any earlier action that has not run.
     */
    private Runnable pendingAction;
    private DejavuWebview webview;
    private WebviewFragment fragment;

    /**
     * Compares only the URL's path, and exactly: a path of /widget/config matches a getPath of
     * /widget/config but not /widget/config/. A missing path counts as empty.
     */
    public boolean matchesPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String p = uri.getPath();
        if (p == null) {
            p = "";
        }

        if (!TextUtils.equals(p, getPath())) {
            return false;
        }
        return true;
    }

    public WebviewFragment getFragment() {
        return fragment;
    }

    public DejavuWebview getWebview() {
        return webview;
    }

    public void runPendingAction() {
        if(pendingAction != null) {
            pendingAction.run();
            // Cleared after the action returns, so a later call does not repeat it.
            pendingAction = null;
        }
    }

    public boolean isFragmentReady(WebviewFragment fragment) {
        if(fragment == null) {
            return false;
        }
        // A fragment counts as ready only while it is added and not detached.
        return fragment.isAdded() && !fragment.isDetached();
    }

    public void setPendingAction(Runnable pendingAction) {
        this.pendingAction = pendingAction;
    }

    public void setFragment(WebviewFragment fragment) {
        if(fragment == null) {
            // Clearing the fragment also drops any queued action.
            setPendingAction(null);
        }
        this.fragment = fragment;
    }

    public void setWebview(DejavuWebview webview) {
        this.webview = webview;
    }

    /**
     * The webview is going away: the queued action, the fragment and the webview are dropped.
     */
    public void onDestroy() {
        setPendingAction(null);
        this.fragment = null;
        this.webview = null;
    }
}

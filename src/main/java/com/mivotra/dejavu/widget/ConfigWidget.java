/*
 * Handles /widget/config URLs. rightButton=share shows the fragment's right button, either now or
 * once a fragment is set.
 */
package com.mivotra.dejavu.widget;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import app.fragment.WebviewFragment;

public class ConfigWidget extends BaseWidget {

    @Override
    public String getPath() {
        return "/widget/config";
    }

    @Override
    public boolean handleUrl(WebView view, String url) {
        if (!matchesPath(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String rightButton = uri.getQueryParameter("rightButton");
        if (TextUtils.equals(rightButton, "share")) {
            WebviewFragment fragment = getFragment();
            if(fragment == null) {
                // The Runnable calls getFragment when it runs, so it acts on whichever fragment is
                // set by then.
                setPendingAction(new Runnable() {
                    @Override
                    public void run() {
                        getFragment().showRightButton();
                    }
                });
            } else {
                // A fragment that is set but not ready drops the request, although the URL is
                // still claimed.
                if(isFragmentReady(fragment)) {
                    fragment.showRightButton();
                }
            }
            return true;
        }
        // Any other rightButton value leaves the URL unclaimed.
        return false;
    }
}

/*
 * Handles /widget/keyboard URLs whose method asks to show or hide the soft keyboard. The fragment
 * is called directly when it is ready, and the call is queued while no fragment is set.
 */
package com.mivotra.dejavu.widget;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import app.fragment.WebviewFragment;

public class KeyboardWidget extends BaseWidget {

    @Override
    public String getPath() {
        return "/widget/keyboard";
    }

    @Override
    public boolean handleUrl(WebView view, String url) {
        if (!matchesPath(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String method = uri.getQueryParameter("method");
        if (TextUtils.equals(method, "showKeyboard")) {
            WebviewFragment fragment = getFragment();
            if(fragment == null) {
                // Replaces any queued action, so a hide sent after a queued show leaves only the
                // hide.
                setPendingAction(new Runnable() {
                    @Override
                    public void run() {
                        getFragment().showKeyboard();
                    }
                });
            } else {
                // A fragment that is set but not ready ignores the request; the URL is still
                // claimed.
                if(isFragmentReady(fragment)) {
                    fragment.showKeyboard();
                }
            }
            return true;
        } else if (TextUtils.equals(method, "hideKeyboard")) {
            WebviewFragment fragment = getFragment();
            if(fragment == null) {
                setPendingAction(new Runnable() {
                    @Override
                    public void run() {
                        getFragment().hideKeyboard();
                    }
                });
            } else {
                if(isFragmentReady(fragment)) {
                    fragment.hideKeyboard();
                }
            }
            return true;
        }

        // Any other method, or none, leaves the URL unclaimed.
        return false;
    }
}

/*
 * Claims URLs on /widget/native and does nothing else with them.
 */
package com.mivotra.dejavu.widget;

import android.webkit.WebView;

public class NativeWidget extends BaseWidget {

    @Override
    public String getPath() {
        return "/widget/native";
    }

    @Override
    public boolean handleUrl(WebView view, String url) {
        if (!matchesPath(url)) {
            return false;
        }
        return true;
    }
}

package com.talderex.rexxar.view;

import android.webkit.WebView;

/**
 * Handles the page's navigations to one URL path (e.g. "/widget/nav_title").
 */
public interface RexxarWidget {
    String getPath();

    /**
     * Returns true when it took the URL, so the web view does not load it.
     */
    boolean handleUrl(WebView view, String url);
}

/*
 * Deferred form of a page-config request: when run, it asks the home webview's WebView to evaluate
 * window.configPage with the payload path as a JSON string and hands the result to
 * PageConfigValueCallback, which reads back this task's payload and callback.
 */
package com.mivotra.dejavu.util;

import com.mivotra.dejavu.model.ForwardPayload;
import com.google.gson.Gson;

class PageConfigTask implements Runnable {

    final WebviewManager webviewManager;
    final ForwardPayload payload;
    final PageConfigCallback callback;

    PageConfigTask(WebviewManager webviewManager, final ForwardPayload payload, final PageConfigCallback callback) {
        this.webviewManager = webviewManager;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public void run() {
        webviewManager.homeWebview.getWebViewContainer().getWebView().evaluateJavascript(String.format("window.configPage(%s)", new Gson().toJson(String.valueOf(payload.path))), new PageConfigValueCallback(this));
    }
}

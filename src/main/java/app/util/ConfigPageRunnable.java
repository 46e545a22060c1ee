/*
 * Defers a configPage request until the root webview can run it. run evaluates window.configPage
 * with the payload path quoted as a JSON string literal in the root's inner WebView, and
 * ConfigPageCallback delivers the reply to the stored listener.
 */
package app.util;

import com.mivotra.dejavu.model.ForwardPayload;
import com.mivotra.dejavu.util.PageConfigCallback;

import org.json.JSONObject;

class ConfigPageRunnable implements Runnable {
    final ForwardPayload payload;
    final PageConfigCallback listener;
    final WebViewPool outer;

    ConfigPageRunnable(WebViewPool outer, ForwardPayload payload, PageConfigCallback listener) {
        this.outer = outer;
        this.payload = payload;
        this.listener = listener;
    }

    @Override
    public void run() {
        WebViewPool.getRootWebview(outer).getRexxarView().getWebView().evaluateJavascript(String.format("window.configPage(%s)", JSONObject.quote(payload.path)), new ConfigPageCallback(this));
    }
}

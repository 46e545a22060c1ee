package com.talderex.rexxar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.talderex.rexxar.DebugLogger;

import java.util.Map;

/**
 * A WebView that ignores loads and scripts once it has been destroyed (late callbacks, posted
 * runnables), instead of logging errors or crashing.
 */
public class SafeWebView extends WebView {
    private boolean destroyed = false;

    public SafeWebView(Context context) {
        super(context);
    }

    public SafeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void loadUrl(String url) {
        if (destroyed) {
            DebugLogger.logWarning("loadUrl after destroy " + url);
            return;
        }
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (destroyed) {
            DebugLogger.logWarning("loadUrl after destroy " + url);
            return;
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void evaluateJavascript(String script, android.webkit.ValueCallback<String> resultCallback) {
        if (destroyed) {
            return;
        }
        super.evaluateJavascript(script, resultCallback);
    }

    @Override
    public void reload() {
        if (destroyed) {
            return;
        }
        super.reload();
    }

    @Override
    public void destroy() {
        destroyed = true;
        super.destroy();
    }
}

package com.talderex.rexxar.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.mivotra.dejavu.util.LogUtils;
import com.talderex.rexxar.DebugLogger;

import org.json.JSONObject;

/**
 * The container a page lives in: holds its RexxarWebViewCore and passes loads, widgets, script
 * calls and visibility on to it.
 */
public class RexxarWebView extends FrameLayout {
    public static final String TAG = "RexxarWebView";

    private RexxarWebViewCore core;
    private boolean pageVisible = false;

    public RexxarWebView(Context context) {
        super(context);
        try {
            core = new RexxarWebViewCore(context);
            addView(core, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (RuntimeException e) {
            // The system's WebView can be missing or updating; the container stays empty and
            // hasWebView() says so.
            core = null;
            DebugLogger.breadcrumb("RexxarWebViewCreateFailure");
            DebugLogger.reportException(e);
        }
    }

    /**
     * The core; null when the system WebView could not be created.
     */
    public RexxarWebViewCore getWebView() {
        return core;
    }

    public boolean hasWebView() {
        return core != null && !core.isDestroyed();
    }

    public void loadUri(String uri) {
        if (core != null) {
            core.loadUri(uri);
        }
    }

    public void addRexxarWidget(RexxarWidget widget) {
        if (core != null) {
            core.addRexxarWidget(widget);
        }
    }

    /**
     * Calls window[functionName]() in the page.
     */
    public void callFunction(String functionName) {
        callFunction(functionName, null);
    }

    /**
     * Calls window[functionName](data) in the page, data passed as a string (a JSON text as a
     * rule); without data the function is called with no argument.
     */
    public void callFunction(String functionName, String data) {
        if (core == null || TextUtils.isEmpty(functionName)) {
            return;
        }
        String argument = data == null ? "" : JSONObject.quote(data);
        String script = String.format("window.%s(%s)", functionName, argument);
        LogUtils.info(TAG, core.getLogIndex() + "callFunction " + functionName);
        core.sendJavascript(script);
    }

    /**
     * Remote debugging (chrome://inspect) of the app's web views.
     */
    public void enableDebug(boolean enable) {
        WebView.setWebContentsDebuggingEnabled(enable);
    }

    public boolean isWebViewShowing() {
        return core != null && pageVisible;
    }

    public void onResume() {
        if (core != null) {
            core.onResume();
        }
    }

    public void onPageVisible() {
        pageVisible = true;
        if (core != null) {
            core.onResume();
        }
    }

    public void onPageInvisible() {
        pageVisible = false;
        if (core != null) {
            core.onPause();
        }
    }

    public long getLatestLoadUrlTime() {
        return core != null ? core.getLatestLoadUrlTime() : 0;
    }

    public void setLogIndex(int index) {
        if (core != null) {
            core.setLogIndex(index);
        }
    }

    public void setWebViewScrollListener(RexxarWebViewCore.WebViewScrollListener listener) {
        if (core != null) {
            core.setWebViewScrollListener(listener);
        }
    }
}

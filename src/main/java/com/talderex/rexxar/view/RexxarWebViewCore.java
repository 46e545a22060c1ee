package com.talderex.rexxar.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivotra.dejavu.util.LogUtils;
import com.talderex.rexxar.DebugLogger;
import com.talderex.rexxar.dsbridge.DWebView;
import com.talderex.rexxar.route.Route;
import com.talderex.rexxar.route.RouteManager;
import com.talderex.rexxar.route.Routes;
import com.talderex.rexxar.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import routecache.CacheEntry;
import routecache.ImageCache;

/**
 * The web view of a hybrid page. A page URI ("dejavu://mivotra.com/...") is loaded through its
 * route: the route's file, told the URI in its "uri" parameter. Route files are served from
 * memory or the route cache (or the preset copies) when they are there, from the network
 * otherwise. Navigations go to the registered widgets first.
 */
public class RexxarWebViewCore extends DWebView {
    public static final String TAG = "RexxarWebViewCore";

    public interface WebViewScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /** Schemes the web view loads itself. */
    private static final Set<String> WEB_VIEW_SCHEMES = new HashSet<>(Arrays.asList(
            "http", "https", "about", "data", "blob", "javascript", "file"));

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("woff", "font/woff");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("ttf", "font/ttf");
    }

    /** How long loadUri waits at most for the route table being read: 30 x 100 ms. */
    private static final int ROUTES_WAIT_STEPS = 30;
    private static final long ROUTES_WAIT_STEP_MS = 100;

    private final List<RexxarWidget> widgets = new ArrayList<>();
    private WebViewScrollListener scrollListener;
    private String defaultUserAgent;
    private volatile long latestLoadUrlTime = 0;

    public RexxarWebViewCore(Context context) {
        super(context);
        setupSettings();
        setWebViewClient(new RexxarWebViewClient());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        defaultUserAgent = settings.getUserAgentString();
        applyUserAgent();
    }

    /**
     * The web view's own user agent with the app's part (DebugLogger) appended. Applied again at
     * each load, since the app's part carries the routes version.
     */
    private void applyUserAgent() {
        String suffix = DebugLogger.getUserAgentSuffix();
        String base = defaultUserAgent == null ? "" : defaultUserAgent;
        String ua = TextUtils.isEmpty(suffix) ? base : (base + " " + suffix).trim();
        if (!TextUtils.equals(getSettings().getUserAgentString(), ua)) {
            getSettings().setUserAgentString(ua);
        }
    }

    public void setLogIndex(int index) {
        this.webViewId = index;
    }

    public void addRexxarWidget(RexxarWidget widget) {
        if (widget != null && !widgets.contains(widget)) {
            widgets.add(widget);
        }
    }

    public void setWebViewScrollListener(WebViewScrollListener listener) {
        this.scrollListener = listener;
    }

    public long getLatestLoadUrlTime() {
        return latestLoadUrlTime;
    }

    /**
     * Loads a page URI through its route, or an http(s) URL that no route claims as it is.
     * Returns false when there is nothing to load (no route, not a web URL).
     */
    public boolean loadUri(String uri) {
        return loadUri(uri, 0);
    }

    private boolean loadUri(final String uri, final int attempt) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        RouteManager manager = RouteManager.getInstance();
        Route route = manager.matchRoute(uri);
        if (route == null && !isWebUrl(uri) && manager.getCurrentRoutes() == null
                && attempt < ROUTES_WAIT_STEPS) {
            // The route table is still being read (RouteManager's first use loads it in the
            // background): try again shortly.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUri(uri, attempt + 1);
                }
            }, ROUTES_WAIT_STEP_MS);
            return true;
        }
        String url;
        if (route != null && !TextUtils.isEmpty(route.remoteFile)) {
            url = routeFileUrl(route.remoteFile) + "?uri=" + Uri.encode(uri);
        } else if (isWebUrl(uri)) {
            url = uri;
        } else {
            DebugLogger.logWarning("RexxarNoRoute " + uri);
            LogUtils.error(TAG, "no route for " + uri);
            return false;
        }
        LogUtils.info(TAG, getLogIndex() + "loadUri " + uri + " -> " + url);
        applyUserAgent();
        latestLoadUrlTime = System.currentTimeMillis();
        loadUrl(url);
        return true;
    }

    /**
     * The route file's URL, or its copy on the local server (same path) while that is on.
     */
    static String routeFileUrl(String remoteFile) {
        if (!DebugLogger.isLocalServerEnabled()) {
            return remoteFile;
        }
        String server = DebugLogger.getLocalServer().trim();
        if (!server.contains("://")) {
            server = "http://" + server;
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        String path = Uri.parse(remoteFile).getPath();
        return server + (path == null ? "" : path);
    }

    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * The widget registered for the URL takes it. A URL of a scheme the web view cannot load (the
     * app's "dejavu:", other apps') that no widget takes is dropped rather than shown as an error
     * page.
     */
    boolean handleUrl(WebView view, String url) {
        for (RexxarWidget widget : new ArrayList<>(widgets)) {
            try {
                if (widget.handleUrl(view, url)) {
                    return true;
                }
            } catch (Exception e) {
                DebugLogger.reportException(e);
            }
        }
        String scheme = TextUtils.isEmpty(url) ? null : Uri.parse(url).getScheme();
        if (scheme != null && !WEB_VIEW_SCHEMES.contains(scheme.toLowerCase(Locale.ROOT))) {
            DebugLogger.logWarning("RexxarUnhandledUrl " + url);
            return true;
        }
        return false;
    }

    /**
     * A route file from memory, the route cache or the preset copies; null for the network.
     */
    WebResourceResponse interceptRequest(String url) {
        if (TextUtils.isEmpty(url) || !isWebUrl(url)) {
            return null;
        }
        String fileUrl = stripQuery(url);
        CacheEntry entry = RouteManager.getInstance().getPreparedCache(fileUrl);
        String from = "memory";
        if (entry == null || !entry.exists()) {
            // The route cache names files by their last path segment, so only the files that
            // the route table names are looked up there.
            if (!isRouteFile(fileUrl)) {
                return null;
            }
            entry = ImageCache.getInstance().getCachedEntry(fileUrl);
            from = "cache";
            if (entry == null || !entry.isValid()) {
                entry = ImageCache.getInstance().getPresetEntry(fileUrl);
                from = "preset";
            }
            if (entry == null || !entry.isValid()) {
                return null;
            }
        }
        byte[] bytes = readEntry(entry);
        if (bytes == null) {
            return null;
        }
        LogUtils.info(TAG, getLogIndex() + "serve " + from + " " + fileUrl);
        WebResourceResponse response = new WebResourceResponse(mimeType(fileUrl), "UTF-8",
                new ByteArrayInputStream(bytes));
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "no-cache");
        response.setResponseHeaders(headers);
        return response;
    }

    /**
     * The entry's bytes. Memory entries are served again and again, so the stream is rewound
     * first and left rewound.
     */
    private static byte[] readEntry(CacheEntry entry) {
        synchronized (entry) {
            InputStream in = entry.inputStream;
            try {
                if (in.markSupported()) {
                    in.reset();
                }
                byte[] bytes = StreamUtils.readBytes(in);
                if (in.markSupported()) {
                    in.reset();
                }
                return bytes;
            } catch (IOException e) {
                DebugLogger.reportException(e);
                return null;
            }
        }
    }

    private static boolean isRouteFile(String fileUrl) {
        Routes routes = RouteManager.getInstance().getCurrentRoutes();
        return routes != null && ImageCache.remoteFiles(routes).contains(fileUrl);
    }

    private static String stripQuery(String url) {
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }

    private static String mimeType(String url) {
        String path = Uri.parse(url).getPath();
        String extension = "";
        if (path != null && path.lastIndexOf('.') > path.lastIndexOf('/')) {
            extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        }
        String type = MIME_TYPES.get(extension);
        return type != null ? type : "application/octet-stream";
    }

    public class RexxarWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (request == null || request.getUrl() == null
                    || !"GET".equalsIgnoreCase(request.getMethod())) {
                return null;
            }
            return interceptRequest(request.getUrl().toString());
        }
    }
}

/*
 * Keeps a process-wide pool of DejavuWebview instances (one home webview, a list in use and an
 * idle list) and routes JS callbacks, broadcasts and page-config requests to them.
 * prepareWebviews, reached through initWithContext, must run first, since most methods dereference
 * homeWebview. obtainWebview moves webviews from idle to used, holding the used list near three by
 * recycling the oldest, and recycleWebview releases them back to idle. A separate set of webview
 * ids tracks which loaded webviews are still outstanding, and a static JSON object holds string
 * key/value data with a count of distinct keys.
 */
package com.mivotra.dejavu.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.talderex.rexxar.route.RouteManager;
import com.mivotra.dejavu.model.ForwardPayload;
import com.mivotra.dejavu.view.DejavuWebview;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WebviewManager {
    public static final String TAG = "WebviewManager";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    private static volatile WebviewManager instance;
    private Context context;
    /**
     * Webviews handed out by obtainWebview; the entry at index 0 is the one recycled when room is
     * needed.
     */
    private List<DejavuWebview> usedWebviews = new ArrayList<>();
    /**
     * Pool that obtainWebview takes from at index 0; recycled webviews are appended at the end.
     */
    private List<DejavuWebview> idleWebviews = new ArrayList<>();
    /**
     * Set by prepareWebviews and never added to either list, so every lookup checks it separately
     * before the lists.
     */
    DejavuWebview homeWebview;
    /**
     * Number of distinct keys in bridgeData, kept in step under the bridgeData lock; it belongs to
     * the instance while bridgeData is static.
     */
    private int dataCount = 0;

    // 当前webview的ids
    HashSet<Integer> webviewIds = new HashSet<>();
    // 标记webviewIds是不是ready
    boolean idsReady = false;

    /**
     * Static store behind the bridge-data methods; every access to it locks on this object.
     */
    private static JsonObject bridgeData = new JsonObject();

    private WebviewManager() {}

    /**
     * 单例类实例化
     */
    public static WebviewManager getInstance() {
        if(instance == null) {
            synchronized (WebviewManager.class) {
                // The second check inside the lock stops two threads that both saw null from
                // creating two managers.
                if(instance == null) {
                    instance = new WebviewManager();
                }
            }
        }
        return instance;
    }

    public void initWithContext(Context context) {
        // Must run before the other methods; this context is reused for every webview created
        // later by prepareWebviews and addIdleWebview.
        this.context = context;
        prepareWebviews();
    }

    /**
     * Delivers the callback to the webview whose id matches and whose status is DONE, trying home,
     * then used, then idle. If nothing matches, the call is dropped. Example: id 7 belonging to a
     * used webview still loading is skipped and nothing runs.
     */
    public void evaluateCallback(final String callbackName, int webviewId, String data) {
        LogUtils.logTagged(TAG, "evaluateCallback callbackName:" + callbackName + " webviewId:" + webviewId + " data:" + data);
        if (webviewId == homeWebview.getWebviewId() && homeWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
            homeWebview.evaluateCallback(callbackName, data);
            return;
        }

        for (DejavuWebview usedWebview : usedWebviews) {
            if (webviewId == usedWebview.getWebviewId() && usedWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
                usedWebview.evaluateCallback(callbackName, data);
                return;
            }
        }

        for (DejavuWebview idleWebview : idleWebviews) {
            LogUtils.logTagged(TAG, idleWebview.getWebviewId() + " " + idleWebview.getInitStatus());
            if (webviewId == idleWebview.getWebviewId() && idleWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
                idleWebview.evaluateCallback(callbackName, data);
                return;
            }
        }
    }

    /**
     * Same lookup order and DONE check as evaluateCallback, but calls invokeCallback on the match;
     * the data and id parameters come in the opposite order.
     */
    public void invokeCallback(final String callbackName, String data, int webviewId) {
        if (webviewId == homeWebview.getWebviewId() && homeWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
            homeWebview.invokeCallback(callbackName, data);
            return;
        }

        for (DejavuWebview usedWebview : usedWebviews) {
            if (webviewId == usedWebview.getWebviewId() && usedWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
                usedWebview.invokeCallback(callbackName, data);
                return;
            }
        }

        for (DejavuWebview idleWebview : idleWebviews) {
            LogUtils.logTagged(TAG, idleWebview.getWebviewId() + " " + idleWebview.getInitStatus());
            if (webviewId == idleWebview.getWebviewId() && idleWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
                idleWebview.invokeCallback(callbackName, data);
                return;
            }
        }
    }

    /**
     * 初始化Webview，Home和三个idle Webview
     */
    public void prepareWebviews() {
        SentryManager.getInstance().logBreadcrumb("PrepareWebviews");
        // Only the idle list is cleared; usedWebviews keeps its entries, and the previous home
        // webview is replaced without being released here.
        idleWebviews.clear();
        homeWebview = new DejavuWebview();
        homeWebview.init(this.context);
        homeWebview.setHome(true);

        // Three idle webviews are created but not loaded; only the home webview starts loading
        // below, and idle ones wait for preloadWebview.
        for(int i = 3; i > 0; --i){
            addIdleWebview();
        }

        preloadHomeWebview();
    }

    private void preloadHomeWebview() {
        if (homeWebview == null) {
            return;
        }

        // Loading only from NONE keeps a repeated call from restarting a home webview that is
        // already loading or done.
        if (homeWebview.getInitStatus() == DejavuWebview.InitStatus.NONE) {
            SentryManager.getInstance().logBreadcrumb("PreloadHomeWebview");
            homeWebview.load();
        }
    }

    public void recycleWebview(DejavuWebview webview) {
        // Same class-level lock as obtainWebview, which calls this while already holding it; Java
        // monitors are reentrant, so that nested entry does not block.
        synchronized (WebviewManager.class){
            if(webview == null){
                return;
            }

            // The home webview is released but stays in homeWebview and never enters the idle
            // list.
            if (webview.isHome()) {
                SentryManager.getInstance().logBreadcrumb("releaseHomeWebView");
                webview.release();
            } else {
                int index = usedWebviews.indexOf(webview);
                // A webview not in usedWebviews, including one already recycled, is ignored, so
                // recycling twice cannot put a duplicate into the idle list.
                if(index < 0){
                    return;
                }

                webview.release();
                usedWebviews.remove(index);
                idleWebviews.add(webview);
            }

        }
    }

    public void reloadAllWebviews() {
        if (homeWebview != null) {
            // The home webview reloads whatever its status, unlike the pooled ones below.
            homeWebview.load();
        }

        SentryManager.getInstance().logBreadcrumb("ReloadUrlAllWebviews");

        for (int i = 0; i < usedWebviews.size(); ++i) {
            DejavuWebview webview = usedWebviews.get(i);
            // Webviews still in NONE were never loaded and are left for preloadWebview, so only
            // ones that had begun loading are restarted.
            if (webview != null && webview.getInitStatus() != DejavuWebview.InitStatus.NONE) {
                webview.load();
            }
        }
        for (int i = 0; i < idleWebviews.size(); ++i) {
            DejavuWebview webview = idleWebviews.get(i);
            if (webview != null && webview.getInitStatus() != DejavuWebview.InitStatus.NONE) {
                webview.load();
            }
        }
    }

    /**
     * 从池中取出一个webview，isHome时返回home webview
     */
    public DejavuWebview obtainWebview(int lid, boolean isHome){
        SentryManager.getInstance().logBreadcrumb("WebviewManagerGet before " + usedWebviews.size() + " " + idleWebviews.size() + " " + lid);
        synchronized (WebviewManager.class) {
            // For the home case the home webview is released through recycleWebview and the same
            // instance is returned to the caller.
            if (isHome) {
                DejavuWebview ret = homeWebview;
                recycleWebview(homeWebview);
                return ret;
            } else {
                int usedNum = usedWebviews.size();
                // Guarantees that idleWebviews.get(0) below has an entry: with fewer than three in
                // use a new idle webview is made; otherwise the oldest used one at index 0 is
                // released and moved to idle.
                if(idleWebviews.size() == 0){
                    if (usedNum < 3) {
                        addIdleWebview();
                    } else {    // 这个时候强制回收used的第一个
                        DejavuWebview deleteWebview = usedWebviews.get(0);
                        recycleWebview(deleteWebview);
                    }
                }
                DejavuWebview ret = idleWebviews.get(0);
                idleWebviews.remove(0);
                // lid 1 appends to the end; any other lid inserts at the front, which makes the
                // new webview the next one to be recycled.
                if (lid == 1) {
                    usedWebviews.add(ret);
                } else {
                    usedWebviews.add(0, ret);
                }

                // True only when usedNum was 2 and lid is 1. Example: two in use and lid 1, so the
                // new webview is appended, three are in use, and the one at index 0 is recycled
                // back to idle, leaving two.
                if (3 - usedNum == 1 && lid == 1) {
                    DejavuWebview deleteWebview = usedWebviews.get(0);
                    recycleWebview(deleteWebview);
                }

                return ret;
            }
        }
    }

    /**
     * The Webview's role is broadcaster
     */
    public void broadcastAction(String action, String data, DejavuWebview webview) {
        // Every DONE webview except the sender, matched by id, gets _webviewDejavu.receiveAction
        // with the action as its one argument.
        Object[] params = new Object[] {action};
        if (webview.getWebviewId() != homeWebview.getWebviewId() && homeWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
            homeWebview.callJs("_webviewDejavu.receiveAction", params);
        }

        for (DejavuWebview usedWebview : usedWebviews) {
            if (webview.getWebviewId() != usedWebview.getWebviewId() && usedWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
                usedWebview.callJs("_webviewDejavu.receiveAction", params);
            }
        }

        for (DejavuWebview idleWebview : idleWebviews) {
            if (webview.getWebviewId() != idleWebview.getWebviewId() && idleWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
                idleWebview.callJs("_webviewDejavu.receiveAction", params);
            }
        }
    }

    public void broadcastUnreadMsg(String msg) {
        // With no sender to skip, every DONE webview receives the message, and null entries or a
        // null home webview are passed over.
        Object[] params = new Object[] {msg};
        if (homeWebview != null && homeWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
            homeWebview.callJs("_webviewDejavu.onQiyuUnreadMsg", params);
        }

        for (DejavuWebview usedWebview : usedWebviews) {
            if (usedWebview != null && usedWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
                usedWebview.callJs("_webviewDejavu.onQiyuUnreadMsg", params);
            }
        }

        for (DejavuWebview idleWebview : idleWebviews) {
            if (idleWebview != null && idleWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
                idleWebview.callJs("_webviewDejavu.onQiyuUnreadMsg", params);
            }
        }
    }

    public boolean isHomeWebviewReady() {
        if (homeWebview == null) {
            return false;
        }

        // False before prepareWebviews has made the home webview; after that, the webview's own
        // readiness decides.
        return homeWebview.isReady();
    }

    public synchronized String getWebviewIdsString() {
        // Joins the ids with a dash, e.g. {3, 5} gives 3-5; HashSet iteration order is
        // unspecified, so the order can vary.
        return TextUtils.join("-", webviewIds);
    }

    private void addIdleWebview() {
        // The webview is built and initialised outside the lock; only the list insertion is
        // guarded.
        DejavuWebview webview = new DejavuWebview();
        webview.init(this.context);
        synchronized (WebviewManager.class) {
            idleWebviews.add(webview);
        }
    }

    /**
     * 重置所有webview的ua
     */
    public void resetUserAgents() {
        // Unlike reloadAllWebviews, every webview gets the new user agent regardless of its load
        // status.
        if (homeWebview != null) {
            homeWebview.updateUserAgent();
        }

        SentryManager.getInstance().logBreadcrumb("ResetAllWebviewUA");

        for (int i = 0; i < usedWebviews.size(); ++i) {
            DejavuWebview webview = usedWebviews.get(i);
            if (webview != null) {
                webview.updateUserAgent();
            }
        }
        for (int i = 0; i < idleWebviews.size(); ++i) {
            DejavuWebview webview = idleWebviews.get(i);
            if (webview != null) {
                webview.updateUserAgent();
            }
        }
    }

    /**
     * Makes isIdle false until refreshWebviewIds finds at least one id again.
     */
    public synchronized void markNotReady() {
        idsReady = false;
    }

    public boolean isWebviewLoaded(DejavuWebview webview) {
        // Expects a non-null webview; DONE alone is not enough, since configPage needs the
        // container and its WebView to run script.
        return webview.getInitStatus() == DejavuWebview.InitStatus.DONE &&
                webview.getWebViewContainer() != null &&
                webview.getWebViewContainer().getWebView() != null;
    }

    /**
     * Takes a snapshot of the ids of every webview that has left NONE, across home, used and idle;
     * removeWebviewId later crosses these off.
     */
    public synchronized void refreshWebviewIds() {
        webviewIds.clear();
        if (homeWebview != null && homeWebview.getInitStatus() != DejavuWebview.InitStatus.NONE) {
            webviewIds.add(homeWebview.getWebviewId());
        }
        for (int i = 0; i < usedWebviews.size(); ++i) {
            DejavuWebview webview = usedWebviews.get(i);
            if (webview != null && webview.getInitStatus() != DejavuWebview.InitStatus.NONE) {
                webviewIds.add(webview.getWebviewId());
            }
        }
        for (int i = 0; i < idleWebviews.size(); ++i) {
            DejavuWebview webview = idleWebviews.get(i);
            if (webview != null && webview.getInitStatus() != DejavuWebview.InitStatus.NONE) {
                webviewIds.add(webview.getWebviewId());
            }
        }

        // idsReady is set only when the snapshot holds at least one id, so isIdle cannot report
        // idle from an empty refresh.
        if (webviewIds.size() > 0) {
            idsReady = true;
        } else {
            idsReady = false;
        }

    }

    public synchronized void removeWebviewId(String id) {
        // isDigitsOnly accepts the empty string and digit strings too large for an int, e.g.
        // 99999999999; Integer.valueOf then throws NumberFormatException, which is caught so the
        // set is left unchanged.
        if (!TextUtils.isDigitsOnly(id)) {
            return;
        }
        try {
            webviewIds.remove(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            return;
        }
    }

    public synchronized boolean isIdle() {
        // Idle means every id from the last refresh has been removed. Example: a refresh finds {1,
        // 2} and sets idsReady; removing "1" and "2" empties the set, so this returns true until
        // markNotReady or the next refresh.
        return webviewIds.isEmpty() && idsReady;
    }

    public synchronized boolean isWebviewIdPresent(String id) {
        // Same parsing rules as removeWebviewId: ids that are empty, hold a non-digit or overflow
        // an int are reported absent.
        if (!TextUtils.isDigitsOnly(id)) {
            return false;
        }

        try {
            return webviewIds.contains(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void preloadWebview() {
        // Preloads at most one webview per call, and only the first idle one; if that one has
        // already started loading, nothing happens.
        if (idleWebviews.size() == 0) {
            return;
        }

        DejavuWebview webview = idleWebviews.get(0);
        if (webview != null && webview.getInitStatus() == DejavuWebview.InitStatus.NONE) {
            SentryManager.getInstance().logBreadcrumb("PreloadWebview");
            webview.load();
        }
    }

    public void setBridgeData(String key, String value) {
        synchronized (bridgeData) {
            // dataCount counts distinct keys: setting key a twice leaves it at 1, because the
            // second call only overwrites.
            if (!bridgeData.has(key)) {
                ++dataCount;
            }
            // A null value is stored as JSON null and still counts as a key.
            bridgeData.addProperty(key, value);
            LogUtils.logTagged("DsBridge", "BridgeModel setData count:"+ dataCount + " key:" + key + " value:" + value);
        }
    }

    public String getBridgeData(String key) {
        synchronized (bridgeData) {
            JsonElement element = bridgeData.get(key);
            // A missing key and a key stored as JSON null both yield null.
            String v = element == null || element.isJsonNull() ? null : element.getAsString();
            LogUtils.logTagged("DsBridge", "BridgeModel getData count:" + dataCount + " key:" + key + " value:" + v);
            return v;
        }
    }

    public void removeBridgeData(String key) {
        synchronized (bridgeData) {
            // Decrements only for a key that exists, so removing an unknown key keeps the count
            // equal to the real number of keys.
            if (bridgeData.has(key)) {
                --dataCount;
            }
            bridgeData.remove(key);
            LogUtils.logTagged("DsBridge", "BridgeModel removeData count:"+ dataCount + " key:" + key);
        }
    }

    public void clearBridgeData() {
        synchronized (bridgeData) {
            Set<String> keys = bridgeData.keySet();
            ArrayList<String> keysToRemove = new ArrayList<>();
            // The keys are copied first because keySet is a live view of the object, and removing
            // entries while iterating over it would fail.
            keysToRemove.addAll(keys);
            for (String key: keysToRemove) {
                bridgeData.remove(key);
            }
            dataCount = 0;
            LogUtils.logTagged("DsBridge", "BridgeModel clearData count:" + dataCount );
        }
    }

    public int getBridgeDataCount() {
        synchronized (bridgeData) {
            LogUtils.logTagged("DsBridge", "BridgeModel getDataCount count:" + dataCount );
            return dataCount;
        }
    }

    public void configPage(final ForwardPayload payload, final PageConfigCallback callback) {
        // isHomePage is filled from RouteManager.v().C(path) only when unset, so a value set by
        // the caller is kept; the caller's payload object is modified.
        if (payload != null && payload.isHomePage == null) {
            payload.isHomePage = RouteManager.v().C(payload.path);
        }

        // There are three cases. A fully loaded home webview runs the config script now. One not
        // yet DONE defers the same work to PageConfigTask through whenReady. One that is DONE but
        // lacks a container or WebView passes the payload on unchanged and logs the event.
        if (isWebviewLoaded(homeWebview)) {
            // The path becomes a JSON string literal. A path a/b gives window.configPage("a/b"),
            // and a null path becomes the text null, so the script receives
            // window.configPage("null").
            homeWebview.getWebViewContainer().getWebView().evaluateJavascript(String.format("window.configPage(%s)", new Gson().toJson(String.valueOf(payload == null ? null : payload.path))), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtils.logTagged("debugConfig", "onReceiveValue:" + value);
                    ForwardPayload payloadTemp = null;
                    // An empty result, or a JS null that Gson reads as null, falls back to the
                    // original payload, as does unparseable JSON.
                    if (!TextUtils.isEmpty(value)) {
                        try {
                            payloadTemp = new Gson().fromJson(value, ForwardPayload.class);
                            if (payloadTemp != null && payloadTemp.isHomePage == null) {
                                payloadTemp.isHomePage = RouteManager.v().C(payloadTemp.path);
                            }
                        } catch (JsonSyntaxException e) {
                            payloadTemp = null;
                        }
                    }
                    if (payloadTemp != null) {
                        callback.onForwardPayload(payloadTemp);
                    } else {
                        callback.onForwardPayload(payload);
                    }
                }
            });
        } else if (homeWebview.getInitStatus() != DejavuWebview.InitStatus.DONE) {
            // PageConfigTask repeats this flow once the home webview is ready, and its result is
            // read by PageConfigValueCallback.
            homeWebview.whenReady(new PageConfigTask(this, payload, callback));
        } else {
            callback.onForwardPayload(payload);
            // log event
            LogManager.getInstance().logEvent(AliyunLogConstants.APP_EXCEPTION, "pageConfigNoWorkingWebview", payload.toString());
        }
    }
}

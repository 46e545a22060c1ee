/*
 * Keeps one process-wide pool of DejavuWebview instances: a root webview kept apart, plus active
 * and idle lists between which acquireWebview and releaseWebview move webviews. The context must
 * be set before any webview is created, and prepareNormalWebviews prepares the root first and then
 * fills the idle list. The broadcast and dispatch methods reach only webviews whose init status is
 * DONE, matching targets by webview id. A static JsonObject, guarded by its own lock, serves as a
 * shared string key-value store with a running count, and a separate set holds a snapshot of live
 * webview ids.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.talderex.rexxar.dsbridge.DWebView;
import com.talderex.rexxar.route.RouteManager;
import com.mivotra.dejavu.model.ForwardPayload;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.PageConfigCallback;
import com.mivotra.dejavu.view.DejavuWebview;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WebViewPool {
    /**
     * Webviews handed out by acquireWebview; position decides whether one joins at the end or the
     * front, and index 0 is the one released first when room is needed.
     */
    private List activeWebviews = new ArrayList<>();
    /**
     * Webviews ready to hand out; released webviews are appended here after being reset.
     */
    private List idleWebviews = new ArrayList<>();
    private Context context;
    private DejavuWebview rootWebview;
    /**
     * Set once prepareNormalWebviews has filled the idle list, so later calls return early.
     */
    private boolean normalWebviewsReady = false;
    /**
     * acquireWebview compares counts against maxWebviews - 1, which is 3.
     */
    public final int maxWebviews = 4;
    /**
     * Number of idle webviews that prepareNormalWebviews creates.
     */
    public final int minWebviews = 3;
    public static final String TAG = "Y";
    /**
     * Shared by the bridge store methods, each of which locks on this object rather than on the
     * pool or its class.
     */
    private static JsonObject bridgeData = new JsonObject();
    /**
     * Number of keys in bridgeData; setData and removeData change it only when a key is added or
     * actually removed.
     */
    private int dataCount = 0;
    /**
     * Snapshot of webview ids built by refreshWebviewIds and shrunk by removeWebviewId.
     */
    HashSet webviewIds = new HashSet<Integer>();
    /**
     * True once a refresh found at least one id; isIdle needs it so an empty set before any
     * refresh does not count as idle.
     */
    boolean hasWebviewIds = false;
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built pool.
     */
    private static volatile WebViewPool instance;

    /**
     * Private so getInstance is the only way to obtain the pool.
     */
    private WebViewPool() {

    }

    /**
     * Package-level accessor that lets ConfigPageRunnable reach the private root webview.
     */
    static DejavuWebview getRootWebview(WebViewPool pool) {
        return pool.rootWebview;
    }

    /**
     * init runs outside the class lock; only adding to the idle list is guarded.
     */
    private void createIdleWebview() {
        DejavuWebview webview = new DejavuWebview();
        webview.init(context);
        synchronized (WebViewPool.class) {
            idleWebviews.add(webview);
        }
    }

    /**
     * Checks without the lock first, then again under it, so threads racing here create only one
     * pool.
     */
    public static WebViewPool getInstance() {
        if (instance == null) {
            synchronized (WebViewPool.class) {
                if (instance == null) {
                    instance = new WebViewPool();
                }
            }
        }

        return instance;
    }

    /**
     * Only a root still in NONE status starts loading its default URL, so repeated calls do not
     * reload it.
     */
    private void preloadRootWebview() {
        if (rootWebview == null) {
            return;
        }

        if (rootWebview.getInitStatus() == DejavuWebview.InitStatus.NONE) {
            CrashReporter.getInstance().setUserTag("PreloadHomeWebview");
            rootWebview.loadDefaultUrl();
        }
    }

    /**
     * Runs once, because a non-null root ends it early. Clearing the idle list first drops any
     * idle webviews made before the root, and the new root is flagged as root before it starts
     * preloading.
     */
    public void prepareRootWebview() {
        if (rootWebview != null) {
            return;
        }

        CrashReporter.getInstance().setUserTag("prepareRootWebview");
        LogUtils.logTagged(TAG, "prepareRootWebview");

        idleWebviews.clear();
        rootWebview = new DejavuWebview();
        rootWebview.init(context);
        rootWebview.setRootWebview(true);
        preloadRootWebview();
    }

    /**
     * Runs under the class lock; Java monitors are reentrant, so acquireWebview can call this
     * while already holding it.
     */
    public void releaseWebview(DejavuWebview webview) {
        synchronized (WebViewPool.class) {
            if (webview == null) {
                return;
            }

            // The root is only reset and never enters either list.
            if (webview.isRootWebview()) {
                CrashReporter.getInstance().setUserTag("releaseHomeWebView");
                webview.onWebviewReset();
                return;
            }

            // A webview not in the active list, including one already idle, is left untouched, so
            // a second release of the same webview does nothing.
            int index = activeWebviews.indexOf(webview);
            if (index < 0) {
                return;
            }
            // The reset happens before the move, so a webview is reset before it can be taken from
            // the idle list again.
            webview.onWebviewReset();
            activeWebviews.remove(index);
            idleWebviews.add(webview);
        }
    }

    /**
     * The root reloads whatever its status; pooled webviews reload only if they have left NONE, so
     * untouched ones stay unloaded.
     */
    public void reloadAllWebviews() {
        if (rootWebview != null) {
            rootWebview.loadDefaultUrl();
        }

        CrashReporter.getInstance().setUserTag("ReloadUrlAllWebviews");

        for (int i = 0; i < activeWebviews.size(); i++) {
            DejavuWebview webview = (DejavuWebview) activeWebviews.get(i);
            if (webview == null || webview.getInitStatus() == DejavuWebview.InitStatus.NONE) {
                continue;
            }

            webview.loadDefaultUrl();
        }

        for (int i = 0; i < idleWebviews.size(); i++) {
            DejavuWebview webview = (DejavuWebview) idleWebviews.get(i);
            if (webview == null || webview.getInitStatus() == DejavuWebview.InitStatus.NONE) {
                continue;
            }

            webview.loadDefaultUrl();
        }
    }

    /**
     * Decrements only for a key that exists, so removing a missing key leaves the count correct.
     */
    public void removeData(String key) {
        synchronized (WebViewPool.bridgeData) {
            if (bridgeData.has(key)) {
                --dataCount;
            }
            bridgeData.remove(key);
            LogUtils.logTagged("DsBridge", "BridgeModel removeData count:" + dataCount + " key:" + key);
        }
    }

    /**
     * Clearing the flag keeps isIdle false until the next refresh finds ids.
     */
    public synchronized void resetIdsFlag() {
        hasWebviewIds = false;
    }

    /**
     * Example: setData("a","1") then setData("a","2") leaves one key with value "2" and a count of
     * 1, since only a new key raises the count.
     */
    public void setData(String key, String value) {
        synchronized (WebViewPool.bridgeData) {
            if (!bridgeData.has(key)) {
                ++dataCount;
            }
            bridgeData.addProperty(key, value);
            LogUtils.logTagged("DsBridge", "BridgeModel setData count:" + dataCount + " key:" + key + " value:" + value);
        }
    }

    /**
     * Sends the action's json to every fully loaded webview except the sender, matched by id.
     * rootWebview and webview must both be non-null here.
     */
    public void broadcastAction(String json, String type, DejavuWebview webview) {
        // Every target receives the same one-element argument array holding the json.
        Object[] data = {json};
        // A target whose id equals the sender's is skipped, so a webview never receives its own
        // action.
        if (webview.getWebviewId() != rootWebview.getWebviewId() && rootWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
            rootWebview.callHandler("_webviewDejavu.receiveAction", data);
        }
        Iterator iterator = activeWebviews.iterator();
        while (iterator.hasNext()) {
            DejavuWebview activeWebview = (DejavuWebview) iterator.next();
            if (webview.getWebviewId() != activeWebview.getWebviewId() && activeWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
                activeWebview.callHandler("_webviewDejavu.receiveAction", data);
            }
        }

        // Idle webviews that are DONE receive the action too.
        iterator = idleWebviews.iterator();
        while (iterator.hasNext()) {
            DejavuWebview idleWebview = (DejavuWebview) iterator.next();
            if (webview.getWebviewId() != idleWebview.getWebviewId() && idleWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
                idleWebview.callHandler("_webviewDejavu.receiveAction", data);
            }
        }
    }

    /**
     * Unlike broadcastAction, nothing is excluded: the root, active and idle webviews that are
     * DONE all get the count, and null entries are skipped.
     */
    public void notifyUnreadMessages(String count) {
        Object[] data = {count};
        if (rootWebview != null && rootWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
            rootWebview.callHandler("_webviewDejavu.onQiyuUnreadMsg", data);
        }

        Iterator iterator = activeWebviews.iterator();
        while (iterator.hasNext()) {
            DejavuWebview activeWebview = (DejavuWebview) iterator.next();
            if (activeWebview == null || activeWebview.getInitStatus() != DejavuWebview.InitStatus.DONE) {
                continue;
            }

            activeWebview.callHandler("_webviewDejavu.onQiyuUnreadMsg", data);
        }

        iterator = idleWebviews.iterator();
        while (iterator.hasNext()) {
            DejavuWebview idleWebview = (DejavuWebview) iterator.next();
            if (idleWebview == null || idleWebview.getInitStatus() != DejavuWebview.InitStatus.DONE) {
                continue;
            }

            idleWebview.callHandler("_webviewDejavu.onQiyuUnreadMsg", data);
        }
    }

    /**
     * Keys are copied first so removals do not change the key set while it is being looped over;
     * the count then returns to zero.
     */
    public void clearData() {
        synchronized (WebViewPool.bridgeData) {
            Set keys = bridgeData.keySet();
            ArrayList<String> allKeys = new ArrayList<String>();
            allKeys.addAll(keys);
            for (String key : allKeys) {
                bridgeData.remove(key);
            }
            dataCount = 0;
            LogUtils.logTagged("DsBridge", "BridgeModel clearData count:" + dataCount);
        }
    }

    /**
     * When an active webview qualifies, only it is called: the first active webview that has a web
     * view and is DONE, after which the method returns.
     */
    public void notifyYunxinLogin() {
        Iterator iterator = activeWebviews.iterator();
        while (iterator.hasNext()) {
            DejavuWebview activeWebview = (DejavuWebview) iterator.next();
            if (activeWebview.hasWebView() && activeWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
                this.callYunxinLogin(activeWebview);
                return;
            }
        }

        // Reached only if no active webview qualified; here every qualifying idle webview is
        // called, not just the first.
        iterator = idleWebviews.iterator();
        while (iterator.hasNext()) {
            DejavuWebview idleWebview = (DejavuWebview) iterator.next();
            if (idleWebview.hasWebView() && idleWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
                this.callYunxinLogin(idleWebview);
            }
        }
    }

    /**
     * Reads rootWebview without a null check, so the root must exist. The first DONE webview whose
     * id matches, checking root, then active, then idle, receives the callback; with no match
     * nothing is delivered.
     */
    public void evaluateCallback(String callbackName, int id, String result) {
        LogUtils.logTagged(TAG, "evaluateCallback callbackName:" + callbackName + " webviewId:" + id + " data:" + result);
        if (id == rootWebview.getWebviewId() && rootWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
            rootWebview.evaluateCallback(callbackName, result);
            return;
        }
        Iterator iterator = activeWebviews.iterator();
        while (iterator.hasNext()) {
            DejavuWebview webview = (DejavuWebview) iterator.next();
            if (id != webview.getWebviewId() || webview.getInitStatus() != DejavuWebview.InitStatus.DONE) {
                continue;
            }

            webview.evaluateCallback(callbackName, result);
            return;
        }

        iterator = idleWebviews.iterator();
        while (iterator.hasNext()) {
            DejavuWebview webview = (DejavuWebview) iterator.next();
            // Logs every idle webview scanned, matching or not.
            LogUtils.logTagged(TAG, webview.getWebviewId() + " " + webview.getInitStatus());
            if (id == webview.getWebviewId() && webview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
                webview.evaluateCallback(callbackName, result);
                break;
            }
        }
    }

    /**
     * Same routing as evaluateCallback, but a missing root and null entries are tolerated and
     * delivery goes through sendJavascript.
     */
    public void dispatchEvent(String name, String payload, int id) {
        if (rootWebview != null && id == rootWebview.getWebviewId() && rootWebview.getInitStatus() == DejavuWebview.InitStatus.DONE) {
            rootWebview.sendJavascript(name, payload);
            return;
        }
        Iterator iterator = activeWebviews.iterator();
        while (iterator.hasNext()) {
            DejavuWebview webview = (DejavuWebview) iterator.next();
            if (webview == null || id != webview.getWebviewId() || webview.getInitStatus() != DejavuWebview.InitStatus.DONE) {
                continue;
            }

            webview.sendJavascript(name, payload);
            return;
        }

        iterator = idleWebviews.iterator();
        while (iterator.hasNext()) {
            DejavuWebview webview = (DejavuWebview) iterator.next();
            if (webview == null || id != webview.getWebviewId() || webview.getInitStatus() != DejavuWebview.InitStatus.DONE) {
                continue;
            }

            webview.sendJavascript(name, payload);
            break;
        }
    }

    /**
     * Values are stored as strings by setData, so getAsString returns them as given; a missing key
     * gives null.
     */
    public String getData(String key) {
        String data = null;
        synchronized (WebViewPool.bridgeData) {
            JsonElement element = bridgeData.get(key);
            if (element != null) {
                data = element.getAsString();
            }
            LogUtils.logTagged("DsBridge", "BridgeModel getData count:" + dataCount + " key:" + key + " value:" + data);
            return data;
        }
    }

    public int getDataCount() {
        synchronized (WebViewPool.bridgeData) {
            LogUtils.logTagged("DsBridge", "BridgeModel getDataCount count:" + dataCount);
            return dataCount;
        }
    }

    /**
     * isHomePage is filled before any branch, so the fallback payload sent to the listener carries
     * it too.
     */
    public void configPage(ForwardPayload payload, PageConfigCallback listener) {
        if (payload != null && payload.isHomePage == null) {
            payload.isHomePage = RouteManager.getInstance().isRootPathMatch(payload.path);
        }
        // Ready means DONE with both the Rexxar view and its inner WebView present; the script's
        // reply is handled inline.
        if (this.isWebviewReady(rootWebview)) {
            rootWebview.getRexxarView().getWebView().evaluateJavascript(String.format("window.configPage(%s)", JSONObject.quote(payload.path)), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtils.logTagged("debugConfig", "onReceiveValue:" + value);
                    ForwardPayload p = null;
                    if (!TextUtils.isEmpty(value)) {
                        try {
                            p = new Gson().fromJson(value, ForwardPayload.class);
                            if (p != null && p.isHomePage == null) {
                                p.isHomePage = RouteManager.getInstance().isRootPathMatch(p.path);
                            }
                        } catch (JsonSyntaxException e) {
                            // Unlike ConfigPageCallback, a malformed reply here falls back to the
                            // original payload rather than ending without notifying.
                            p = null;
                        }
                    }

                    if (p != null) {
                        listener.onForwardPayload(p);
                    } else {
                        listener.onForwardPayload(payload);
                    }
                }
            });
        } else if (rootWebview.getInitStatus() != DejavuWebview.InitStatus.DONE) {
            rootWebview.setDoneCallback(new ConfigPageRunnable(this, payload, listener));
        } else {
            listener.onForwardPayload(payload);
            LogManager.getInstance().logEvent(AnalyticsEvents.appException, "pageConfigNoWorkingWebview", payload.toString());
        }
    }

    /**
     * Example with position 1 and checkExistWebview false: active holds 2 and idle is empty, so
     * since 2 < 3 one idle webview is created and moved to the end of active; because 3 - 2 == 1,
     * active[0] is then released, leaving 2 active and 1 idle.
     */
    public DejavuWebview acquireWebview(int position, boolean isForce, boolean checkExistWebview) {
        CrashReporter.getInstance().setUserTag("WebviewManagerGet before " + activeWebviews.size() + " " + idleWebviews.size() + " " + position);

        synchronized (WebViewPool.class) {
            // Forcing resets the root and hands it back; the pool lists are unchanged.
            if (isForce) {
                releaseWebview(rootWebview);

                return rootWebview;
            }

            int activeCount = activeWebviews.size();
            int index = 0;
            // Releasing the first active webview that has a web view moves it to the end of idle,
            // and activeCount drops to match; index then points at the first idle webview with a
            // web view, or stays 0.
            if (checkExistWebview) {
                Iterator iterator = activeWebviews.iterator();
                DejavuWebview realWebview = null;
                while (iterator.hasNext()) {
                    DejavuWebview webview = (DejavuWebview) iterator.next();
                    if (webview.hasWebView()) {
                        realWebview = webview;
                        break;
                    }
                }
                if (realWebview != null) {
                    releaseWebview(realWebview);
                    --activeCount;
                }
                iterator = idleWebviews.iterator();
                while (iterator.hasNext()) {
                    DejavuWebview webview = (DejavuWebview) iterator.next();
                    if (webview.hasWebView()) {
                        index = idleWebviews.indexOf(webview);
                        break;
                    }
                }
            } else {
                // When idle is empty, a new webview is created while fewer than 3 are active;
                // otherwise the oldest active one is released to refill idle.
                if (idleWebviews.size() == 0) {
                    if (activeCount < maxWebviews - 1) {
                        createIdleWebview();
                    } else {
                        releaseWebview((DejavuWebview) activeWebviews.get(0));
                    }
                }
            }
            DejavuWebview webview = (DejavuWebview) idleWebviews.get(index);
            idleWebviews.remove(index);
             // Position 1 appends; any other value inserts at the front, making that webview the
             // next one released.
             if (position == 1) {
                 activeWebviews.add(webview);
             } else {
                 activeWebviews.add(0, webview);
             }
            // activeCount is the count before this acquisition, so the release fires only when it
            // was 2 and the new webview went to the end.
            if (maxWebviews - 1 - activeCount == 1 && position == 1) {
                releaseWebview((DejavuWebview) activeWebviews.get(0));
            }

            return webview;
        }
    }

    /**
     * HashSet order is unspecified, so the ids are joined with "-" in no fixed order.
     */
    public synchronized String getWebviewIds() {
        return TextUtils.join("-", webviewIds);
    }

    /**
     * False when no root exists; otherwise the root's own isUsable decides.
     */
    public boolean isRootWebviewUsable() {
        if (rootWebview == null) {
            return false;
        }

        return rootWebview.isUsable();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * True only when a refresh found ids and removeWebviewId has since taken all of them out; for
     * example, a refresh finds {1, 2}, then removing "1" and "2" makes this true.
     */
    public synchronized boolean isIdle() {
        return webviewIds.isEmpty() && hasWebviewIds;
    }

    /**
     * isDigitsOnly rejects signs, so negative ids never match; an empty id or one beyond int range
     * does not match either.
     */
    public synchronized boolean containsWebviewId(String id) {
        if (!TextUtils.isDigitsOnly(id)) {
            return false;
        }

        try {
            return webviewIds.contains(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * yunxinLogin is called, with no arguments or callback, only when the inner WebView is a
     * DWebView; otherwise nothing happens.
     */
    private void callYunxinLogin(DejavuWebview webview) {
        com.talderex.rexxar.view.RexxarWebView rexxarContainer = webview.getRexxarView();
        if (rexxarContainer != null) {
            WebView box = rexxarContainer.getWebView();
            if (box instanceof DWebView) {
                LogUtils.logTagged("DsBridge", webview.describe() + " callHandler method:_webviewDejavu.yunxinLogin");
                ((DWebView) box).callHandlerWithCallback("_webviewDejavu.yunxinLogin", null, null);
            }
        }
    }

    public boolean isRootPageShowing() {
        return rootWebview != null ? rootWebview.isWebViewShowing() : false;
    }

    /**
     * webview must be non-null; all three conditions must hold.
     */
    public boolean isWebviewReady(DejavuWebview webview) {
        return webview.getInitStatus() == DejavuWebview.InitStatus.DONE && webview.getRexxarView() != null && webview.getRexxarView().getWebView() != null;
    }

    /**
     * These id methods lock the pool instance, not the class lock around the lists. The set is
     * rebuilt from root, active and idle, skipping nulls and any still in NONE status, and
     * hasWebviewIds records whether anything was found.
     */
    public synchronized void refreshWebviewIds() {
        webviewIds.clear();

        if (rootWebview != null && rootWebview.getInitStatus() != DejavuWebview.InitStatus.NONE) {
            webviewIds.add(rootWebview.getWebviewId());
        }

        for (int i = 0; i < activeWebviews.size(); i++) {
            DejavuWebview webview = (DejavuWebview) activeWebviews.get(i);
            if (webview == null || webview.getInitStatus() == DejavuWebview.InitStatus.NONE) {
                continue;
            }

            webviewIds.add(webview.getWebviewId());
        }

        for (int i = 0; i < idleWebviews.size(); i++) {
            DejavuWebview webview = (DejavuWebview) idleWebviews.get(i);
            if (webview == null || webview.getInitStatus() == DejavuWebview.InitStatus.NONE) {
                continue;
            }

            webviewIds.add(webview.getWebviewId());
        }

        if (webviewIds.size() > 0) {
            hasWebviewIds = true;
        } else {
            hasWebviewIds = false;
        }
    }

    /**
     * Uses the same digit check as containsWebviewId; ids that fail it or overflow int are
     * ignored.
     */
    public synchronized void removeWebviewId(String id) {
        if (!TextUtils.isDigitsOnly(id)) {
            return;
        }

        try {
            webviewIds.remove(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            return;
        }
    }

    /**
     * Starts loading only the first idle webview, and only if it is still in NONE status.
     */
    public void preloadWebview() {
        if (idleWebviews.size() == 0) {
            return;
        }

        DejavuWebview firstWebview = (DejavuWebview) idleWebviews.get(0);
        if (firstWebview == null) {
            return;
        }

        if (firstWebview.getInitStatus() == DejavuWebview.InitStatus.NONE) {
            CrashReporter.getInstance().setUserTag("PreloadWebview");
            firstWebview.loadDefaultUrl();
        }
    }

    public void prepareNormalWebviews() {
        // be sure the rootWebview is prepared firstly.
        if (rootWebview == null) {
            prepareRootWebview();
        }

        if (normalWebviewsReady) {
            return;
        }
        CrashReporter.getInstance().setUserTag("prepareNormalWebviews");
        LogUtils.logTagged(TAG, "prepareNormalWebviews");

        // Clearing first discards idle webviews that acquireWebview made earlier; then
        // minWebviews, 3, are created and the first starts loading.
        idleWebviews.clear();
        for (int i = minWebviews; i > 0; --i) {
            createIdleWebview();
        }

        preloadWebview();
        // Set last, so later calls return early and never refill the pool.
        normalWebviewsReady = true;
    }
}

/*
 * Hosts one RexxarWebView page and connects it with native code in both directions. init builds
 * the view, registers the widget handlers in a fixed order, exposes NativeHelper to the page's
 * JavaScript as "_nativeDejavu" and takes a webview id from a static counter. Calls from the page
 * either answer through their CompletionCallback at once, or park it in the callbacks map under
 * the command name until evaluateCallback delivers the reply; native code reaches the page through
 * navigateRoute, sendJavascript, callHandler and evaluateJavascript. loadDefaultUrl moves status
 * from NONE to START, and a setStatus(DONE) call from outside fires the ready and done callbacks;
 * a visibility change requested before DONE waits until the next navigateRoute. Status, callbacks
 * and visibility changes are guarded by a lock on the DejavuWebview class object, so every
 * instance shares that one lock.
 */
package com.mivotra.dejavu.view;

import app.fragment.WebviewFragment;

import app.util.AnalyticsEvents;
import app.util.AppContext;
import app.util.AuthManager;
import app.util.ChannelManager;
import app.util.CrashReporter;
import app.util.DeviceUtils;
import app.util.ImagePickerBridge;
import app.util.NamedBundle;
import app.util.NetworkConfig;
import app.util.OneKeyLoginManager;
import app.util.RouteUpdateManager;
import app.util.StagingUtils;
import app.util.TestEnvUtils;
import app.util.UriHandlers;
import app.util.WebViewPool;
import app.util.WechatShareManager;

import app.bridge.MiniProgramWidgetHandler;
import app.bridge.RnWidgetHandler;
import app.bridge.SyncWidgetHandler;
import app.bridge.UserWidgetHandler;

import app.location.LocationHelper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.sdk.android.push.PushControlService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.talderex.rexxar.dsbridge.DWebView;
import com.talderex.rexxar.dsbridge.CompletionCallback;
import com.talderex.rexxar.route.Routes;
import com.mivotra.dejavu.MainApplication;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.model.AppEnvCookie;
import com.mivotra.dejavu.model.ForwardPayload;
import com.mivotra.dejavu.model.GalleryData;
import com.mivotra.dejavu.model.ImageParam;
import com.mivotra.dejavu.model.StatusBarState;
import com.mivotra.dejavu.model.UserInfo;
import com.mivotra.dejavu.model.qiyu.QiyuPayload;
import com.mivotra.dejavu.qiyu.QiyuHelper;
import com.mivotra.dejavu.util.LogConstants;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.NotificationManager;
import com.mivotra.dejavu.widget.BaseWidget;
import com.mivotra.dejavu.widget.ConfigWidget;
import com.mivotra.dejavu.widget.DebugWidget;
import com.mivotra.dejavu.widget.ImageWidget;
import com.mivotra.dejavu.widget.KeyboardWidget;
import com.mivotra.dejavu.widget.LocationWidget;
import com.mivotra.dejavu.widget.NativeWidget;
import com.mivotra.dejavu.widget.NavTitleWidget;
import com.mivotra.dejavu.widget.NavigateWidget;
import com.mivotra.dejavu.widget.PayWidget;
import com.mivotra.dejavu.widget.RedirectWidget;
import com.google.gson.Gson;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

public class DejavuWebview {
    public static final String TAG = "DejavuWebview";
    /**
     * Counts init calls across all instances; init turns it into this instance's webviewId by
     * taking it modulo 4.
     */
    private static int instanceCount = 0;
    /**
     * Main-thread handler: broadcastAction and the blank-screen check post through it, and the
     * check is cancelled through it as well.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Registered with the view in list order by initPlugins and given the fragment and this
     * webview, so the order of insertion is the order the view sees them in.
     */
    private List<BaseWidget> widgetHandlers = new ArrayList<>();
    /**
     * Last visibility asked for through setVisible, kept even while the change waits for DONE so
     * navigateRoute can replay it.
     */
    private boolean visible;
    private Runnable resetCallback;
    private Runnable readyCallback;
    private com.talderex.rexxar.view.RexxarWebView rexxarView;
    /**
     * Pending bridge replies keyed by command name, such as "requestWechatOAuthToken"; a second
     * request with the same name replaces the first callback, and evaluateCallback removes an
     * entry once it is answered.
     */
    private HashMap callbacks = new HashMap<>(); // CompletionHandlers
    /**
     * 0 to 3, set by init from instanceCount; isPrimary treats 1 as the primary webview.
     */
    private int webviewId = 0;
    /**
     * Taken from the "web_version" extra of logTrackingEvent and reported by getStatsParams; empty
     * until the page sends one.
     */
    private String webVersion = "";
    /**
     * Last path given to navigateRoute; "none" before the first call and "/blank" after
     * onWebviewReset.
     */
    private String currentPath = "none";
    private boolean rootWebview = false;
    /**
     * Time the page last synced, set from outside; 0 means no sync yet, which the blank-screen
     * check counts as not ready.
     */
    private long syncTime = 0;

    /**
     * Fires on the next DONE only, then setStatus clears it.
     */
    private Runnable doneCallback;

    private InitStatus status = InitStatus.NONE;

    /**
     * Weak so this object does not keep a detached fragment alive; it holds a WebviewFragment,
     * which callers cast to, and is null after attachFragment(null).
     */
    private WeakReference fragmentRef = null;

    /**
     * Set when setVisible arrives before DONE; navigateRoute then reapplies the stored visibility
     * and clears it.
     */
    boolean pendingVisible = false;

    /**
     * NONE until loadDefaultUrl, START while the default page loads, DONE once setStatus reports
     * the page ready.
     */
    public enum InitStatus {
        NONE,
        START,
        DONE,
    }

    /**
     * Object the page calls as "_nativeDejavu". Arguments arrive as Object, and each method acts
     * only on String input; Keep keeps the class and its bridge methods from being stripped, since
     * nothing in Java calls them by name.
     */
    @Keep
    private class NativeHelper {

        /**
         * Passes a page event to the other webviews through WebViewPool. The JSON must carry a
         * "type" key; the pool call runs on the main thread and receives this webview as the
         * sender.
         */
        @JavascriptInterface
        public void broadcastAction(final Object jsonObj) {
            if (jsonObj != null && jsonObj instanceof String) {
                final String json = (String) jsonObj;
                try {
                    // {type: ""}
                    final JSONObject jsonObject = new JSONObject(json);
                    final String type = jsonObject.getString("type");
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.logTagged("DsBridge", describe() + " " + NativeHelper.class.getSimpleName() + " broadcastAction " + type);
                            WebViewPool.getInstance().broadcastAction(json, type, DejavuWebview.this);
                        }
                    });
                } catch (JSONException e) {
                    // Tags the crash report with at most the first ten characters of the payload;
                    // a 4-character payload is tagged whole.
                    CrashReporter.getInstance().setUserTag("broadcastActionException " + json.substring(0, Math.min(10, json.length())));
                    CrashReporter.getInstance().captureMessage("dsbridge_exception_message");
                    CrashReporter.getInstance().captureException(e);
                }
            }
        }

        /**
         * Parks the callback under its own command name and starts the bind flow with that name
         * and this webview's id; the reply comes back later through
         * evaluateCallback("requestWechatOAuthToken", ...).
         */
        @JavascriptInterface
        public void requestWechatOAuthToken(Object json, CompletionCallback callback) {
            LogUtils.logTagged(TAG, "requestWechatOAuthToken");
            callbacks.put("requestWechatOAuthToken", callback);

            try {
                LogManager.getInstance().logEvent("app_bridge_call", "requestWechatOAuthToken", "status=begin");
                bindWechat("requestWechatOAuthToken");
            } catch (com.google.gson.JsonSyntaxException e) {
                CrashReporter.getInstance().captureException(e);
            }
        }

        /**
         * Answers with {"result","data"} and calls the callback on every path. A non-string gives
         * FAILURE/PERMISSION_NEEDED, no fragment or activity gives FAILURE/UNKNOWN_ERROR,
         * "coarse_location" or "fine_location" give SUCCESS with LocationHelper's answer as data,
         * and any other string such as "camera" gives FAILURE/UNSUPPORTED_PERMISSION.
         */
        @JavascriptInterface
        public void checkPermission(Object locationType, CompletionCallback callback) {
            JSONObject ret = new JSONObject();
            String resultText = "";
            String dataText = "";

            if (locationType == null || !(locationType instanceof String)) {
                resultText = "FAILURE";
                dataText = "PERMISSION_NEEDED";
            } else {

                if (fragmentRef == null || fragmentRef.get() == null || ((WebviewFragment) fragmentRef.get()).getActivity() == null) {
                    resultText = "FAILURE";
                    dataText = "UNKNOWN_ERROR";
                } else {
                    String locationTypeObj = (String) locationType;
                    if (TextUtils.equals(locationTypeObj, "coarse_location")) {
                        dataText = LocationHelper.getInstance().checkPermission(((WebviewFragment) fragmentRef.get()).getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
                        resultText = "SUCCESS";
                    } else if (TextUtils.equals(locationTypeObj, "fine_location")) {
                        dataText = LocationHelper.getInstance().checkPermission(((WebviewFragment) fragmentRef.get()).getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                        resultText = "SUCCESS";
                    } else {
                        resultText = "FAILURE";
                        dataText = "UNSUPPORTED_PERMISSION";
                    }

                }
            }

            try {
                ret.put("result", resultText);
                ret.put("data", dataText);
            } catch (JSONException e) {
                CrashReporter.getInstance().captureException(e);
            }

            // Runs once whatever the branch, so the page's promise always settles.
            callback.onComplete(ret.toString());
        }

        /**
         * Stores the callback before parsing so that a parse failure can still be answered: the
         * catch replies FAILURE through evaluateCallback, which also removes the entry. Non-string
         * input stores nothing and never replies.
         */
        @JavascriptInterface
        public void requestWeixinMerchantTransfer(Object json, CompletionCallback callback) {
            if (json != null && json instanceof String) {
                String jsonObj = (String) json;
                callbacks.put("requestWeixinMerchantTransfer", callback);

                try {
                    // getString makes "query" required; without it the catch answers FAILURE.
                    String query = new JSONObject(jsonObj).getString("query");
                    LogManager.getInstance().logEvent("app_bridge_call", "requestWeixinMerchantTransfer", "status=begin");
                    requestWeixinTransfer("requestWeixinMerchantTransfer", query);
                } catch (JSONException e) {
                    CrashReporter.getInstance().captureException(e);
                    evaluateCallback("requestWeixinMerchantTransfer", "{\"result\":\"FAILURE\"}");
                }
            }
        }

        /**
         * Same pattern as requestWechatOAuthToken: the callback waits under
         * "requestAliyunAuthToken" until the login flow started with this webview's id replies
         * through evaluateCallback.
         */
        @JavascriptInterface
        public void requestAliyunAuthToken(Object json, CompletionCallback callback) {
            LogUtils.logTagged(TAG, "requestAliyunAuthToken");
            try {
                callbacks.put("requestAliyunAuthToken", callback);
                startOneKeyLogin("requestAliyunAuthToken");
            } catch (com.google.gson.JsonSyntaxException e) {
                CrashReporter.getInstance().captureException(e);
            }
        }

        /**
         * Returns the channel synchronously as the bridge return value; the argument is ignored.
         */
        @JavascriptInterface
        public String getApkMarketName(Object json) {
            String channel = ChannelManager.getInstance().getChannel();
            LogUtils.logTagged("DsBridge", "ApkMarketName" + channel);
            return channel;
        }

        @JavascriptInterface
        public boolean isWechatInstalled(Object json) {
            // In test mode the answer is true whatever the device has installed.
            if (AppContext.getInstance().isTestMode()) {
                return true;
            }
            return WechatShareManager.getInstance().isInstalled();
        }

        /**
         * Stores the user the page logged in. Leaving test mode first tells the hosting
         * WebviewActivity that privacy terms were agreed. A new user (no stored one, or a
         * different id) triggers a session update with the current cookie plus storage of the
         * user, and for a first user a Qiyu login and an anonymous-launch report too; the same id
         * only refreshes the stored fields.
         */
        @JavascriptInterface
        public void onLoggedIn(Object json) {
            LogUtils.logTagged(TAG, "onLoggedIn");
            if (json != null && json instanceof String) {
                String jsonObj = (String) json;
                LogUtils.logTagged(TAG, "onLoggedIn json:" + jsonObj);

                try {
                    Gson gson = new Gson();
                    UserInfo user = gson.fromJson(jsonObj, UserInfo.class);
                    if (user != null) {
                        if (AppContext.getInstance().isTestMode()) {
                            AppContext.getInstance().setTestMode(false);
                            // Guards the two casts below: hasActiveFragment proves the fragment is
                            // live and hosted by a WebviewActivity.
                            if (hasActiveFragment()) {
                                ((WebviewActivity) ((WebviewFragment) fragmentRef.get()).getActivity()).onPrivacyAgreed();
                            }
                        }
                        UserInfo curUser = AuthManager.getInstance().getUserInfo();
                        LogUtils.logTagged(TAG, "onLoggedIn saveUser: " + user + " curUser:" + curUser);

                        // Reads as "no stored user, or ids differ"; for example stored id "7" and
                        // incoming "9" take this branch.
                        if (curUser == null || curUser != null && !TextUtils.equals(user.id, curUser.id)) {
                            // The existing session cookie is reposted without changes; only the
                            // user record switches.
                            String cookie = AuthManager.getInstance().getSessionCookie();
                            AuthManager.getInstance().postSessionUpdate(cookie, false);

                            String userStr = gson.toJson(user);
                            AuthManager.getInstance().updateUserInfo(userStr);

                            // curUser was read before updateUserInfo, so this still tells apart a
                            // login from nothing and a switch between users.
                            if (curUser == null) {
                                QiyuHelper.loginQiyuUser(AuthManager.getInstance().getUserId(), "interceptorCurUserIsNull");
                                LogManager.getInstance().reportAnonymousLaunch(user);
                            }
                        } else {
                            // Here curUser is non-null with an equal id, so only the changed
                            // profile fields are saved.
                            if (curUser != null && TextUtils.equals(user.id, curUser.id)) {
                                String userStr = gson.toJson(user);
                                AuthManager.getInstance().updateUserInfo(userStr);
                            }
                        }
                    }
                } catch (com.google.gson.JsonSyntaxException e) {
                    CrashReporter.getInstance().captureException(e);
                }
            }
        }

        /**
         * Logs the user out natively after the page did. The source defaults to "webview" and is
         * replaced by the "source" key when the payload parses; malformed JSON keeps the default.
         */
        @JavascriptInterface
        public void onLoggedOut(Object json) {
            String source = "webview";
            if (json != null && json instanceof String) {
                String jsonObj = (String) json;
                LogUtils.logTagged(TAG, "onLoggedOut json:" + jsonObj);

                try {
                    JSONObject jsonObject = new JSONObject(jsonObj);
                    source = jsonObject.optString("source", "webview");
                } catch (JSONException e) {
                    // keep the default source
                }
            }
            LogUtils.logTagged(TAG, "onLoggedOut source:" + source);
            // Read before logout so the analytics event can still name the user being logged out.
            String userId = AuthManager.getInstance().getUserId();
            AuthManager.getInstance().logout(false);
            QiyuHelper.logoutQiyu(source);
            // For source "webview", webview 2 and user "42" this builds
            // "source=webview&index=2&userid=42"; without a user id the userid part is left off.
            String params = "source=" + source + "&index=" + webviewId;
            if (!TextUtils.isEmpty(userId)) {
                params += "&userid=" + userId;
            }
            NotificationManager.getInstance().requestPermission();
            LogManager.getInstance().logEvent(AnalyticsEvents.appUserAction, "logout", params);
        }

        /**
         * Switches the app's server environment from the page. Any string input makes staging mode
         * available, even when parsing then fails. "staging" needs a cookie and saves it,
         * "production" clears it, and either one forces a route update and posts the sticky
         * staging event; other values change nothing more.
         */
        @JavascriptInterface
        public void changeAppEnv(Object json, CompletionCallback callback) {
            if (json != null && json instanceof String) {
                String jsonObj = (String) json;
                StagingUtils.setStagingModeAvailable(true);
                LogUtils.logTagged("DebugStaging", "changeAppEnv " + jsonObj);
                try {
                    JSONObject jsonObject = new JSONObject(jsonObj);
                    String appEnv = jsonObject.optString("appEnv");
                    // "appEnvCookie" is itself a JSON string, parsed again below.
                    String envCookie = jsonObject.optString("appEnvCookie");
                    String envCookieName = jsonObject.optString("appEnvCookieName");
                    LogUtils.logTagged("DebugStaging", "changeAppEnv envCookieObj:" + envCookie);

                    AppEnvCookie appEnvCookie = null;
                    if (!TextUtils.isEmpty(envCookie)) {
                        JSONObject cookieObj = new JSONObject(envCookie);
                        // The cookie value is stored under a key named by appEnvCookieName, not
                        // under a fixed key.
                        String value = cookieObj.optString(envCookieName);
                        String domain = cookieObj.optString("domain");
                        String expires = cookieObj.optString("expires");
                        String path = cookieObj.optString("path");
                        boolean secure = cookieObj.optBoolean("secure", false);
                        appEnvCookie = new AppEnvCookie(envCookieName, value, domain, path, expires, secure);
                    }

                    // Staging without a parsable cookie does nothing, so the app is never put into
                    // staging without its cookie.
                    if (TextUtils.equals(appEnv, "staging") && appEnvCookie != null) {
                        LogUtils.logTagged("DebugStaging", "changeAppEnv saveStagingCookie and doUpdateRoutes");
                        StagingUtils.setEnvCookie(appEnvCookie, envCookieName);
                        RouteUpdateManager.getInstance().onLaunchEvent("staging_force");
                        postStagingForceState(true);
                    } else if (TextUtils.equals(appEnv, "production")) {
                        StagingUtils.clearEnvCookie();
                        RouteUpdateManager.getInstance().onLaunchEvent("force");
                        postStagingForceState(true);
                    }
                } catch (JSONException e) {
                    CrashReporter.getInstance().captureException(e);
                }
            }
        }

        /**
         * Delegates to WebViewPool; the argument is ignored.
         */
        @JavascriptInterface
        public void ensureYunxinLoggedIn(Object json) {
            LogUtils.logTagged(TAG, "ensureYunxinLoggedIn");
            WebViewPool.getInstance().notifyYunxinLogin();
        }

        /**
         * Returns a JSON string of device and app facts that the page reads synchronously.
         * shouldCreateIM is the string "true" only in the primary webview (id 1); appEnv is
         * "staging" only when the current routes say so, and a null routes object counts as
         * production.
         */
        @JavascriptInterface
        public String getDejavuGlobalInfo(Object json) {
            JSONObject jsonObj = new JSONObject();
            try {
                String model = android.os.Build.MODEL;
                String manufacturer = android.os.Build.MANUFACTURER;

                // Adds the manufacturer unless the model already starts with it (case-sensitive):
                // manufacturer "Acme" with model "X1" gives "Acme X1", while model "Acme X1" stays
                // as it is.
                if (!model.startsWith(manufacturer)) {
                    model = manufacturer + " " + model;
                }

                jsonObj.put("model", model);
                jsonObj.put("system", android.os.Build.VERSION.RELEASE);
                jsonObj.put("appVersion", "3.3.0");
                jsonObj.put("platform", "android");
                jsonObj.put("deviceId", DeviceUtils.getDeviceId());
                jsonObj.put("shouldCreateIM", String.valueOf(isPrimary()));
                jsonObj.put("isRootWebView", isRootWebview());

                Routes routes = com.talderex.rexxar.route.RouteManager.getInstance().getCurrentRoutes();
                if (routes != null && routes.isStaging) {
                    jsonObj.put("appEnv", "staging");
                } else {
                    jsonObj.put("appEnv", "production");
                }
            } catch (JSONException e) {
                CrashReporter.getInstance().captureException(e);
            }
            LogUtils.logTagged("DsBridge", describe() + " getDejavuGlobalInfo:" + jsonObj.toString());
            return jsonObj.toString();
        }

        /**
         * Returns a JSONObject rather than a string, with the three layout flags from the
         * fragment's payload; with no fragment or payload the object is empty.
         */
        @JavascriptInterface
        public JSONObject getScreenLayout(Object json) {
            JSONObject jsonObj = new JSONObject();

            ForwardPayload payload = null;
            if (fragmentRef != null && fragmentRef.get() != null &&
                    fragmentRef.get() instanceof WebviewFragment) {
                payload = ((WebviewFragment) fragmentRef.get()).getPayload();
            }

            if (payload != null) {
                try {
                    jsonObj.put("fullscreen", payload.fullscreen);
                    jsonObj.put("hideNavigator", payload.hideNavigator);
                    jsonObj.put("changeBarBgWhenScrolling", payload.changeBarBgWhenScrolling);
                } catch (JSONException e) {
                    CrashReporter.getInstance().captureException(e);
                }
            }

            LogUtils.logTagged("DsBridge", describe() + " getScreenLayout:" + jsonObj.toString());
            return jsonObj;
        }

        /**
         * Constant bridge version reported to the page; the argument is ignored.
         */
        @JavascriptInterface
        public String getVersion(Object json) {
            return "1.0.1";
        }

        /**
         * Only the key "notification" is answered, with "enabled" or "disabled"; any other key
         * leaves the callback uncalled.
         */
        @JavascriptInterface
        public void getSystemSettings(Object json, CompletionCallback callback) {
            if (json != null && json instanceof String) {
                String key = (String) json;
                if (TextUtils.equals(key, "notification")) {
                    String status = NotificationManagerCompat.from(rexxarView.getContext()).areNotificationsEnabled() ? "enabled" : "disabled";
                    callback.onComplete(status);
                }
            }
        }

        /**
         * "notification" opens the notification settings. Any other string opens this package's
         * app details screen, started through the fragment, and is skipped when no fragment with
         * an activity is attached.
         */
        @JavascriptInterface
        public void openSystemSettings(Object json) {
            if (json != null && json instanceof String) {
                String key = (String) json;
                if (TextUtils.equals(key, "notification")) {
                    NotificationManager.getInstance().openNotificationSettings(rexxarView.getContext());
                    return;
                }

                try {
                    if (fragmentRef == null || fragmentRef.get() == null || ((WebviewFragment) fragmentRef.get()).getActivity() == null) {
                        return;
                    }

                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", AppContext.getInstance().getPackageName(), null));
                    ((WebviewFragment) fragmentRef.get()).startActivity(intent);
                } catch (Exception e) {
                    CrashReporter.getInstance().captureException(e);
                }
            }
        }

        /**
         * Both "corpId" and "url" are required through getString; if either is missing the error
         * is reported and nothing opens.
         */
        @JavascriptInterface
        public void openWeixinWork(Object json) {
            if (json != null && json instanceof String) {
                String jsonObj = (String) json;
                LogUtils.logTagged(TAG, "openWeixinWork: " + jsonObj);

                try {
                    JSONObject jsonWork = new JSONObject(jsonObj);
                    String corpId = jsonWork.getString("corpId");
                    String url = jsonWork.getString("url");
                    WechatShareManager.getInstance().openCustomerService(corpId, url);
                } catch (JSONException e) {
                    CrashReporter.getInstance().captureException(e);
                }
            }
        }

        /**
         * Forwards a page analytics event. The "payload" fields become a query string; the "extra"
         * fields go into a map with keys prefixed "web_x_" together with this webview's id. An
         * empty "type" drops the event. For appLaunch from the root webview with a positive
         * trigger_timestamp, the launch time is recorded and startup statistics are appended.
         */
        @JavascriptInterface
        public void logTrackingEvent(Object json) {
            if (json != null && json instanceof String) {
                String jsonObj = (String) json;

                try {
                    JSONObject jsonObject = new JSONObject(jsonObj);
                    String type = jsonObject.optString("type");
                    String subType = jsonObject.optString("subType");
                    JSONObject payloadObj = jsonObject.optJSONObject("payload");
                    JSONObject extraObj = jsonObject.optJSONObject("extra");

                    if (TextUtils.isEmpty(type)) {
                        return;
                    }

                    StringBuilder params = new StringBuilder();
                    String value;
                    if (payloadObj != null) {
                        Iterator<String> it = payloadObj.keys();

                        while (it.hasNext()) {
                            String key = it.next();
                            value = payloadObj.optString(key);
                            if (!TextUtils.isEmpty(value)) {
                                // Only '=' and '&' are escaped, so a value cannot split the
                                // key/value pairs: {"a":"x=1&y"} becomes "a=x%3D1%26y".
                                value = value.replace("=", "%3D").replace("&", "%26");
                            }
                            params.append(String.format("%s=%s", key, value));
                            // Puts '&' only between pairs, so the string never ends with a
                            // separator.
                            if (it.hasNext()) {
                                params.append("&");
                            }
                        }
                    }

                    HashMap extraMap = new HashMap();
                    extraMap.put("webview_id", String.valueOf(getWebviewId()));
                    long webviewLoadDataTime = 0;
                    if (extraObj != null) {
                        Iterator<String> it = extraObj.keys();

                        while (it.hasNext()) {
                            String key = it.next();
                            value = extraObj.optString(key);
                            if (!TextUtils.isEmpty(value)) {
                                value = value.replace("=", "%3D").replace("&", "%26");
                            }
                            // A digits-only trigger_timestamp is the page's load time, used for
                            // the appLaunch branch below.
                            if (TextUtils.equals(key, "trigger_timestamp") && TextUtils.isDigitsOnly(value)) {
                                webviewLoadDataTime = Long.valueOf(value);
                            }
                            // "web_version" becomes "web_x_web_version", the same key
                            // getStatsParams reports from webVersion.
                            extraMap.put("web_x_" + key, value);
                            if (TextUtils.equals(key, "web_version")) {
                                webVersion = value;
                            }
                        }
                    }

                    if (TextUtils.equals(type, AnalyticsEvents.appLaunch) && webviewLoadDataTime > 0 && isRootWebview()) {
                        // Adds a joining '&' only when payload fields came first, so the
                        // statistics do not start with a separator.
                        if (!TextUtils.isEmpty(params.toString())) {
                            params.append("&");
                        }

                        LogManager.getInstance().recordLaunchTime(subType, webviewLoadDataTime);
                        // ApplicationOnCreateTime is a duration: appCreateTime 1500 with
                        // processStartTime 1200 gives 300.
                        params.append(String.format("%s&%s&ProcessStartTime=%s&ApplicationOnCreateTime=%s&%s", NetworkConfig.getPoolStats(), MainApplication.getStartupCostReport(), MainApplication.processStartTime, (MainApplication.appCreateTime - MainApplication.processStartTime), LogManager.getInstance().buildLaunchTimesParams()));
                    }
                    LogManager.getInstance().trackWeb(type, subType, params.toString(), extraMap);
                } catch (Exception e) {
                    CrashReporter.getInstance().captureException(e);
                }
            }
        }

        /**
         * false when no push control service exists or it is not connected.
         */
        @JavascriptInterface
        public boolean isPushServiceOnline(Object json) {
            final PushControlService pushControlService = PushServiceFactory.getPushControlService();
            return pushControlService != null && pushControlService.isConnected();
        }

        @JavascriptInterface
        public void openAppStoreDetailPage(Object json) {
            openMarketDetail();
        }

        @JavascriptInterface
        public void openLocationSettings(Object json) {
            DejavuWebview.this.openLocationSettings();
        }

        /**
         * Only "force" and "update" reach the route updater; anything else is ignored.
         */
        @JavascriptInterface
        public void refreshRoutes(Object json) {
            if (json != null && json instanceof String) {
                String jsonObj = (String) json;
                if (TextUtils.equals(jsonObj, "force") || TextUtils.equals(jsonObj, "update")) {
                    RouteUpdateManager.getInstance().onLaunchEvent(jsonObj);
                }
            }
        }

        /**
         * Reloads every pooled webview, then reopens the target path from the home screen. Both
         * tasks go to the main looper, so the reload is queued first and the navigation follows
         * 500 ms later, or 10 ms when logged out and the path is empty or "/". Non-string input
         * gives a null path.
         */
        @JavascriptInterface
        public void resetAllWebviews(Object json) {
            String jsonObj = null;
            if (json != null && json instanceof String) {
                jsonObj = (String) json;
            }
            final String targetPath = jsonObj;
            Handler handler = new Handler(Looper.getMainLooper());
            int delay = 500;
            if (!AuthManager.getInstance().isLogin() && (TextUtils.isEmpty(targetPath) || TextUtils.equals(targetPath, "/"))) {
                // shorter delay when logged out and heading to the home path
                delay = 10;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtils.logTagged(TAG, "resetAllWebviews reloadAllWebviews");
                    WebViewPool.getInstance().reloadAllWebviews();
                }
            });

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the task runs, not when it was posted, since the fragment may
                    // have gone in the meantime.
                    if (hasActiveFragment()) {
                        LogUtils.logTagged(TAG, "resetAllWebviews popToHomeAndOpenPathInRoot");
                        ((WebviewActivity) ((WebviewFragment) fragmentRef.get()).getActivity()).popToHomeAndOpenPath(targetPath);
                    }
                }
            }, delay);
        }

        /**
         * On the first call after install, asks the page to run onAppFirstLaunch and marks the app
         * initialized, so later calls do nothing.
         */
        @JavascriptInterface
        public void onRegisterReady(Object json) {
            if (!AppContext.getInstance().isInitialized()) {
                onAppFirstLaunch();
                AppContext.getInstance().markInitialized();
            }
        }

        /**
         * Saves every key of the JSON object into the shared WebViewPool store. A key over 2048
         * characters or a value over 512 K characters is logged as large data; beyond 10 K and 10
         * M characters it is also skipped, so a 600,000-character value is logged and saved while
         * an 11,000,000-character one is logged and dropped. An exception stops the loop, and keys
         * saved before it stay saved.
         */
        @JavascriptInterface
        public void saveData(Object json) {
            if (json != null && json instanceof String) {
                final String jsonObj = (String) json;
                try {
                    JSONObject dataObj = new JSONObject(jsonObj);
                    int count = 0;
                    Iterator<String> it = dataObj.keys();
                    while (it.hasNext()) {
                        // 1-based position of the current key, reported in the large-data log.
                        count++;
                        String key = it.next();
                        String value = dataObj.getString(key);
                        int keySize = key.length();
                        int valueSize = value.length();
                        if (keySize > 2048 || valueSize > 512 * 1024) {
                            String logParams = String.format("keySize=%s&valueSize=%s&keyCount=%s&dataKeyCount=%s&key=%s", keySize, valueSize, count, WebViewPool.getInstance().getDataCount(), key);
                            LogManager.getInstance().logEvent(AnalyticsEvents.appException, "dsBridgeSaveLargeData", logParams);

                            if (keySize > 10 * 1024 || valueSize > 10 * 1024 * 1024) {
                                continue;
                            }
                        }

                        LogUtils.logTagged("DsBridge", describe() + " saveData begin key:" + key + " value:" + truncate(value));
                        WebViewPool.getInstance().setData(key, value);
                    }
                } catch (Exception e) {
                    CrashReporter.getInstance().captureMessage("dsbridge_exception_message");
                    CrashReporter.getInstance().captureException(e);
                }
            }
        }

        /**
         * Reads one value from the shared pool by key; returns null for a non-string key or a key
         * that is not there.
         */
        @JavascriptInterface
        public String getData(Object json) {
            if (json != null && json instanceof String) {
                String key = (String) json;
                String value = WebViewPool.getInstance().getData(key);
                LogUtils.logTagged("DsBridge", describe() + " getData key:" + key + " value:" + (value != null ? truncate(value) : null));
                return value;
            }

            return null;
        }

        /**
         * Always replies with a JSON string: "total" unread, then either the last message's type,
         * summary and time with noRecord false, or noRecord true. A JSON error still replies with
         * whatever was filled in.
         */
        @JavascriptInterface
        public void qiyuGetUnreadMsg(Object json, CompletionCallback callback) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("total", QiyuHelper.getUnreadCount());

                IMMessage lastMsg = QiyuHelper.getLastMessage();

                if (lastMsg != null) {
                    jsonObj.put("noRecord", false);
                    jsonObj.put("type", lastMsg.getMsgType().name());
                    jsonObj.put("message", QiyuHelper.getMessageSummary(lastMsg));
                    jsonObj.put("timestamp", lastMsg.getTime());
                } else {
                    jsonObj.put("noRecord", true);
                }
            } catch (JSONException e) {
                CrashReporter.getInstance().captureException(e);
            }
            callback.onComplete(jsonObj.toString());
        }

        /**
         * Returns true as soon as the work is posted, before the payload is parsed; a parse
         * failure on the main thread is only reported to the crash reporter, never to the page.
         * Non-string input returns false.
         */
        @JavascriptInterface
        public boolean qiyuOpen(Object json) {
            if (json != null && json instanceof String) {
                final String jsonObj = (String) json;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Gson gson = new Gson();
                            QiyuPayload qiyuPayload = gson.fromJson(jsonObj, QiyuPayload.class);
                            if (qiyuPayload != null) {
                                forwardQiyuPayload(qiyuPayload);
                                LogManager.getInstance().logEvent(AnalyticsEvents.startQiyuService, qiyuPayload.source != null ? qiyuPayload.source.title : null, jsonObj);
                            }
                        } catch (
                                com.google.gson.JsonSyntaxException e) {
                            CrashReporter.getInstance().captureException(e);
                        }
                    }
                });

                return true;
            }
            return false;
        }

        /**
         * Parses the gallery request and keeps logPayload as a string as well; the outer
         * openGallery ignores requests without items.
         */
        @JavascriptInterface
        public void openGallery(Object json) {
            LogUtils.logTagged(TAG, "openGallery");
            if (json != null && json instanceof String) {
                String jsonObj = (String) json;

                try {
                    Gson gson = new Gson();
                    GalleryData galleryData = gson.fromJson(jsonObj, GalleryData.class);
                    if (galleryData != null && galleryData.logPayload != null) {
                        galleryData.logPayloadString = galleryData.logPayload.toString();
                    }
                    DejavuWebview.this.openGallery(galleryData);
                } catch (com.google.gson.JsonSyntaxException e) {
                    CrashReporter.getInstance().captureException(e);
                }
            }
        }

        /**
         * Parses the page's status bar state and hands it to the attached fragment; with no
         * fragment nothing changes.
         */
        @JavascriptInterface
        public void updateStatusBarAppearance(Object json) {
            LogUtils.logTagged(TAG, "updateStatusBarAppearance");
            if (json != null && json instanceof String) {
                String jsonObj = (String) json;

                try {
                    Gson gson = new Gson();
                    StatusBarState statusBarState = gson.fromJson(jsonObj, StatusBarState.class);
                    updateStatusBar(statusBarState);
                } catch (
                        com.google.gson.JsonSyntaxException e) {
                    CrashReporter.getInstance().captureException(e);
                }
            }
        }

        /**
         * Reports which URIs the device can handle. Non-empty entries of "uriList" are collected;
         * none at all, including a malformed payload, gives {"result":"FAILURE"}, otherwise
         * SUCCESS with one {uri, available} object per entry in input order. Non-string input gets
         * no reply.
         */
        @JavascriptInterface
        public void checkUriHandlers(Object json, CompletionCallback callback) {
            if (json != null && json instanceof String) {
                String jsonObj = (String) json;
                List<String> uriList = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(jsonObj);
                    JSONArray jsonArray = jsonObject.optJSONArray("uriList");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            String uri = jsonArray.optString(i);
                            if (!TextUtils.isEmpty(uri)) {
                                uriList.add(uri);
                            }
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.getInstance().captureException(e);
                }

                JSONObject result = new JSONObject();
                try {
                    if (uriList.isEmpty()) {
                        result.put("result", "FAILURE");
                    } else {
                        result.put("result", "SUCCESS");
                        JSONArray dataList = new JSONArray();
                        for (String uri : uriList) {
                            boolean available = UriHandlers.isUriAvailable(AppContext.getInstance().getBaseContext(), uri);
                            JSONObject data = new JSONObject();
                            data.put("uri", uri);
                            data.put("available", available);

                            dataList.put(data);
                        }
                        result.put("data", dataList);
                    }
                } catch (JSONException e) {
                    CrashReporter.getInstance().captureException(e);
                }
                callback.onComplete(result.toString());
            }
        }

        /**
         * The argument is the key itself; an empty key is ignored.
         */
        @JavascriptInterface
        public void removeData(Object json) {
            if (json != null && json instanceof String) {
                final String jsonObj = (String) json;
                if (TextUtils.isEmpty(jsonObj)) {
                    return;
                }
                WebViewPool.getInstance().removeData(jsonObj);
                LogUtils.logTagged("DsBridge", describe() + " removeData key:" + jsonObj);
            }
        }

        /**
         * Clears the whole WebViewPool data store that saveData and getData use, not only this
         * webview's keys.
         */
        @JavascriptInterface
        public void clearData(Object json) {
            WebViewPool.getInstance().clearData();
            LogUtils.logTagged("DsBridge", describe() + " clearData");
        }

        /**
         * Starts a pick for exactly one image, overriding any count the page sent; the reply goes
         * to the callback through ImagePickerBridge.
         */
        @JavascriptInterface
        public void selectImage(Object json, CompletionCallback callback) {
            if (json != null && json instanceof String) {
                String jsonObj = (String) json;
                LogUtils.logTagged(TAG, "selectImage json:" + jsonObj);
                try {
                    Gson gson = new Gson();
                    ImageParam imageParam = gson.fromJson(jsonObj, ImageParam.class);
                    imageParam.imageCount = 1;
                    pickImage(imageParam, callback);
                } catch (com.google.gson.JsonSyntaxException e) {
                    CrashReporter.getInstance().captureException(e);
                }
            }
        }
    }

    /**
     * false when no RexxarWebView exists yet.
     */
    public boolean hasWebView() {
        return rexxarView != null ? rexxarView.hasWebView() : false;
    }

    /**
     * Usable means the page has reported ready (DONE) and its WebView exists, so scripts sent to
     * it now are heard.
     */
    public boolean isUsable() {
        return status == InitStatus.DONE && hasWebView();
    }

    /**
     * The order is required: the widgets and the JavaScript object need the view that
     * createRexxarView makes. Ids cycle through 0 to 3, so the first six instances get 0, 1, 2, 3,
     * 0, 1, and every fourth instance after the second is primary.
     */
    public void init(Context context) {
        createRexxarView(context);
        initPlugins();

        attachNativeHelper();

        int count = instanceCount;
        WebViewPool.getInstance();
        webviewId = count % 4;
        instanceCount++;

        rexxarView.setLogIndex(webviewId);
        LogUtils.logTagged(LogConstants.pageFlowTag, "onWebviewInit " + describe());
        // Resumes the new view at once, so a fresh webview starts active.
        activate();
    }

    /**
     * Passes destruction on to every registered widget.
     */
    public void destroyHandlers() {
        for (BaseWidget handler : widgetHandlers) {
            handler.onDestroy();
        }
    }

    /**
     * Runs the action each widget queued while no fragment was attached (each runs once). The
     * actions act on the fragment, so nothing runs while none is attached.
     */
    public void invokeWidgetCallback() {
        if (fragmentRef == null || fragmentRef.get() == null) {
            return;
        }
        for (BaseWidget handler : widgetHandlers) {
            handler.runPendingAction();
        }
    }

    /**
     * Does nothing before the view exists.
     */
    public void activate() {
        if (rexxarView != null) {
            rexxarView.onResume();
        }
    }

    /**
     * Only id 1 counts as primary; getDejavuGlobalInfo tells the page so through shouldCreateIM.
     */
    public boolean isPrimary() {
        return webviewId == 1;
    }

    public boolean isRootWebview() {
        return this.rootWebview;
    }

    public boolean isWebViewShowing() {
        return rexxarView == null ? false : rexxarView.isWebViewShowing();
    }

    /**
     * Keeps only a weak reference; null detaches. Every widget gets the same fragment, or null, so
     * they stay in step with this object.
     */
    public void attachFragment(WebviewFragment fragment) {
        if (fragment != null) {
            fragmentRef = new WeakReference<>(fragment);
        } else {
            fragmentRef = null;
        }

        for (BaseWidget handler : widgetHandlers) {
            handler.setFragment(fragment);
        }
    }

    /**
     * True only for a live fragment whose activity is a WebviewActivity, so callers can cast the
     * activity to that type.
     */
    private boolean hasActiveFragment() {
        return fragmentRef != null && fragmentRef.get() != null && ((WebviewFragment) fragmentRef.get()).getActivity() != null && ((WebviewFragment) fragmentRef.get()).getActivity() instanceof WebviewActivity;
    }

    /**
     * Allows one picker request at a time: without a WebviewActivity host the reply is
     * UNKNOWN_EXCEPTION, and while another request is still held it is
     * PREVIOUS_REQUEST_IN_PROGRESS.
     */
    private void pickImage(ImageParam param, CompletionCallback callback) {
        if (!hasActiveFragment()) {
            ImagePickerBridge.getInstance().sendResult(callback, "IMAGE_FAILURE", null, "UNKNOWN_EXCEPTION");
            return;
        }

        if (ImagePickerBridge.getInstance().hasImageParam()) {
            ImagePickerBridge.getInstance().sendResult(callback, "IMAGE_FAILURE", null, "PREVIOUS_REQUEST_IN_PROGRESS");
        } else {
            ImagePickerBridge.getInstance().pickImage(param, callback, (WebviewActivity) ((WebviewFragment) fragmentRef.get()).getActivity());
        }
    }

    /**
     * Loads the app's default URL and marks the load START. Four seconds later a check logs a
     * blank screen if the page has not synced since the last load: load time 1000 with syncTime 0
     * or 900 is logged, syncTime 1500 is not.
     */
    public void loadDefaultUrl() {
        if (isRootWebview()) {
            // Only the root webview's load counts toward launch timing.
            LogManager.getInstance().recordLaunchTime("HomeWebviewLoadUrlTime", System.currentTimeMillis());
        }
        LogUtils.logTagged(LogConstants.pageFlowTag, "onWebviewLoadDefaultUrl " + describe());
        getRexxarView().loadUri(MainApplication.defaultUrl);

        setStatus(InitStatus.START);

        // 检查loadUrl和reportSyncTime时间差，判断白屏
        // The check of the previous load is cancelled. removeCallbacks only removes what the same
        // Handler posted, so both go through uiHandler.
        if (blankScreenCheck != null) {
            uiHandler.removeCallbacks(blankScreenCheck);
        }

        blankScreenCheck = new Runnable() {
            @Override
            public void run() {
                if (rexxarView != null) {
                    long latestLoadUrlTime = rexxarView.getLatestLoadUrlTime();
                    long syncTime = getSyncTime();
                    LogUtils.logTagged("white_screen", describe() + " latestLoadUrlTime:" + latestLoadUrlTime + " syncTime:" + syncTime);
                    if (latestLoadUrlTime > 0 && (syncTime == 0 || syncTime < latestLoadUrlTime)) {
                        String logParams = "WebviewNotReady latestLoadUrlTime:" + latestLoadUrlTime + " syncTime:" + syncTime + " webview:" + webviewId;
                        LogManager.getInstance().logEvent("blank_screen", "nativeUnknownError", logParams);
                    }
                }
            }
        };
        // Posted through uiHandler so that the next loadDefaultUrl can cancel it with
        // removeCallbacks.
        uiHandler.postDelayed(blankScreenCheck, 4000);
    }

    /**
     * Check queued by the latest loadDefaultUrl; kept so a newer load can cancel it.
     */
    Runnable blankScreenCheck = null;

    private void createRexxarView(Context context) {
        rexxarView = new com.talderex.rexxar.view.RexxarWebView(context);
    }

    /**
     * Builds the widget list, registers each widget with the view in that order, leaves the view
     * hidden with debug off, and finally gives every widget this webview.
     */
    private void initPlugins() {
        widgetHandlers.add(new NavigateWidget());
        widgetHandlers.add(new NativeWidget());
        widgetHandlers.add(new ImageWidget());
        widgetHandlers.add(new MiniProgramWidgetHandler());
        widgetHandlers.add(new UserWidgetHandler());
        widgetHandlers.add(new RnWidgetHandler());
        widgetHandlers.add(new NavTitleWidget());
        widgetHandlers.add(new SyncWidgetHandler());
        widgetHandlers.add(new PayWidget());
        widgetHandlers.add(new LocationWidget());
        widgetHandlers.add(new KeyboardWidget());
        widgetHandlers.add(new ConfigWidget());
        // DebugWidget is registered only in a test environment.
        if (TestEnvUtils.isTestEnv()) {
            widgetHandlers.add(new DebugWidget());
        }
        // RedirectWidget claims any URL on a host under the API domain, whatever its path, so it
        // comes after the widgets that match one path each.
        widgetHandlers.add(new RedirectWidget());

        for (BaseWidget handler : widgetHandlers) {
            rexxarView.addRexxarWidget(handler);
        }
        rexxarView.enableDebug(false);
        // The view starts GONE; whatever hosts it decides when it shows.
        rexxarView.setVisibility(View.GONE);
        notifyHandlersCreated(this);
    }

    /**
     * Runs once, at the next onWebviewReset.
     */
    public void setResetCallback(Runnable r) {
        synchronized (DejavuWebview.class) {
            this.resetCallback = r;
        }
    }

    /**
     * Returns the webview to a blank, detached state. The reset callback runs once and is then
     * cleared, the path becomes "/blank", the fragment and widgets are detached, and ready and
     * done callbacks are dropped so none fires for the old page.
     */
    public void onWebviewReset() {
        synchronized (DejavuWebview.class) {
            if (resetCallback != null) {
                resetCallback.run();
                resetCallback = null;
            }

            LogUtils.logTagged(LogConstants.pageFlowTag, "onWebviewReset " + describe());
            currentPath = "/blank";

            attachFragment(null);

            setReadyCallback(null);
            setDoneCallback(null);
        }
    }

    /**
     * Stores the status and, on DONE only, runs the ready callback, which stays set and runs again
     * on each later DONE, and then the done callback, which is cleared after one run. Both run
     * while the class-wide lock is held.
     */
    public void setStatus(InitStatus status) {
        synchronized (DejavuWebview.class) {
            this.status = status;

            Runnable ready = getReadyCallback();
            Runnable done = getDoneCallback();

            if (status == InitStatus.DONE) {
                if (ready != null) {
                    ready.run();
                }

                if (done != null) {
                    done.run();
                    setDoneCallback(null);
                }
            }
        }
    }

    public void setRootWebview(boolean rootWebview) {
        this.rootWebview = rootWebview;
    }

    public void setReadyCallback(Runnable r) {
        readyCallback = r;
    }

    public void setDoneCallback(Runnable r) {
        doneCallback = r;
    }

    public void setSyncTime(long ts) {
        syncTime = ts;
    }

    /**
     * Before DONE the change is only recorded, and navigateRoute applies it later; after DONE it
     * goes straight to the view as page visible or invisible.
     */
    public void setVisible(boolean visible) {
        synchronized (DejavuWebview.class) {
            this.visible = visible;

            if (status != InitStatus.DONE) {
                pendingVisible = true;
                return;
            }

            if (visible) {
                LogUtils.logTagged(LogConstants.pageFlowTag, "onPageVisible " + describe());
                rexxarView.onPageVisible();
            } else {
                LogUtils.logTagged(LogConstants.pageFlowTag, "onPageInvisible " + describe());
                rexxarView.onPageInvisible();
            }
        }
    }

    /**
     * Tells the page to go to a path by calling window.navigate with {"path","action"}, then
     * applies any visibility change waiting for DONE.
     */
    public void navigateRoute(String cmd, String option) {
        LogUtils.logTagged(LogConstants.pageFlowTag, describe() + " navigateRoute " + cmd + " " + option);
        currentPath = cmd;
        JSONObject param = new JSONObject();
        try {
            // sendJavascript wraps the argument in single quotes, so quotes in the path are
            // encoded: "/a'b" becomes "/a%27b".
            param.put("path", cmd.replace("'", "%27"));
            param.put("action", option);
        } catch (JSONException e) {
            CrashReporter.getInstance().captureException(e);
        }
        sendJavascript("navigate", param.toString());

        if (pendingVisible) {
            LogUtils.logTagged(LogConstants.pageFlowTag, describe() + " perform PendingVisible mVisible " + visible);
            setVisible(visible);
            pendingVisible = false;
        }
    }

    /**
     * Gives each widget a reference to the webview passed in; initPlugins passes this.
     */
    public void notifyHandlersCreated(DejavuWebview webview) {
        for (BaseWidget handler : widgetHandlers) {
            handler.setWebview(webview);
        }
    }

    /**
     * Applied only while a WebviewFragment is attached; otherwise the state is dropped.
     */
    public void updateStatusBar(StatusBarState state) {
        if (fragmentRef != null && fragmentRef.get() != null &&
                fragmentRef.get() instanceof WebviewFragment) {
            ((WebviewFragment) fragmentRef.get()).applyStatusBar(state);
        }
    }

    /**
     * Sticky, so a subscriber that registers later still gets the latest staging state.
     */
    private void postStagingForceState(boolean visible) {
        Bundle data = new Bundle();
        data.putBoolean("show", visible);
        EventBus.getDefault().postSticky(new NamedBundle("staging_force_state_changed", data));
    }

    /**
     * Calls a handler registered by the page; skipped when the view has no WebView or it is not a
     * DWebView.
     */
    public void callHandler(String jsName, Object[] args) {
        if (rexxarView.getWebView() != null) {
            WebView webview = rexxarView.getWebView();
            if (webview instanceof DWebView) {
                LogUtils.logTagged("DsBridge", describe() + " callHandler method:" + jsName);
                ((DWebView) webview).callHandler(jsName, args);
            }
        }
    }

    /**
     * The webview id and command name go with the request; the callback stored under that name in
     * callbacks is answered by evaluateCallback.
     */
    public void requestWeixinTransfer(String cmd, String param) {
        WechatShareManager.getInstance().requestMerchantTransfer(getWebviewId(), cmd, param);
    }

    /**
     * Same routing as requestWeixinTransfer: id plus command name, with the reply through
     * evaluateCallback.
     */
    public void bindWechat(String cmd) {
        WechatShareManager.getInstance().bindWechat(getWebviewId(), cmd);
    }

    /**
     * Calls the page's onAppFirstLaunch handler without arguments and without waiting for a reply.
     */
    public void onAppFirstLaunch() {
        if (rexxarView.getWebView() != null) {
            WebView webview = rexxarView.getWebView();
            if (webview instanceof DWebView) {
                String jsName = "_webviewDejavu.onAppFirstLaunch";
                LogUtils.logTagged("DsBridge", describe() + " callHandler method:" + jsName);
                ((DWebView) webview).callHandlerWithCallback(jsName, null, null);
            }
        }
    }

    /**
     * Starts the one-key login with this webview's id and the name its callback is stored under.
     */
    public void startOneKeyLogin(String cmd) {
        OneKeyLoginManager.getInstance().startLogin(getWebviewId(), cmd);
    }

    /**
     * Needs at least one item and a WebviewActivity host; otherwise nothing opens.
     */
    public void openGallery(GalleryData galleryData) {
        if (galleryData != null && galleryData.items != null && galleryData.items.size() != 0) {
            if (fragmentRef != null && fragmentRef.get() != null && ((WebviewFragment) fragmentRef.get()).getActivity() != null && ((WebviewFragment) fragmentRef.get()).getActivity() instanceof WebviewActivity) {
                ((WebviewActivity) ((WebviewFragment) fragmentRef.get()).getActivity()).openGallery(galleryData, getWebviewId());
            }
        }
    }

    /**
     * Only an attached WebviewFragment can forward the payload; otherwise it is dropped.
     */
    public void forwardQiyuPayload(QiyuPayload qiyuPayload) {
        if (fragmentRef == null || fragmentRef.get() == null) {
            return;
        }

        if (fragmentRef.get() instanceof WebviewFragment) {
            ((WebviewFragment) fragmentRef.get()).forwardQiyu(qiyuPayload);
        }
    }

    /**
     * Shortens values for logs to 20 characters plus "..." when longer: 25 characters give 20 plus
     * "...", while exactly 20 come back unchanged; null and empty come back as given.
     */
    private String truncate(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }

        String truncated = value.substring(0, Math.min(20, value.length()));
        if (value.length() > 20) {
            truncated += "...";
        }
        return truncated;
    }

    /**
     * Delivers a parked reply once and removes it, so a second reply with the same id does
     * nothing; an unknown id is ignored.
     */
    public void evaluateCallback(String id, String value) {
        CompletionCallback callback = (CompletionCallback) callbacks.get(id);
        if (callback != null) {
            LogUtils.logTagged(TAG, "evaluateCallback CompletionHandler:" + id);
            callback.onComplete(value);
            callbacks.remove(id);
        }
    }

    public void evaluateJavascript(String script) {
        if (rexxarView != null && rexxarView.getWebView() != null) {
            // Wrapping in an immediately called function keeps the script's variables local and
            // lets it use return.
            rexxarView.getWebView().evaluateJavascript(String.format("(function() { %s })()", script), null);
        }
    }

    /**
     * true calls window.location.reload; false asks the page to re-render through
     * window.renderApp.
     */
    public void reloadPage(boolean forceRefresh) {
        sendJavascript(forceRefresh ? "location.reload" : "renderApp", "");
    }

    /**
     * Calls a page function with one single-quoted string argument. A name starting with "window"
     * is used as it is, any other is prefixed: ("navigate", "{}") runs window.navigate('{}').
     * Callers must keep single quotes out of the value. While the current path is "/", each call
     * is also logged with the script.
     */
    public void sendJavascript(String funcName, String value) {
        if (rexxarView != null && rexxarView.getWebView() != null) {
            String script;
            if (funcName.startsWith("window")) {
                script = String.format("%s('%s')", funcName, value);
                LogUtils.logTagged("DsBridge", describe() + " evaluateJavascript  " + script);
                rexxarView.getWebView().evaluateJavascript(String.format("%s('%s')", funcName, value), null);
            } else {
                script = String.format("window.%s('%s')", funcName, value);
                LogUtils.logTagged("DsBridge", describe() + " evaluateJavascript  " + script);
                rexxarView.getWebView().evaluateJavascript(String.format("window.%s('%s')", funcName, value), null);
            }

            if (TextUtils.equals(currentPath, "/")) {
                LogManager.getInstance().logEventWithParams("webview_state_changed", "load_slash_path", String.format("webviewId=%s&script=%s", getWebviewId(), script), getStatsParams());
            }
        }
    }

    public int getWebviewId() {
        return webviewId;
    }

    /**
     * The path last sent to the page by navigateRoute ("none" before the first, "/blank" after a
     * reset).
     */
    public String getPageUrl() {
        return currentPath;
    }

    public InitStatus getInitStatus() {
        return status;
    }

    /**
     * Fresh map on each call with this webview's id and the web version last reported by the page.
     */
    public HashMap getStatsParams() {
        HashMap params = new HashMap();
        params.put("webview_id", String.valueOf(getWebviewId()));
        params.put("web_x_web_version", webVersion);
        return params;
    }

    /**
     * Log suffix naming this webview's id and current path.
     */
    public String describe() {
        return " webviewId:" + webviewId + " curPath:" + currentPath;
    }

    /**
     * Exposes NativeHelper to the page as "_nativeDejavu"; only a DWebView gets it.
     */
    private void attachNativeHelper() {
        if (rexxarView.getWebView() != null) {
            WebView webview = rexxarView.getWebView();
            if (webview instanceof DWebView) {
                ((DWebView) webview).addJavascriptObject(new NativeHelper(), "_nativeDejavu");
            }
        }
    }

    public Runnable getReadyCallback() {
        return readyCallback;
    }

    public Runnable getDoneCallback() {
        return doneCallback;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public com.talderex.rexxar.view.RexxarWebView getRexxarView() {
        return rexxarView;
    }

    /**
     * Opens the app's store page through the market scheme, and if starting that throws, for
     * example when no app handles the scheme, falls back to the same page on the web. NEW_TASK is
     * set because the activity is started from the application context.
     */
    private void openMarketDetail() {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            Uri content_url = Uri.parse("market://details?id=com.mivotra.dejavu");
            intent.setData(content_url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getInstance().getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.parse("https://m.app.mi.com/details?id=com.mivotra.dejavu");
            intent.setData(uri);
            AppContext.getInstance().getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Opens the system location settings from the application context; a failure to start is
     * reported, not thrown.
     */
    private void openLocationSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getInstance().getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            CrashReporter.getInstance().captureException(e);
        }
    }
}

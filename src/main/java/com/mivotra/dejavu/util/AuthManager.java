/*
 * Keeps the app's login state: a session cookie and a parsed user record, both persisted through
 * StorageManager under "SESSION_COOKIE" and "USER_INFO", plus a JSON map of extra cookies under
 * "OTHER_COOKIES". init restores this state on startup and, if a session exists, asks the server
 * for the user again; loginByWechatCode trades an OAuth code for a session cookie and then fetches
 * the user. Changes are broadcast on the EventBus as SESSION_UPDATE, USER_INFO_UPDATE or
 * LOGIN_FAIL messages, and the session cookie is copied into the WebView cookie store. Network
 * calls run asynchronously through OkHttp callbacks, and 5xx responses are retried while a counter
 * allows.
 */
package com.mivotra.dejavu.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.mivotra.dejavu.model.OtherCookies;
import com.mivotra.dejavu.model.UserInfo;
import com.mivotra.dejavu.qiyu.QiyuHelper;
import com.mivotra.dejavu.util.storage.StorageManager;
import com.google.gson.Gson;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One process-wide instance comes from getInstance; its fields are changed both on the caller's
 * thread and on OkHttp callback threads.
 */
public class AuthManager {
    public static String cookieName = "fish_c0";
    private static volatile AuthManager instance;
    private UserInfo mUserInfo;
    private String sessionCookie = "";
    /**
     * Login retries left for 5xx responses; set back to 3 after a successful login or once the
     * retries run out.
     */
    private int loginRetryCount = 3;
    /**
     * User-request retries left for 5xx responses; set back to 3 after any successful user
     * response.
     */
    private int sessionRetryCount = 3;

    /**
     * Builds a Cookie header fragment with one "name=value;" per stored extra cookie, so items
     * {a:1, b:2} give "a=1;b=2;" in the map's iteration order. When needEnvCookie is set, the
     * staging environment cookie is appended. It is synchronized with saveOtherCookie, so a read
     * never sees that method's read-modify-write half done.
     */
    public synchronized String getOtherCookies(boolean needEnvCookie) {
        String otherCookiesStr = StorageManager.getInstance().getString("OTHER_COOKIES", "");
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(otherCookiesStr)) {
            // Stored JSON that cannot be parsed is ignored, so only the environment cookie, if
            // any, is returned.
            try {
                OtherCookies otherCookies = new Gson().fromJson(otherCookiesStr, OtherCookies.class);
                if (otherCookies != null && otherCookies.items != null && otherCookies.items.size() > 0) {
                    for (Map.Entry<String, String> entry : otherCookies.items.entrySet()) {
                        sb.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
                    }
                }
            } catch (Exception ignored) {

            }
        }

        if (needEnvCookie) {
            String envCookie = StagingUtils.getEnvCookie();
            if (!TextUtils.isEmpty(envCookie)) {
                LogUtils.log("DebugStaging", "getOtherCookies needEnvCookie:" + needEnvCookie + " envCookie:" + envCookie);
                sb.append(envCookie).append(";");
            }
        }
        return sb.toString();
    }

    /**
     * This clears only the persisted map, because extra cookies have no in-memory copy.
     */
    public void clearOtherCookies() {
        StorageManager.getInstance().putString("OTHER_COOKIES", "");
    }

    public void clearWebCookies() {
        CookieManager.getInstance().removeAllCookies(null);
    }

    public String getSessionCookie() {
        return sessionCookie;
    }

    public UserInfo getUserInfo() { return mUserInfo; }

    public String getUserId() {
        if (mUserInfo != null) {
            return mUserInfo.id;
        }
        return "";
    }

    public String getUserName() {
        if (mUserInfo != null) {
            return mUserInfo.name;
        }
        return "";
    }

    /**
     * A session depends only on the cookie string, not on user info, while isLogin checks for a
     * user id instead.
     */
    public boolean hasSession() {
        return !TextUtils.isEmpty(sessionCookie);
    }

    /**
     * This should run before other members are used, since the fields start out empty. The WebView
     * gets the stored cookie at once, before the asynchronous user fetch returns and possibly
     * replaces it.
     */
    public void init(Context context) {
        this.sessionCookie = StorageManager.getInstance().getString("SESSION_COOKIE", "");
        String userInfo = StorageManager.getInstance().getString("USER_INFO", "");
        parseUserInfo(userInfo);
        if (!TextUtils.isEmpty(this.sessionCookie)) {
            LogUtils.log("Cookie Init", "hasSession:" + this.hasSession());
        }
        if (this.hasSession()) {
            // isInit true lets a Set-Cookie on the response refresh the stored session.
            this.fetchUser(true);
        }
        syncCookieToWebView();
    }

    public boolean isLogin() {
        if (mUserInfo != null && !TextUtils.isEmpty(mUserInfo.id)) {
            LogUtils.log("AuthInterceptor", "isLogin: true");
            return true;
        }
        LogUtils.log("AuthInterceptor", "isLogin: false mUserInfo:" + mUserInfo);
        return false;
    }

    /**
     * The result is reported only through events: LOGIN_FAIL on a network error, a non-2xx status
     * or a missing Set-Cookie; on success SESSION_UPDATE follows, and then the user fetch posts
     * USER_INFO_UPDATE.
     */
    public void loginByWechatCode(final String code) {
        OkHttpClient client = ApiHelper.getClient();
        String utm_source = ChannelManager.getInstance().getChannel();
        HttpUrl url = new HttpUrl.Builder().scheme("https").host(ApiHelper.HOST).a("api/wechat/oauth")
                .c("code", code).c("url", "/").c("scope", "snsapi_userinfo")
                .c("oauth_type", "wechat_app").c("utm_source", utm_source)
                .c("utm_medium", "android_app")
                .build();
        Request request = new Request.Builder().get().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Sentry.captureException(e);
                EventBus.getDefault().k(new BusEvent.MessageEvent("LOGIN_FAIL", null));
                String errorMessage = "IOException:" + e.getLocalizedMessage();
                String errorValue = String.format("errorCode=%s&errorMessage=%s", -1, errorMessage);
                LogManager.getInstance().logEvent(AliyunLogConstants.LOGIN, "login", errorValue);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the status and headers are used, so the body is closed first; headers stay
                // on the Response object after that.
                response.close();
                if (!response.isSuccessful()) {
                    String errorValue = String.format("errorCode=%s", response.code());
                    LogManager.getInstance().logEvent(AliyunLogConstants.LOGIN, "login", errorValue);
                    // A 5xx retry reuses the same code. With the counter at 3 it goes 3→2→1→0, so
                    // up to four requests are made before LOGIN_FAIL, and then the counter is
                    // restored for the next login.
                    if (response.code() >= 500) {
                        // 自动重试
                        if (loginRetryCount > 0) {
                            loginRetryCount -= 1;
                            loginByWechatCode(code);
                        } else {
                            loginRetryCount = 3;
                            EventBus.getDefault().k(new BusEvent.MessageEvent("LOGIN_FAIL", null));
                        }
                    } else {
                        // Statuses that are not 5xx fail at once without a retry.
                        EventBus.getDefault().k(new BusEvent.MessageEvent("LOGIN_FAIL", null));
                    }
                    return;
                }
                String sessionCookie = response.header("Set-Cookie");
                if (TextUtils.isEmpty(sessionCookie)) {
                    EventBus.getDefault().k(new BusEvent.MessageEvent("LOGIN_FAIL", null));
                    String errorValue = String.format("errorCode=%s&errorMessage=%s", response.code(), "sessionCookieIsNull");
                    LogManager.getInstance().logEvent(AliyunLogConstants.LOGIN, "login", errorValue);
                    return;
                }
                // Only the first segment is kept, so "sid=abc; Path=/; HttpOnly" becomes
                // "sid=abc".
                String[] splitCookies = sessionCookie.split(";");
                String _sessionCookie = Arrays.asList(splitCookies).get(0);
                loginRetryCount = 3;
                // The cookie is stored before the event and the WebView sync, so both read the new
                // value through getSessionCookie.
                setSessionCookie(_sessionCookie);
                notifySessionUpdate(_sessionCookie, true);
                syncCookieToWebView();
                fetchUser(false);
            }
        });
    }

    /**
     * Clears the session, the extra cookies, the user info (posting USER_INFO_UPDATE with null
     * data) and all WebView cookies; fromNative is passed on in SESSION_UPDATE.
     */
    public void logout(boolean fromNative) {
        setSessionCookie("");
        clearOtherCookies();
        notifySessionUpdate("", fromNative);
        updateUserInfo("");
        clearWebCookies();
    }

    /**
     * When isInit is true, a 200 response carrying Set-Cookie replaces the stored session without
     * a SESSION_UPDATE event; only when isInit is false is the user passed to LogManager.
     */
    private void fetchUser(final boolean isInit) {
        OkHttpClient client = ApiHelper.getClient();
        HttpUrl url = new HttpUrl.Builder().scheme("https").host(ApiHelper.HOST).a("api/user")
                .build();
        Request request = new Request.Builder().get().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String errorMessage = "IOException:" + e.getLocalizedMessage();
                String errorValue = String.format("errorCode=%s&errorMessage=%s", -1, errorMessage);
                LogManager.getInstance().logEvent(AliyunLogConstants.USER_REQUEST, "native_request_user", errorValue);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once up front because it is needed for logging, for parsing the
                // user and for the 401 error check.
                String contentValue = response.body().string();
                String sessionCookie = response.header("Set-Cookie");
                LogUtils.log("AuthManager", " isInit:" + isInit + " hasSession:" + hasSession() + " response.code:" + response.code() + " hasSessionCookie:" + !TextUtils.isEmpty(sessionCookie) + " responseContent:" + contentValue);
                // The session is refreshed only on the startup path and only while a session still
                // exists, so a logout that happens first is not undone.
                if (isInit && hasSession() && response.code() == 200 && !TextUtils.isEmpty(sessionCookie)) {
                    String[] splitCookies = sessionCookie.split(";");
                    String _sessionCookie = Arrays.asList(splitCookies).get(0);
                    if (!TextUtils.isEmpty(_sessionCookie)) {
                        StorageManager.getInstance().putString("SESSION_COOKIE", _sessionCookie);
                        AuthManager.this.sessionCookie = _sessionCookie;
                        syncCookieToWebView();
                    }
                    LogUtils.log("Cookie FetchUser", "hasSession:" + hasSession());
                }
                // Any 2xx body is stored raw as the user JSON.
                if (response.isSuccessful()) {
                    sessionRetryCount = 3;
                    updateUserInfo(contentValue);
                    QiyuHelper.loginQiyuUser(AuthManager.getInstance().getUserId(), "fromNativeIsInit:" + isInit);
                    if (!isInit) {
                        LogManager.getInstance().setUserInfo(AuthManager.this.getUserInfo());
                    }
                } else {
                    int errorCode = response.code();
                    // A 5xx status retries with the same isInit until sessionRetryCount reaches 0;
                    // after that the error is only logged.
                    if (errorCode >= 500) {
                        if (sessionRetryCount > 0) {
                            sessionRetryCount -= 1;
                            fetchUser(isInit);
                        }
                    } else if (response.code() == 401) {
                        String errorName = "";
                        try {
                            JSONObject jsonObject = new JSONObject(contentValue);
                            errorName = jsonObject.getJSONObject("error").getString("name");
                        } catch (JSONException ignored) {
                        }
                        if (TextUtils.equals(errorName, "AUTH_FAILED")) {
                            logout(true);
                            QiyuHelper.logoutQiyu("401:AUTH_FAILED");
                        }
                    }
                    String errorValue = String.format("errorCode=%s", response.code());
                    LogManager.getInstance().logEvent(AliyunLogConstants.USER_REQUEST, "native_request_user", errorValue);
                }
            }
        });
    }

    /**
     * Only whether the given cookie string is empty is sent, as the "hasSession" flag.
     */
    public void notifySessionUpdate(String hasSessionCookie, boolean fromNative) {
        Bundle data = new Bundle();
        data.putBoolean("hasSession", !TextUtils.isEmpty(hasSessionCookie));
        data.putBoolean("fromNative", fromNative);
        EventBus.getDefault().k(new BusEvent.MessageEvent("SESSION_UPDATE", data));
    }

    /**
     * An empty string means no user. This method catches nothing, so a parse error reaches the
     * caller.
     */
    private void parseUserInfo(String userInfo) {
        if (TextUtils.isEmpty(userInfo)) {
            mUserInfo = null;
        } else {
            mUserInfo = new Gson().fromJson(userInfo, UserInfo.class);
        }
    }

    /**
     * The cookie is scoped to ApiHelper's domain, so "sid=abc" is set as "sid=abc; Domain=" plus
     * that domain.
     */
    public void syncCookieToWebView() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String sessionCookie = getSessionCookie();
        String domain = ApiHelper.getDomain();
        cookieManager.setCookie(domain, sessionCookie + "; Domain=" + domain);
    }

    /**
     * Storage is written first, then the field is parsed, then USER_INFO_UPDATE is posted; for
     * empty input the event carries null data.
     */
    public void updateUserInfo(String userInfo) {
        LogUtils.log("AuthInterceptor", "updateUserInfo: " + userInfo);
        Bundle data = null;
        StorageManager.getInstance().putString("USER_INFO", userInfo);
        parseUserInfo(userInfo);
        if (!TextUtils.isEmpty(userInfo)) {
            data = new Bundle();
            data.putString("userInfo", userInfo);
        }
        EventBus.getDefault().k(new BusEvent.MessageEvent("USER_INFO_UPDATE", data));
    }

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the lock is taken only when the field is still null.
     */
    public static AuthManager getInstance() {
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null) {
                    instance = new AuthManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads, updates and writes back the stored JSON map; a cookie whose name is already stored
     * overwrites its value. Any exception is swallowed, and storage is left as it was.
     */
    public synchronized void saveOtherCookie(Cookie cookie) {
        String otherCookiesStr = StorageManager.getInstance().getString("OTHER_COOKIES", "");
        try {
            LogUtils.log("AuthInterceptor", "updateOtherCookie before cookies:" + otherCookiesStr);
            OtherCookies otherCookies = TextUtils.isEmpty(otherCookiesStr) ? new OtherCookies() : new Gson().fromJson(otherCookiesStr, OtherCookies.class);
            if (otherCookies != null) {
                otherCookies.items.put(cookie.name(), cookie.value());
            }
            String cookiesStr = new Gson().toJson(otherCookies);
            LogUtils.log("AuthInterceptor", "updateOtherCookie after cookies:" + cookiesStr);
            StorageManager.getInstance().putString("OTHER_COOKIES", cookiesStr);
        } catch (Exception ignored) {
        }
    }

    /**
     * Storage is written before the field. Nothing is posted and the WebView is not synced here,
     * so callers such as loginByWechatCode do both.
     */
    public void setSessionCookie(String sessionCookie) {
        StorageManager.getInstance().putString("SESSION_COOKIE", sessionCookie);
        this.sessionCookie = sessionCookie;
    }
}

/*
 * Keeps the app's login state: a session cookie and a parsed user profile, persisted in
 * StorageManager under SESSION_COOKIE and USER_INFO, held in memory, and copied into the WebView
 * CookieManager. A WeChat login code is exchanged by a GET whose Set-Cookie header yields the
 * session cookie, after which the profile is fetched from api/user and stored. Outcomes reach the
 * rest of the app only as NamedBundle events on EventBus: LOGIN_FAIL, SESSION_UPDATE and
 * USER_INFO_UPDATE. init must run first so the getters reflect stored state. A separate JSON map
 * of extra cookies is also kept in storage and rendered as name=value pairs.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.mivotra.dejavu.qiyu.QiyuHelper;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.storage.StorageManager;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import com.mivotra.dejavu.model.OtherCookies;
import com.mivotra.dejavu.model.UserInfo;
import com.google.gson.Gson;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager {

    public static String cookieName = "fish_c0";

    /**
     * volatile makes the double-checked locking in getInstance correct, so another thread never
     * sees a partly built instance.
     */
    private static volatile AuthManager instance;
    /**
     * Holds only the name=value part of Set-Cookie, the text before the first ';'; an empty string
     * means no session, which hasSession relies on.
     */
    private String sessionCookie = "";
    /**
     * Null when the stored JSON is empty; the id and name getters then return "" instead.
     */
    private UserInfo userInfo;

    /**
     * Remaining immediate retries for login answers with status 500 or above; one counter shared
     * by every login call, not kept per code.
     */
    private int loginRetries = 3;

    /**
     * Remaining retries for the profile fetch; it is reset to 3 only after a 2xx answer.
     */
    private int fetchRetries = 3;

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

    public String getSessionCookie() {
        return sessionCookie;
    }

    public String getUserId() {
        return userInfo != null ? userInfo.id : "";
    }

    public String getUserName() {
        return userInfo != null ? userInfo.name : "";
    }

    public boolean hasSession() {
        return !TextUtils.isEmpty(sessionCookie);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Reads the cookie and profile before hasSession is checked, so a stored session triggers a
     * startup fetch with isInit true, letting the server refresh the cookie. syncSessionCookie
     * runs even without a session.
     */
    public void init(Context context) {
        sessionCookie = StorageManager.getInstance().getString("SESSION_COOKIE", "");
        String userInfoJson = StorageManager.getInstance().getString("USER_INFO", "");
        parseUserInfo(userInfoJson);
        if (!TextUtils.isEmpty(sessionCookie)) {
            LogUtils.log("Cookie Init", "session cookie loaded");
        }
        if (hasSession()) {
            fetchUserInfo(true);
        }
        syncSessionCookie();
    }

    /**
     * An empty code returns silently with no LOGIN_FAIL. The request is asynchronous, so callers
     * learn the result only through the posted events.
     */
    public void loginWithWechat(final String code) {
        if (TextUtils.isEmpty(code)) {
            return;
        }

        OkHttpClient client = NetworkConfig.getHttpClient();
        String channel = ChannelManager.getInstance().getChannel();

        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(NetworkConfig.apiHost)
                .addPathSegments("api/wechat/oauth")
                .addQueryParameter("code", code)
                .addQueryParameter("url", "/")
                .addQueryParameter("scope", "snsapi_userinfo")
                .addQueryParameter("oauth_type", "wechat_app")
                .addQueryParameter("utm_source", channel)
                .addQueryParameter("utm_medium", "android_app")
                .build();

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any transport error posts LOGIN_FAIL at once; IO failures are never retried
                // here.
                Sentry.captureException(e);
                EventBus.getDefault().post(new NamedBundle("LOGIN_FAIL", null));

                String errorMessage = e.getLocalizedMessage();
                // '=' and '&' in the URL become %3D and %26 so the embedded URL does not split the
                // key=value pairs; for example code=abc is logged as code%3Dabc.
                String errorMessageParam = String.format("origin=native&errorCode=-1&url=%s&errorMessage=%s",
                        url.toString().replace("=", "%3D").replace("&", "%26"), "IOException:" + errorMessage);
                NetworkConfig.markCertificateFailure(errorMessage);
                LogManager.getInstance().logEvent(AnalyticsEvents.appUserAction, "login", errorMessageParam);
                LogManager.getInstance().logEvent(AnalyticsEvents.networkError, NetworkConfig.apiHost, errorMessageParam);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only the status code and headers are used, so the body is released right away.
                response.close();
                // OkHttp keeps the status code and headers in memory, so they stay readable after
                // close.
                if (response.isSuccessful()) {
                    // OkHttp's header() returns the last Set-Cookie value when several are sent.
                    String cookie = response.header("Set-Cookie");
                    if (!TextUtils.isEmpty(cookie)) {
                        // For example "fish_c0=abc; Path=/; HttpOnly" becomes "fish_c0=abc".
                        String sessionCookie = Arrays.asList(cookie.split(";")).get(0);
                        loginRetries = 3;
                        // The cookie is saved before syncSessionCookie reads it back through
                        // getSessionCookie; fetchUserInfo(false) then makes the profile fetch
                        // report the user to LogManager.
                        saveSessionCookie(sessionCookie);
                        postSessionUpdate(sessionCookie, true);
                        syncSessionCookie();
                        fetchUserInfo(false);
                    } else {
                        // A 2xx answer without a cookie is treated as a failed login.
                        EventBus.getDefault().post(new NamedBundle("LOGIN_FAIL", null));
                        String errorMessageParam = String.format("errorCode=%s&errorMessage=sessionCookieIsNull", String.valueOf(response.code()));
                        LogManager.getInstance().logEvent(AnalyticsEvents.appUserAction, "login", errorMessageParam);
                    }
                } else {
                    String errorMessageParam = String.format("errorCode=%s", String.valueOf(response.code()));
                    LogManager.getInstance().logEvent(AnalyticsEvents.appUserAction, "login", errorMessageParam);
                    // Only 5xx answers are retried, up to loginRetries more times; the count
                    // resets to 3 after a login that returned a cookie or when it runs out.
                    if (response.code() >= 500) {
                        // Each retry sends a fresh request at once with no delay, and no
                        // LOGIN_FAIL is posted while retries remain. With the count at 3, the
                        // fourth 5xx in a row ends the loop.
                        if (loginRetries > 0) {
                            loginRetries = loginRetries - 1;
                            loginWithWechat(code);
                        } else {
                            loginRetries = 3;
                            EventBus.getDefault().post(new NamedBundle("LOGIN_FAIL", null));
                        }
                    } else {
                        EventBus.getDefault().post(new NamedBundle("LOGIN_FAIL", null));
                    }
                }
            }
        });
    }

    /**
     * Clears the stored and in-memory cookie, the extra cookies and the profile, then removes
     * every WebView cookie. Listeners get SESSION_UPDATE with hasSession false and
     * USER_INFO_UPDATE with a null bundle.
     */
    public void logout(boolean fromNative) {
        saveSessionCookie("");
        clearOtherCookies();
        postSessionUpdate("", fromNative);
        updateUserInfo("");
        clearWebCookies();
    }

    /**
     * Stores the raw JSON before parsing it. An empty result sets userInfo to null and posts
     * USER_INFO_UPDATE with a null bundle instead of a userInfo entry.
     */
    public void updateUserInfo(String result) {
        LogUtils.log("AuthInterceptor", "updateUserInfo: " + result);
        StorageManager.getInstance().putString("USER_INFO", result);
        parseUserInfo(result);
        Bundle bundle = null;
        if (!TextUtils.isEmpty(result)) {
            bundle = new Bundle();
            bundle.putString("userInfo", result);
        }
        EventBus.getDefault().post(new NamedBundle("USER_INFO_UPDATE", bundle));
    }

    /**
     * Depends on the parsed profile id, not the cookie, so a session can exist while this returns
     * false until the profile has been fetched.
     */
    public boolean isLogin() {
        if (userInfo != null && !TextUtils.isEmpty(userInfo.id)) {
            LogUtils.log("AuthInterceptor", "isLogin: true");
            return true;
        } else {
            LogUtils.log("AuthInterceptor", "isLogin: false mUserInfo:" + userInfo);
            return false;
        }
    }

    private void parseUserInfo(String userInfoJson) {
        if (TextUtils.isEmpty(userInfoJson)) {
            userInfo = null;
        } else {
            Gson gson = new Gson();
            userInfo = gson.fromJson(userInfoJson, UserInfo.class);
        }
    }

    /**
     * isInit marks the startup call: only then may the answer replace the session cookie, and only
     * when it is false is the user reported to LogManager.
     */
    private void fetchUserInfo(boolean isInit) {
        OkHttpClient client = NetworkConfig.getHttpClient();

        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(NetworkConfig.apiHost)
                .addPathSegments("api/user")
                .build();

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String errorMessage = e.getLocalizedMessage();
                String errorMessageParam = String.format("origin=native&errorCode=-1&url=%s&errorMessage=%s",
                        url.toString(), "IOException:" + errorMessage);
                NetworkConfig.markCertificateFailure(errorMessage);
                // Failed requests are retried only when NetworkConfig reports a certificate
                // failure; the counter drops after the new call is queued.
                if (NetworkConfig.isCertificateFailed()) {
                    if (fetchRetries > 0) {
                        fetchUserInfo(isInit);
                        fetchRetries = fetchRetries - 1;
                    }
                }
                LogManager.getInstance().logEvent(AnalyticsEvents.networkError, NetworkConfig.apiHost, errorMessageParam);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read once here because it serves the log line, updateUserInfo
                // and the 401 error check.
                String result = response.body().string();

                String newCookie = response.header("Set-Cookie");
                LogUtils.log("AuthManager", " isInit:" + isInit + " hasSession:" + hasSession() + " response.code:" + response.code() + " sessionCookie:" + (TextUtils.isEmpty(newCookie) ? "none" : "received") + " responseContent:" + result);
                // Replaces the cookie only at startup, with a session already present, an exact
                // 200 and a Set-Cookie header. It writes the storage and the field directly, so no
                // SESSION_UPDATE event is posted.
                if (isInit && hasSession() && response.code() == 200 && !TextUtils.isEmpty(newCookie)) {
                    String sessionCookie = Arrays.asList(newCookie.split(";")).get(0);
                    if (!TextUtils.isEmpty(sessionCookie)) {
                        StorageManager.getInstance().putString("SESSION_COOKIE", sessionCookie);
                        AuthManager.this.sessionCookie = sessionCookie;
                        syncSessionCookie();
                    }
                    LogUtils.log("Cookie FetchUser", "hasSession:" + hasSession());
                }
                if (response.isSuccessful()) {
                    // 成功后将请求次数重置为初始值
                    fetchRetries = 3;
                    updateUserInfo(result);
                    // Runs after updateUserInfo so getUserId returns the id just parsed.
                    QiyuHelper.loginQiyuUser(AuthManager.getInstance().getUserId(), "fromNativeIsInit:" + isInit);
                    if (!isInit) {
                        LogManager.getInstance().reportUser(getUserInfo());
                    }
                } else {
                    int code = response.code();
                    // When the counter reaches 0, later 5xx answers are only logged, and the count
                    // stays at 0 until a success resets it.
                    if (code >= 500) {
                        if (fetchRetries > 0) {
                            fetchRetries = fetchRetries - 1;
                            fetchUserInfo(isInit);
                        }
                    } else if (code == 401) {
                        String name = "";
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            name = jsonObject.getJSONObject("error").getString("name");
                        } catch (JSONException e) {
                            // no-op
                        }
                        if (TextUtils.equals(name, "AUTH_FAILED")) {
                            // AUTH_FAILED, to logout
                            logout(true);
                            QiyuHelper.logoutQiyu("401:" + name);
                        }
                    }
                    // Logged for every non-2xx status, including ones that were retried or caused
                    // a logout.
                    String errorMessageParam = String.format(
                            "origin=native&url=%s&errorCode=%s", url.toString(), String.valueOf(code));
                    LogManager.getInstance().logEvent(AnalyticsEvents.networkError, NetworkConfig.apiHost, errorMessageParam);
                }
            }
        });
    }

    /**
     * setAcceptCookie(true) lets the WebView store the cookie. A session "fish_c0=abc" on domain d
     * is written as "fish_c0=abc; Domain=d"; with no session only "; Domain=d" is written.
     */
    public void syncSessionCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        // for session cookie
        cookieManager.setAcceptCookie(true);
        String cookieKey = this.getSessionCookie();
        String apiHost = NetworkConfig.getDomain();

        cookieManager.setCookie(apiHost, cookieKey + "; " + "Domain=" + apiHost);
    }

    /**
     * Updates storage and memory only; callers must call syncSessionCookie and postSessionUpdate
     * themselves.
     */
    public void saveSessionCookie(String sessionCookie) {
        StorageManager.getInstance().putString("SESSION_COOKIE", sessionCookie);
        this.sessionCookie = sessionCookie;

    }

    /**
     * hasSession comes from the argument, not the field, so callers pass the value they just
     * saved.
     */
    public void postSessionUpdate(String sessionCookie, boolean fromNative) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasSession", !TextUtils.isEmpty(sessionCookie));
        bundle.putBoolean("fromNative", fromNative);
        EventBus.getDefault().post(new NamedBundle("SESSION_UPDATE", bundle));
    }

    /**
     * An empty string is read as "no extra cookies" by both updateOtherCookie and getOtherCookies.
     */
    public void clearOtherCookies() {
        StorageManager.getInstance().putString("OTHER_COOKIES", "");
    }

    public void clearWebCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // A null callback means the removal runs without reporting back when it finishes.
        cookieManager.removeAllCookies(null);
    }

    /**
     * Reads, edits and rewrites the stored JSON map as one synchronized step, so two concurrent
     * updates do not drop a cookie. A cookie with a name already present replaces its value. Any
     * exception is swallowed, and because the write comes last the stored value is left unchanged.
     */
    public synchronized void updateOtherCookie(Cookie cookie) {
        String otherCookies = StorageManager.getInstance().getString("OTHER_COOKIES", "");
        try {
            LogUtils.log("AuthInterceptor", "updateOtherCookie before cookies:" + otherCookies);
            OtherCookies cookies;
            if (TextUtils.isEmpty(otherCookies)) {
                cookies = new OtherCookies();
            } else {
                Gson gson = new Gson();
                cookies = gson.fromJson(otherCookies, OtherCookies.class);
            }
            if (cookies != null) {
                cookies.items.put(cookie.name(), cookie.value());
            }
            Gson gson = new Gson();
            String cookiesString = gson.toJson(cookies);
            LogUtils.log("AuthInterceptor", "updateOtherCookie after cookies:" + cookiesString);
            StorageManager.getInstance().putString("OTHER_COOKIES", cookiesString);
        } catch (Exception e) {
        }
    }

    /**
     * Each pair ends with ';', in map iteration order. For example items {a:1} and env cookie
     * "x=y" give "a=1;x=y;". A parse failure drops the stored pairs but keeps the env cookie.
     */
    public synchronized String getOtherCookies(boolean needEnvCookie) {
        String cookies = StorageManager.getInstance().getString("OTHER_COOKIES", "");
        StringBuilder buffer = new StringBuilder();
        if (!TextUtils.isEmpty(cookies)) {
            try {
                Gson gson = new Gson();
                OtherCookies otherCookies = gson.fromJson(cookies, OtherCookies.class);
                if (otherCookies != null && otherCookies.items != null && otherCookies.items.size() > 0) {
                    for (Map.Entry<String, String> entry : otherCookies.items.entrySet()) {
                        buffer.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
                    }
                }
            } catch (Exception e) {
            }
        }
        if (needEnvCookie) {
            String envCookie = StagingUtils.getEnvCookie();
            if (!TextUtils.isEmpty(envCookie)) {
                LogUtils.log("DebugStaging", "getOtherCookies needEnvCookie:" + needEnvCookie + " envCookie:" + envCookie);
                buffer.append(envCookie).append(";");
            }
        }
        return buffer.toString();
    }
}

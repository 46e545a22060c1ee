/*
 * Builds analytics log records and sends them either as GET query parameters to a tracking
 * endpoint or through LogUploader. The logEvent family funnels into buildLog, which adds device,
 * version, user and session fields before handing the map to sendDirect or to the uploader; the
 * transport is usually chosen per call by LogUploader.isEnabled. Launch-timing marks kept in the
 * static timeMarks map become offsets from process start in buildTimingParams and are reported by
 * reportStartupTime. A launch-tracking record is posted to the API by reportAppLaunch, stored
 * while the user is anonymous, and replayed after login by flushAnonymousTracking.
 */
package com.mivotra.dejavu.util;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.AnalyticsEvents;
import app.util.AppContext;
import app.util.AuthManager;
import app.util.DateUtils;
import app.util.DeviceUtils;
import app.util.LogUploader;
import app.util.NamedBundle;
import app.util.NetworkConfig;
import app.util.UserAgentUtils;

import com.mivotra.dejavu.MainApplication;
import com.mivotra.dejavu.model.AppTracking;
import com.mivotra.dejavu.model.UserInfo;
import com.mivotra.dejavu.util.storage.StorageManager;
import com.fm.openinstall.PushIntentHandler;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {
    /**
     * Read once when the class loads, with the second argument passed as the default; the
     * constructor copies it into endpointUrl, so every request from the singleton uses that value.
     */
    private static String trackingUrl = NetworkConfig.setting("trackingUrl", "http://tracking.example/logstores/app-native/track");

    private static volatile LogManager instance;

    /**
     * Launch-timing marks in epoch milliseconds, shared by all callers; putting an existing key
     * keeps only the latest time, and iteration order, which sets the field order in
     * buildTimingParams, is not insertion order.
     */
    public static ConcurrentHashMap<String, Long> timeMarks = new ConcurrentHashMap<>();

    private OkHttpClient httpClient;
    private String endpointUrl;
    /**
     * Static, so only the first homeFragmentShowed report in a process is sent; later ones return
     * at the top of reportStartupTime.
     */
    private static boolean homeShown = false;
    private String deviceModel = "";

    private LogManager() {
        // Used only by sendDirect, with a 3-second connect timeout and no retry after a connection
        // failure, so an unreachable endpoint costs one short attempt per log.
        httpClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(3L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        endpointUrl = trackingUrl;

        String model = android.os.Build.MODEL;
        String manufacturer = android.os.Build.MANUFACTURER;

        String deviceModel = model;
        // The manufacturer is prefixed unless the model already starts with it, matched
        // case-sensitively: manufacturer "Google" with model "Pixel 5" gives "Google Pixel 5",
        // while model "Google Pixel" stays as it is.
        if (!model.startsWith(manufacturer)) {
            deviceModel = manufacturer + " " + model;
        }

        this.deviceModel = deviceModel;
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads that both saw null from
     * creating two.
     */
    public static LogManager getInstance() {
        if (instance == null) {
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new LogManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sends one log as a GET request in which every map entry becomes a query parameter encoded by
     * HttpUrl. HttpUrl.get throws IllegalArgumentException if endpointUrl is not a valid http or
     * https URL. The call is enqueued, so this returns at once and the outcome never reaches the
     * caller.
     */
    private void sendDirect(HashMap<String, String> paramsMap) {
        HttpUrl.Builder builder = HttpUrl.get(endpointUrl).newBuilder();
        for (Map.Entry<String, String> p : paramsMap.entrySet()) {
            builder.addQueryParameter(p.getKey(), p.getValue());
        }
        HttpUrl httpUrl = builder.build();
        String reqUrl = httpUrl.toString();

        Request request = new Request.Builder()
                .url(reqUrl)
                .build();

        // Failures are ignored; a response is closed so its connection is released, since the body
        // is never read.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                response.close();
            }
        });
    }

    public void recordTime(String key, long time) {
        timeMarks.put(key, time);
    }

    /**
     * Posts the record's type, channel and click time as JSON to the API host. Before sending, an
     * anonymous user's record is saved so flushAnonymousTracking can replay it after login, and an
     * install record's channel is kept as the last install channel. Errors are reported through
     * logEvent, which goes to the tracking path, not back into this method.
     */
    public void reportAppLaunch(AppTracking tracking) {
        OkHttpClient client = NetworkConfig.getHttpClient();
        HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(NetworkConfig.apiHost)
                .addPathSegments("api/app-launch-tracking")
                .build();
        JSONObject json = new JSONObject();
        try {
            json.put("type", tracking.type);
            json.put("channel", tracking.channelCode);
            json.put("clickTime", tracking.clickTime);
        } catch (JSONException e) {
            // ignore
        }

        if (!AuthManager.getInstance().isLogin()) {
            StorageManager.getInstance().putString("app_launch_tracking_anonymous_data", json.toString());
        }

        if (TextUtils.equals(tracking.type, "install")) {
            StorageManager.getInstance().putString("app_launch_last_install_channel", tracking.channelCode);
        }

        RequestBody body = RequestBody.create(json.toString(), NetworkConfig.jsonMediaType);
        Request request = new Request.Builder()
                .post(body)
                .url(httpUrl)
                .build();
        client.newCall(request)
                .enqueue(new Callback() {
                    // A transport failure becomes a networkError event with errorCode=-1 and the
                    // exception text, e.g. "errorCode=-1&errorMessage=IOException:timeout".
                    @Override
                    public void onFailure(Call call, IOException e) {
                        String msg = String.format("errorCode=-1&errorMessage=%s", "IOException:" +
                                e.getLocalizedMessage());
                        LogManager.getInstance().logEvent(AnalyticsEvents.networkError, "app_launch_tracking", msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Any status outside 200–299 is logged with its code only; the body is
                        // never read and the response is closed in both cases.
                        if (!response.isSuccessful()) {
                            LogManager.getInstance().logEvent(AnalyticsEvents.networkError, "app_launch_tracking", "errorCode=" + response.code());
                        }
                        response.close();
                    }
                });
    }

    public void reportStartupTime(String eventName, String extra) {
        // Duplicate home reports are dropped before anything is recorded, so HomeFragmentShowTime
        // keeps the first time.
        if (TextUtils.equals(eventName, AnalyticsEvents.homeFragmentShowed) && homeShown) return;

        if (TextUtils.equals(eventName, AnalyticsEvents.homeFragmentShowed)) {
            homeShown = true;
        }

        long curTime = System.currentTimeMillis();
        if (TextUtils.equals(eventName, AnalyticsEvents.homeFragmentShowed)) {
            recordTime("HomeFragmentShowTime", curTime);
        } else if (TextUtils.equals(eventName, AnalyticsEvents.coldSplashShowed)) {
            recordTime("SplashShowTime", curTime);
        }

        // Example: processStartTime 1000, appCreateTime 1250, SplashShowTime 1800 gives
        // "ProcessStartTime=1000&ApplicationOnCreateTime=250&SplashShowTime=800". With no marks
        // the payload ends in a bare "&".
        String payload = String.format("ProcessStartTime=%s&ApplicationOnCreateTime=%s&%s",
                MainApplication.processStartTime, MainApplication.appCreateTime - MainApplication.processStartTime, buildTimingParams());

        logEvent(AnalyticsEvents.appLaunch, eventName, payload);
    }

    /**
     * Joins every mark as key=offset, where offset is the mark minus
     * MainApplication.processStartTime, separated by "&". With process start 1000 and marks
     * SplashShowTime=1800 and HomeFragmentShowTime=2300 it returns
     * "SplashShowTime=800&HomeFragmentShowTime=1300", in either order; with no marks it returns an
     * empty string.
     */
    public String buildTimingParams() {
        StringBuilder paramsBuilder = new StringBuilder();
        Set<String> keySet = timeMarks.keySet();
        for (String key : keySet) {
            Long value = timeMarks.get(key);
            // A key removed between reading the key set and get() reads as null and is reported
            // with offset 0.
            long offsetTime = 0;
            if (value != null) {
                offsetTime = value - MainApplication.processStartTime;
            }

            paramsBuilder.append(String.format("%s=%s", key, offsetTime));
            paramsBuilder.append("&");
        }

        // Each appended entry ends in "&", so a non-empty builder always ends with one and this
        // drops exactly that last character.
        if (paramsBuilder.length() > 0 && paramsBuilder.toString().contains("&")) {
            paramsBuilder = paramsBuilder.deleteCharAt(paramsBuilder.length() - 1);
        }
        return paramsBuilder.toString();
    }

    /**
     * Shortest entry point: no extra fields and no metrics, with the transport chosen in
     * logNativeEventWithMetrics.
     */
    public void logEvent(String type, String subType, String payload) {
        logEventWithParams(type, subType, payload, null);
    }

    /**
     * Assembles the flat string map that is the whole log record. Fixed fields go in first, then
     * the caller's extra map, then web_version, user_id, payload, subType and type, so an extra
     * entry can replace fields such as device, timestamp or from but never those later keys.
     * byProducer picks the transport and also decides whether APIVersion is sent (direct only) and
     * the logId suffix.
     */
    public void buildLog(String type, String subType, String payload, String from, String metrics, String pushType, HashMap<String, String> extra, boolean byProducer) {
        HashMap<String, String> params = new HashMap<>();
        if (!byProducer) {
            params.put("APIVersion", "0.6.0");
        }

        params.put("time", DateUtils.formatDate(new Date()));

        params.put("platform", "android");
        params.put("device", this.deviceModel);
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("os_version", android.os.Build.VERSION.RELEASE);
        params.put("device_id", DeviceUtils.getDeviceId());
        params.put("app_version", "3.3.0");
        params.put("from", from);
        params.put("launch_session_id", MainApplication.launchSessionId);

        if (!TextUtils.isEmpty(metrics)) {
            params.put("metrics", metrics);
        }

        if (!TextUtils.isEmpty(pushType)) {
            params.put("pushType", pushType);
        }

        // Network type is added only for the three route update and fetch events, and not in debug
        // mode; the value is a ConnectStatus name from NetworkUtil such as "WIFI" or "MOBILE_4G".
        if (
            TextUtils.equals(type, "routes_update_success")
            || TextUtils.equals(type, "routes_update_failure")
            || TextUtils.equals(type, "routes_fetch_failure")
        ) {
            if (!AppContext.getInstance().isDebugMode()) {
                params.put("network", NetworkUtil.getNetworkTypeName(AppContext.getInstance()));
            }
        }

        if (extra != null && extra.size() > 0) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                params.put(e.getKey(), e.getValue());
            }
        }

        params.put("web_version", UserAgentUtils.getRoutesVersion());

        String userId = AuthManager.getInstance().getUserId();
        // An empty or null user id is sent as "0", so anonymous logs still carry the field.
        params.put("user_id", TextUtils.isEmpty(userId) ? "0" : userId);

        // Empty payload and subType are left out rather than sent as empty parameters, while type
        // is always put.
        if (!TextUtils.isEmpty(payload)) {
            params.put("payload", payload);
        }
        if (!TextUtils.isEmpty(subType)) {
            params.put("subType", subType);
        }

        params.put("type", type);

        // A 32-character hex id from a random UUID plus one digit for the transport, "1" for the
        // uploader and "0" for direct HTTP, so the last character shows which path carried the
        // record.
        String logId = UUID.randomUUID().toString().replace("-", "");
        if (byProducer) {
            params.put("logId", logId + "1");
            LogUploader.getInstance().sendLog(params);
        } else {
            params.put("logId", logId + "0");
            sendDirect(params);
        }
    }

    public void logNativeEventWithMetrics(String type, String subType, String payload, String metrics, HashMap<String, String> extra) {
        // Checked on every call, so enabling or disabling the uploader takes effect with the next
        // log.
        boolean byProducer = LogUploader.getInstance().isEnabled();
        buildLog(type, subType, payload, "native", metrics, null, extra, byProducer);
    }

    public void logEventWithParams(String type, String subType, String payload, HashMap<String, String> extra) {
        logNativeEventWithMetrics(type, subType, payload, null, extra);
    }

    // always by direct http
    public void logNativeEventOffline(String type, String subType, String payload) {
        buildLog(type, subType, payload, "native", null, null, null, false);
    }

    public void logWebEvent(String type, String subType, String payload, HashMap<String, String> extra) {
        boolean byProducer = LogUploader.getInstance().isEnabled();
        buildLog(type, subType, payload, "web", null, null, extra, byProducer);
    }

    public void flushAnonymousTracking(UserInfo userInfo) {
        // Replays the record reportAppLaunch stored while the user was anonymous. A missing, empty
        // or unparseable record leaves appTracking null and nothing happens; a record without a
        // channel code is also left in storage.
        String appTrackingData = StorageManager.getInstance().getString("app_launch_tracking_anonymous_data", "");
        AppTracking appTracking = null;
        if (!TextUtils.isEmpty(appTrackingData)) {
            try {
                appTracking = new Gson().fromJson(appTrackingData, AppTracking.class);
            } catch (JsonSyntaxException e) {
                // ignore
            }
        }

        // A register report goes out only for a recently registered user whose stored record has a
        // channel code.
        if (userInfo != null && userInfo.isRecentlyRegistered
                && appTracking != null && !TextUtils.isEmpty(appTracking.channelCode)
        ) {
            PushIntentHandler.reportRegister();
        }

        if (appTracking != null && !TextUtils.isEmpty(appTracking.channelCode)) {
            // The record is cleared before resending, so a repeated call finds it empty;
            // reportAppLaunch stores it again only if the user still counts as not logged in.
            StorageManager.getInstance().putString("app_launch_tracking_anonymous_data", "");
            reportAppLaunch(appTracking);
            // The raw stored JSON, not a rebuilt one, is logged as the payload, with the record's
            // type as subType.
            getInstance().logEvent(AnalyticsEvents.appLaunchTracks, appTracking.type, appTrackingData);

            long currentTimeMills = System.currentTimeMillis();
            String lastFragment = LifecycleMonitor.getInstance().getCurrentPageName();
            long lastPageStartedAt = LifecycleMonitor.getInstance().getPageStartTime();
            // The last page is reopened only if it has a name and started no more than 180000 ms
            // ago: a page started 120 s before passes (120000 ≤ 180000), one started 200 s before
            // does not.
            if (!TextUtils.isEmpty(lastFragment) &&
                    lastPageStartedAt > 0 &&
                    (currentTimeMills - lastPageStartedAt <= 180 * 1000) // 3min
            ) {
                Bundle bundle = new Bundle();
                bundle.putString("path", lastFragment);
                // Sticky: WebviewActivity's sticky subscriber opens the path and removes the event.
                EventBus.getDefault().postSticky(new NamedBundle("open_openinstall_path_after_login", bundle));
            }
            // Page info is reset whenever a record was replayed, whether or not the sticky event
            // was posted.
            LifecycleMonitor.getInstance().resetPageInfo();
        }
    }

    // The names the 3.3.0 callers use for the members above.

    /**
     * A launch-timing mark (epoch millis), reported by buildLaunchTimesParams as an offset from
     * process start.
     */
    public void recordLaunchTime(String key, long time) {
        recordTime(key, time);
    }

    public String buildLaunchTimesParams() {
        return buildTimingParams();
    }

    /**
     * Delegates unchanged, so the transport is still chosen per call by LogUploader.isEnabled.
     */
    public void trackNativeWithMetrics(String type, String subType, String payload, String metrics, HashMap<String, String> extra) {
        logNativeEventWithMetrics(type, subType, payload, metrics, extra);
    }

    public void trackWeb(String type, String subType, String payload, HashMap<String, String> extra) {
        logWebEvent(type, subType, payload, extra);
    }

    /**
     * Called when the user info has been fetched after a login. The anonymous launch record is
     * flushed once: a second call finds it cleared.
     */
    public void reportUser(UserInfo userInfo) {
        flushAnonymousTracking(userInfo);
    }

    /**
     * Called when the page reports a user where there was none.
     */
    public void reportAnonymousLaunch(UserInfo userInfo) {
        flushAnonymousTracking(userInfo);
    }
}

/*
 * Keeps the server's push-device record in step with the app's push id and notification
 * permission, and opens the system notification settings. syncPushDevice posts the push id, device
 * id and current permission to the API. It runs when a push id is set while logged in, when a
 * SESSION_UPDATE event arrives with a session, and when syncIfPermissionChanged sees the
 * permission differ from the last synced value. The singleton registers itself with EventBus in
 * its constructor, so it receives events from its first getInstance call onward.
 */
package com.mivotra.dejavu.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import app.util.AnalyticsEvents;
import app.util.AppContext;
import app.util.AuthManager;
import app.util.ChannelManager;
import app.util.DeviceUtils;
import app.util.NamedBundle;
import app.util.NetworkConfig;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.util.storage.StorageManager;

import io.sentry.Sentry;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager {
    private static volatile NotificationManager instance;

    /**
     * Remaining immediate retries after a 5xx response, shared by all syncs and reset to 3 on each
     * success.
     */
    private int retryCount = 3;
    private String pushObjectId;
    /**
     * True from openNotificationSettings until resetSettingsOpened runs or a failed launch clears
     * it.
     */
    private boolean settingsOpened = false;
    /**
     * Permission value of the last successful sync; null until one succeeds, which keeps
     * syncIfPermissionChanged from sending before then.
     */
    private Boolean lastAllowPush;

    private NotificationManager() {
        EventBus.getDefault().register(this);
    }

    public static NotificationManager getInstance() {
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null) {
                    instance = new NotificationManager();
                }
            }
        }
        return instance;
    }

    public boolean checkNotificationEnabled(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        boolean permissionGranted = notificationManagerCompat.areNotificationsEnabled();
        // Each check that finds notifications off logs a notifyDisable event with the channel as
        // subType.
        if (!permissionGranted) {
            String channel = ChannelManager.getInstance().getChannel();
            LogManager.getInstance().logEvent(AnalyticsEvents.notifyDisable, channel, null);
        }
        return permissionGranted;
    }

    public void cancelAllNotifications() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(AppContext.getInstance());
        notificationManagerCompat.cancelAll();
    }

    public void resetSettingsOpened() {
        settingsOpened = false;
    }

    public String getPushObjectId() {
        return pushObjectId;
    }

    public boolean isSettingsOpened() { return settingsOpened; }

    public void setPushObjectId(String pushObjectId) {
        this.pushObjectId = pushObjectId;
        // Without a login the id is only stored; the SESSION_UPDATE handler syncs it once a
        // session exists.
        if (AuthManager.getInstance().isLogin()) {
            syncPushDevice();
        }
    }

    public void openNotificationSettings(Context context) {
        String packageName = context.getPackageName();
        // Set before the launch attempt and cleared only if starting the activity throws.
        settingsOpened = true;

        String channelCode = ChannelManager.getInstance().getChannel();
        LogManager.getInstance().logEvent(AnalyticsEvents.openNotifySetting, channelCode, null);
        try {
            Intent intent = new Intent();
            // Above O, FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the screen; from
            // Lollipop up to but not including O, the "app_package" and "app_uid" extras are used
            // instead of EXTRA_APP_PACKAGE.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else {
                return;
            }

            context.startActivity(intent);
        } catch (Exception e) {
            // Any exception, such as no activity handling the intent, is reported, the flag reset,
            // a failure event logged and a toast shown.
            Sentry.captureException(e);

            settingsOpened = false;
            LogManager.getInstance().logEvent(AnalyticsEvents.openNotifySettingFailure, channelCode, null);
            Toast.makeText(context, R.string.open_app_setting_guide, Toast.LENGTH_SHORT).show();
        }
    }

    public void syncPushDevice() {
        // With no push id yet there is nothing to register.
        if (TextUtils.isEmpty(pushObjectId)) return;

        OkHttpClient client = NetworkConfig.getHttpClient();
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(NetworkConfig.apiHost)
                .addPathSegments("api/device")
                .build();

        // Read at request time and remembered as lastAllowPush only if the server accepts the
        // request.
        boolean allowPush = NotificationManagerCompat.from(
                AppContext.getInstance()).areNotificationsEnabled();
        JSONObject json = new JSONObject();

        try {
            json.put("deviceType", "android");
            json.put("allowPush", allowPush);
            json.put("objectId", pushObjectId);
            // The same push id is sent under two keys.
            json.put("aliyunDeviceId", pushObjectId);
            json.put("deviceId", DeviceUtils.getDeviceId());
        } catch (JSONException e) {
            // ignore
        }

        RequestBody body = RequestBody.create(json.toString(),
                NetworkConfig.jsonMediaType);
        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();
        client.newCall(request)
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        String msg = String.format("errorCode=-1&errorMessage=%s", "IOException:" + e.getLocalizedMessage());
                        LogManager.getInstance().logEvent(AnalyticsEvents.networkError, "sync_push_device", msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only the status code is used, so the response is closed before it is
                        // checked.
                        response.close();
                        if (response.isSuccessful()) {
                            lastAllowPush = allowPush;
                            retryCount = 3;
                        } else {
                            // Only 5xx responses are retried, immediately and with no delay, until
                            // the shared count runs out: three 503s in a row take it from 3 to 0,
                            // and a fourth gives up. Every failed response is still logged,
                            // including retried ones; IOException failures are not retried.
                            if (response.code() >= 500
                                    && retryCount > 0) {
                                retryCount--;
                                syncPushDevice();
                            }
                            LogManager.getInstance().logEvent(AnalyticsEvents.networkError, "sync_push_device", "errorCode=" + response.code());
                        }
                    }
                });
    }

    /**
     * Lets the app ask for the notification permission again: WebviewActivity's notification
     * dialog shows once, then this flag keeps it away; clearing it (on logout) shows it again at
     * the next login if notifications are still off.
     */
    public void requestPermission() {
        StorageManager.getInstance().putBoolean("HAS_DISPLAY_NOTIFICATION_DIALOG", false);
    }

    public void syncIfPermissionChanged() {
        boolean allowPush = NotificationManagerCompat.from(
                AppContext.getInstance()).areNotificationsEnabled();
        // Example: the last successful sync sent true and the user has since turned notifications
        // off, so false differs and a sync runs.
        if (lastAllowPush != null && allowPush != lastAllowPush) {
            syncPushDevice();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NamedBundle event) {
        // Only SESSION_UPDATE is handled; getBoolean yields false when hasSession is missing, so
        // no sync runs then.
        switch (event.name) {
            case "SESSION_UPDATE":
                Boolean hasSession = event.extras.getBoolean("hasSession");
                if (hasSession) {
                    syncPushDevice();
                }
                break;
        }
    }

}

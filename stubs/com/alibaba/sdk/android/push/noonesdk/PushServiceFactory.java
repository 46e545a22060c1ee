/*
 * Stand-in for the Aliyun EMAS push SDK (not served here). No push server is reached:
 * registering gives the device a random id, kept in the app's preferences so it stays the same
 * across launches, and the connection counts as up once registered. Clicks and dismissals are
 * only logged.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.PushControlService;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.UUID;

public class PushServiceFactory {
    private static final LocalPushService service = new LocalPushService();

    /** Prepares push for the app; register then gives the device its id. */
    public static void init(Context context) {
        service.context = context.getApplicationContext();
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }

    public static PushControlService getPushControlService() {
        return service;
    }

    private static class LocalPushService implements CloudPushService, PushControlService {
        private static final String TAG = "CloudPushService";
        private Context context;
        private volatile String deviceId;

        @Override
        public void register(Context context, CommonCallback callback) {
            if (this.context == null) {
                this.context = context.getApplicationContext();
            }
            SharedPreferences prefs = this.context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
            String id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("device_id", id).apply();
            }
            deviceId = id;
            if (callback != null) {
                callback.onSuccess(id);
            }
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public boolean isConnected() {
            return deviceId != null;
        }

        @Override
        public void clickMessage(CPushMessage message) {
            Log.i(TAG, "clicked: " + message);
        }

        @Override
        public void dismissMessage(CPushMessage message) {
            Log.i(TAG, "dismissed: " + message);
        }
    }
}

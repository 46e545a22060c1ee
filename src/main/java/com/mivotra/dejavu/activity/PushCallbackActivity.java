/*
 * Handles an opened system push notification: the navigate entry of the extras becomes the data
 * for WebviewActivity, which is started with action NOTIFICATION, and this activity then finishes.
 */
package com.mivotra.dejavu.activity;

import com.mivotra.dejavu.util.JSONHelper;
import com.mivotra.dejavu.util.LogUtils;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import java.util.Map;

public class PushCallbackActivity extends AndroidPopupActivity {
    public static final String TAG = PushCallbackActivity.class.getSimpleName();
    @Override
    protected void onSysNoticeOpened(String title, String summary, Map<String, String> map) {
        LogUtils.logTagged(TAG, "onSysNoticeOpened, title: " + title
                + ", summary: " + summary + ", extraMap: " + map);
        String navigateUrl = map.get("navigate");
        String extraCallback = map.get("isCustomerServiceMessage");
        String navigateData = "";
        // When isCustomerServiceMessage is present, the value passed on is whatever
        // JSONHelper.putJsonField returns for that field and the navigate value; otherwise the
        // navigate value is passed unchanged.
        if (!TextUtils.isEmpty(extraCallback)) {
            navigateData = JSONHelper.putJsonField("isCustomerServiceMessage",
                    extraCallback, navigateUrl);
        } else {
            navigateData = navigateUrl;
        }
        Intent intent = new Intent(PushCallbackActivity.this, WebviewActivity.class);
        intent.putExtra("action", "NOTIFICATION");
        intent.putExtra("data", navigateData);
        startActivity(intent);
        finish();
    }
}

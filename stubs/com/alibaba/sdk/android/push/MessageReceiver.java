/*
 * Stand-in for the Aliyun EMAS push SDK (not served here): the app's receiver of what push
 * delivers. A broadcast carrying a CPushMessage under "message" is a custom message (onMessage);
 * any other is a notification, with its "title", "summary" and every other string extra as the
 * notification's extras (onNotification).
 */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {

    protected abstract void onMessage(Context context, CPushMessage message);

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extras);

    @Override
    public void onReceive(Context context, Intent intent) {
        CPushMessage message = intent.getParcelableExtra("message");
        if (message != null) {
            onMessage(context, message);
        } else {
            onNotification(context, intent.getStringExtra("title"), intent.getStringExtra("summary"), AndroidPopupActivity.stringExtras(intent));
        }
    }
}

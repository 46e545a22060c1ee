/*
 * Stand-in for the Aliyun EMAS push SDK (not served here): the push channel of this device.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

import com.alibaba.sdk.android.push.notification.CPushMessage;

public interface CloudPushService {
    /** Registers the device for push; on success the response is the device id. */
    void register(Context context, CommonCallback callback);

    /** The id push messages are addressed to, or null before register. */
    String getDeviceId();

    /** Reports that the user opened the notification made from this message. */
    void clickMessage(CPushMessage message);

    /** Reports that the user dismissed the notification made from this message. */
    void dismissMessage(CPushMessage message);
}

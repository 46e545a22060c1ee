/*
 * Stand-in for the Aliyun EMAS push SDK (not served here): the outcome of a push request such as
 * registering the device.
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}

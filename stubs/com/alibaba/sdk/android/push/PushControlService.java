/*
 * Stand-in for the Aliyun EMAS push SDK (not served here): the state of the push connection.
 */
package com.alibaba.sdk.android.push;

public interface PushControlService {
    boolean isConnected();
}

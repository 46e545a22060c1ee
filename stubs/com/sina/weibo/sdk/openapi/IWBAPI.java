/*
 * Stand-in for the Sina Weibo SDK (not served here): the app's handle on Weibo.
 */
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;

public interface IWBAPI {
    void registerApp(Context context, AuthInfo authInfo, SdkListener listener);

    /**
     * Shares the post from the activity; the outcome reaches the activity's WbShareCallback
     * (directly, or through doResultIntent from its onActivityResult).
     */
    void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly);

    /** Hands the result intent of a share to the callback. */
    void doResultIntent(Intent data, WbShareCallback callback);
}

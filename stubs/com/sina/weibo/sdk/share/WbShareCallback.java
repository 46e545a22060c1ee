/*
 * Stand-in for the Sina Weibo SDK (not served here): the outcome of a share, told to the
 * activity that shared.
 */
package com.sina.weibo.sdk.share;

import com.sina.weibo.sdk.common.UiError;

public interface WbShareCallback {
    void onComplete();

    void onError(UiError error);

    void onCancel();
}

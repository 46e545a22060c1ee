/*
 * Stand-in for the Sina Weibo SDK (not served here). The Weibo app is never there: registration
 * succeeds (it is local), and every share fails with ERROR_NOT_INSTALLED, told to the sharing
 * activity when it is a WbShareCallback.
 */
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

public class WBAPIFactory {
    public static final int ERROR_NOT_INSTALLED = -1;
    static final String NOT_INSTALLED_MESSAGE = "Weibo is not installed";

    public static IWBAPI createWBAPI(Context context) {
        return new NotInstalledApi();
    }

    private static class NotInstalledApi implements IWBAPI {
        private AuthInfo authInfo;

        @Override
        public void registerApp(Context context, AuthInfo authInfo, SdkListener listener) {
            this.authInfo = authInfo;
            if (listener != null) {
                listener.onInitSuccess();
            }
        }

        @Override
        public void shareMessage(final Activity activity, WeiboMultiMessage message, boolean clientOnly) {
            Log.i("WBAPI", "share not sent: " + NOT_INSTALLED_MESSAGE + " (registered: " + (authInfo != null) + ")");
            if (activity instanceof WbShareCallback) {
                // Told after the caller's own work, as a result coming back from Weibo would be.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((WbShareCallback) activity).onError(notInstalled());
                    }
                });
            }
        }

        @Override
        public void doResultIntent(Intent data, WbShareCallback callback) {
            // No share is ever started in Weibo, so no activity result is one of its answers:
            // shareMessage has told the outcome already.
        }

        private static UiError notInstalled() {
            return new UiError(ERROR_NOT_INSTALLED, NOT_INSTALLED_MESSAGE, null);
        }
    }
}

/*
 * Stand-in for the Aliyun number-auth (one-key login) SDK (not served here). No carrier gateway
 * is reached, so one-key login is never available: the environment check and the token request
 * both answer onTokenFailed with CODE_ENV_UNAVAILABLE, and the caller falls back to its other
 * sign-in.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

public class PhoneNumberAuthHelper {
    /** checkEnvAvailable for one-key login. */
    public static final int SERVICE_TYPE_LOGIN = 2;

    private static PhoneNumberAuthHelper instance;
    private TokenResultListener listener;

    private PhoneNumberAuthHelper() {
    }

    /** The one helper; the listener given last receives the answers. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    public void checkEnvAvailable(int serviceType) {
        answerUnavailable();
    }

    public void getLoginToken(Context context, int timeoutMillis) {
        answerUnavailable();
    }

    private void answerUnavailable() {
        if (listener != null) {
            listener.onTokenFailed(new TokenRet(ResultCode.CODE_ENV_UNAVAILABLE, "one-key login is not available on this device", null).toJsonString());
        }
    }
}

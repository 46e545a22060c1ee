/*
 * Stand-in for the Aliyun number-auth (one-key login) SDK (not served here): the outcome of an
 * environment check or a login-token request, as a TokenRet in JSON.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}

/*
 * Stand-in for the Aliyun number-auth (one-key login) SDK (not served here): the codes of its
 * answers.
 */
package com.mobile.auth.gatewayauth;

public class ResultCode {
    /** The device can do one-key login (answer to checkEnvAvailable). */
    public static final String CODE_ENV_AVAILABLE = "ENV_AVAILABLE";
    /** The login token is in the answer (answer to getLoginToken). */
    public static final String CODE_TOKEN_SUCCESS = "TOKEN_SUCCESS";
    /** One-key login cannot be done on this device (no carrier gateway). */
    public static final String CODE_ENV_UNAVAILABLE = "ENV_UNAVAILABLE";
}

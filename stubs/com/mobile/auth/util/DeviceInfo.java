/*
 * Stand-in for the Aliyun number-auth (one-key login) SDK (not served here): device facts for its
 * statistics (com.cmic.sso.sdk.stats).
 */
package com.mobile.auth.util;

public class DeviceInfo {
    /** The current time in milliseconds since the epoch, as text. */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }
}

/*
 * Stand-in for the mPaaS security component (not served here): the auth code configured for the
 * security guard. None is configured in this build, so it answers empty and callers use their own.
 */
package com.mpaas.security.android.api;

public class DefaultSecurityManager {
    public static String getAuthCode() {
        return "";
    }
}

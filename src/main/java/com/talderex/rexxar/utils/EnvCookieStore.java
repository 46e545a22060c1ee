package com.talderex.rexxar.utils;

import android.text.TextUtils;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The staging environment cookie ("name=value") that a "staging_force" routes fetch sends. The app
 * sets it from its stored staging cookie; "" when there is none.
 */
public class EnvCookieStore {
    private static volatile String cookie = "";

    public static void setCookie(String value) {
        cookie = value == null ? "" : value;
    }

    public static String getCookie() {
        return cookie;
    }

    /**
     * True when the request behind the response carried the stored, non-empty env cookie, i.e. the
     * answer comes from the staging environment.
     */
    public static boolean isStagingResponse(Response response) {
        String env = cookie;
        if (response == null || TextUtils.isEmpty(env)) {
            return false;
        }
        Request request = response.request();
        for (String header : request.headers("Cookie")) {
            for (String part : header.split(";")) {
                if (TextUtils.equals(part.trim(), env.trim())) {
                    return true;
                }
            }
        }
        return false;
    }
}

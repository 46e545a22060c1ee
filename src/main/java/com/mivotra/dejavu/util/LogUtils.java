package com.mivotra.dejavu.util;

import android.text.TextUtils;
import android.util.Log;

import app.util.CrashReporter;

import com.talderex.rexxar.DebugLogger;

public class LogUtils {
    /**
     * Only the page-flow tag is forwarded, to Sentry breadcrumbs and to Rexxar. Other tags are
     * ignored.
     */
    public static void logTagged(String tag, String message) {
        if (TextUtils.equals(tag, LogConstants.pageFlowTag)) {
            String newMessage = String.format("[%1$s] %2$s", tag, message);
            CrashReporter.getInstance().logBreadcrumb(newMessage);
            DebugLogger.log(newMessage);
        }
    }

    /**
     * Plain logcat output at debug, info and error level; log() is debug level. A null message is
     * written as "null" (logcat rejects null).
     */
    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}

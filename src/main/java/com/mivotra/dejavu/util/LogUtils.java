package com.mivotra.dejavu.util;

import android.text.TextUtils;

import com.talderex.rexxar.Rexxar;

public class LogUtils {
    /**
     * Only the page-flow tag is forwarded, to Sentry breadcrumbs and to Rexxar. Other tags are
     * ignored.
     */
    public static void logTagged(String tag, String message) {
        if (TextUtils.equals(tag, LogConstants.pageFlowTag)) {
            String newMessage = String.format("[%1$s] %2$s", tag, message);
            SentryManager.getInstance3().logBreadcrumb(newMessage);
            Rexxar.a(newMessage);
        }
    }
}

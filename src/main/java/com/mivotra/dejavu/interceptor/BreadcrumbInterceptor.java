/*
 * Times each call that passes through and reports the result to monitoring. intercept records a
 * start mark with ApiMonitor and proceeds. For URLs that UrlUtils does not ignore, it then records
 * the finished timing, sends CrashReporter an HTTP breadcrumb with status, body size, cost and
 * caller, and logs the call. For "/api/page" requests it reads webVersion from the x-request-misc
 * header and logs a page event once per distinct version, using an AppContext flag keyed by that
 * version.
 */
package com.mivotra.dejavu.interceptor;

import android.net.Uri;
import android.text.TextUtils;

import app.util.AppContext;
import app.util.CrashReporter;

import com.talderex.rexxar.utils.UrlUtils;
import com.mivotra.dejavu.util.ApiMonitor;
import com.mivotra.dejavu.util.LogConstants;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;

import io.sentry.Breadcrumb;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class BreadcrumbInterceptor implements Interceptor {
    /**
     * Finds the first "webVersion":"..." pair in the header text with a regex instead of parsing
     * JSON, e.g. {"webVersion":"3.1"} gives "3.1". Returns null for empty input or when nothing
     * matches.
     */
    private String extractWebVersion(String xRequestMisc) {
        if (TextUtils.isEmpty(xRequestMisc)) {
            return null;
        }

        Pattern p = Pattern.compile("\"webVersion\":\"([^\"]+)\"");
        Matcher m = p.matcher(xRequestMisc);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();

        long responseStartTime = System.currentTimeMillis();
        // An end of 0 marks the call as started. The real end is recorded below, but only for
        // URLs that pass the filter.
        ApiMonitor.getInstance().recordTiming(responseStartTime, 0, url);

        // If proceed throws, the exception propagates and only the start mark stays recorded.
        Response response = chain.proceed(request);

        long responseEndTime = System.currentTimeMillis();

        if (TextUtils.isEmpty(url) || UrlUtils.isIgnored(url)) {
            return response;
        }

        ApiMonitor.getInstance().recordTiming(responseStartTime, responseEndTime, url);

        Breadcrumb breadcrumb = Breadcrumb.http(url, request.method(), response.code());

        // contentLength is -1 when the size is unknown, e.g. for a chunked response, so the size
        // is added only when it is known.
        if (response.body() != null && response.body().contentLength() != -1) {
            breadcrumb.setData("response_body_size", response.body().contentLength());
        }

        // Wall-clock milliseconds from before proceed until the response returns. The body may
        // still be unread at that point.
        long costTime = (responseEndTime - responseStartTime);

        breadcrumb.setData("cost_time", costTime);

        String webviewId = request.header("webviewId");
        // Calls without a webviewId header are labelled "native " (with a trailing space); the
        // others are labelled "webview:<id>".
        String caller = "native ";
        if (!TextUtils.isEmpty(webviewId)) {
            caller = "webview" + ":" + webviewId;
        }
        String xrequestMisc = request.header("x-request-misc");
        String userAgent = request.header("User-Agent");
        LogUtils.logTagged(LogConstants.apiRequestTag, caller + " " + url + " cost_time:"
                + costTime + " xrequestMisc:"+ xrequestMisc + " userAgent:" + userAgent);

        breadcrumb.setData("caller", caller);
        CrashReporter.getInstance().addBreadcrumb(breadcrumb);

        Uri uri =  Uri.parse(url);
        if(TextUtils.equals(uri.getPath(), "/api/page")) {

            String webVersion =  extractWebVersion(xrequestMisc);
            // The flag makes the event fire once per version; a later request with the same
            // version skips it.
            if(!TextUtils.isEmpty(webVersion) && !AppContext.getInstance().isFlagSet(webVersion)){

                LogManager.getInstance().logEvent("page_log_happen", null, webVersion);
                AppContext.getInstance().setFlag(webVersion);
            }
        }

        return response;
    }

}

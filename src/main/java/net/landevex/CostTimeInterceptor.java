package net.landevex;

import app.util.AnalyticsEvents;
import app.util.AppContext;
import app.util.LogCategory;
import app.util.NetworkConfig;
import app.util.OpenInstallTracker;
import app.util.TrackingStub;

import web.UrlUtils;

import a4.A_2;
import a4.C_2;
import a4.w_2;

import android.net.Uri;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CostTimeInterceptor implements w_2 {
    /**
     * Static, so the slow-request report fires at most once per process across all instances.
     */
    private static final AtomicBoolean reported = new AtomicBoolean(false);

    private void reportSlowRequest(String url, boolean success, long now) {
        // Reports only successful app-domain requests after a certificate failure. Time is
        // measured from that failure and kept only strictly between 2 s and 90 s; for example,
        // success 5000 ms after the failure reports costTime=5000.
        if (NetworkConfig.isCertificateFailed() && success) {
            if (!CostTimeInterceptor.isReported() && NetworkConfig.isAppDomain(url)) {
                long costTime = now - NetworkConfig.lastCertificateFailureTime;
                if (costTime > 2000L && costTime < 90000L) {
                    String value = String.format("costTime=%s&url=%s", costTime, url);
                    OpenInstallTracker.getInstance().track(AnalyticsEvents.httpdnsResolveSuccess, "aliyun", value);
                    CostTimeInterceptor.markReported();
                }
            }
        }
    }

    private String extractWebVersion(String info) {
        if (TextUtils.isEmpty(info)) {
            return null;
        }
        // Captures the quoted webVersion value. For example, {"webVersion":"1.2.0"} gives "1.2.0".
        // Escaped quotes inside the value are not handled.
        String regex = "\"webVersion\":\"([^\"]+)\"";
        Matcher matcher = Pattern.compile(regex).matcher(info);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    private static boolean isReported() {
        return reported.get();
    }

    private static void markReported() {
        reported.set(true);
    }

    @Override
    public C_2 a(w_2.a_2 chain) {
        A_2 request = chain.request();
        String url = request.j().toString();
        // The timing covers everything after this interceptor in the chain, including the network.
        long startTime = System.currentTimeMillis();
        C_2 response = chain.a(request);
        long endTime = System.currentTimeMillis();
        // Runs for every request, including ignored URLs.
        this.reportSlowRequest(url, response.O(), endTime);
        if (!TextUtils.isEmpty(url) && !UrlUtils.isIgnored(url)) {
            String webviewId = request.d("webviewId");
            if (TextUtils.isEmpty(webviewId)) {
                webviewId = "native ";
            } else {
                webviewId = "webview:" + webviewId;
            }
            String xRequestMisc = request.d("x-request-misc");
            String userAgent = request.d("User-Agent");
            StringBuilder log = new StringBuilder();
            log.append(webviewId);
            log.append(" ");
            log.append(url);
            log.append(" cost_time:");
            log.append(endTime - startTime);
            log.append(" xrequestMisc:");
            log.append(xRequestMisc);
            log.append(" userAgent:");
            log.append(userAgent);
            TrackingStub.trackEvent(LogCategory.apiRequest, log.toString());
            Uri parse = Uri.parse(url);
            // Exact path match. The flag limits page_log_happen to once per distinct version while
            // AppContext keeps it.
            if (TextUtils.equals(parse.getPath(), "/api/page")) {
                String version = this.extractWebVersion(xRequestMisc);
                if (!TextUtils.isEmpty(version) && !AppContext.getInstance().isFlagSet(version)) {
                    OpenInstallTracker.getInstance().track("page_log_happen", null, version);
                    AppContext.getInstance().setFlag(version);
                }
            }

            // Both branches return the response untouched. Logging never alters it.
            return response;
        } else {
            return response;
        }
    }
}

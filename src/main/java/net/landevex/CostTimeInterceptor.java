/*
 * OkHttp interceptor that times each request and logs its duration with the webview id,
 * x-request-misc and User-Agent headers. It also raises two analytics events. The first fires once
 * per process, when an app-domain request succeeds between 2 and 90 seconds after the last
 * certificate failure that NetworkConfig recorded. The second fires for /api/page requests, once
 * for each new webVersion found in x-request-misc, with AppContext flags remembering which
 * versions were seen. The response is always returned unchanged.
 */
package net.landevex;

import app.util.AnalyticsEvents;
import app.util.AppContext;
import app.util.NetworkConfig;

import com.mivotra.dejavu.util.LogConstants;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.talderex.rexxar.utils.UrlUtils;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CostTimeInterceptor implements Interceptor {
    /**
     * Process-wide latch: markReported sets it, and nothing in this class clears it, so the
     * recovery event is logged at most once per process.
     */
    private static final AtomicBoolean reported = new AtomicBoolean(false);

    private void reportSlowRequest(String url, boolean success, long now) {
        // Only successful responses count, and only while NetworkConfig still reports a
        // certificate failure.
        if (NetworkConfig.isCertificateFailed() && success) {
            if (!CostTimeInterceptor.isReported() && NetworkConfig.isAppDomain(url)) {
                // Example: a failure at 10000 ms and a response at 15000 ms give costTime 5000,
                // which is inside the open window (2000, 90000), so the event is logged; 1500 or
                // 95000 would not log it and would leave the latch unset.
                long costTime = now - NetworkConfig.lastCertificateFailureTime;
                if (costTime > 2000L && costTime < 90000L) {
                    String value = String.format("costTime=%s&url=%s", costTime, url);
                    LogManager.getInstance().logEvent(AnalyticsEvents.httpdnsResolveSuccess, "aliyun", value);
                    CostTimeInterceptor.markReported();
                }
            }
        }
    }

    /**
     * Finds the first "webVersion":"..." pair by regex rather than by parsing JSON; for example
     * {"webVersion":"w7"} yields w7, while empty input or no match yields null.
     */
    private String extractWebVersion(String info) {
        if (TextUtils.isEmpty(info)) {
            return null;
        }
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
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        long startTime = System.currentTimeMillis();
        Response response = chain.proceed(request);
        long endTime = System.currentTimeMillis();
        // Runs before the ignore check, so even ignored URLs can trigger the certificate-recovery
        // event.
        this.reportSlowRequest(url, response.isSuccessful(), endTime);
        if (!TextUtils.isEmpty(url) && !UrlUtils.isIgnored(url)) {
            String webviewId = request.header("webviewId");
            if (TextUtils.isEmpty(webviewId)) {
                // The value "native " keeps its trailing space, so the native log line has two
                // spaces before the URL.
                webviewId = "native ";
            } else {
                webviewId = "webview:" + webviewId;
            }
            String xRequestMisc = request.header("x-request-misc");
            String userAgent = request.header("User-Agent");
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
            LogUtils.logTagged(LogConstants.apiRequestTag, log.toString());
            Uri uri = Uri.parse(url);
            // The path must match exactly, so "/api/page/" or "/api/pages" do not qualify.
            if (TextUtils.equals(uri.getPath(), "/api/page")) {
                String version = this.extractWebVersion(xRequestMisc);
                // The flag is keyed by the version string itself, so page_log_happen is logged
                // only the first time each version is seen.
                if (!TextUtils.isEmpty(version) && !AppContext.getInstance().isFlagSet(version)) {
                    LogManager.getInstance().logEvent("page_log_happen", null, version);
                    AppContext.getInstance().setFlag(version);
                }
            }

            return response;
        } else {
            return response;
        }
    }
}

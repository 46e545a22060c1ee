package app.util;

import com.alibaba.sdk.android.httpdns.HTTPDNSResult;
import com.alibaba.sdk.android.httpdns.HttpDns;

/**
 * Resolves the app's hosts through Aliyun HTTPDNS, which HttpDnsLookup uses once a certificate
 * failure suggests the system DNS answer cannot be trusted.
 */
public abstract class HttpDnsHelper {

    /**
     * Null when HTTPDNS has no answer for the host.
     */
    public static HTTPDNSResult getResultForHost(String host) {
        return HttpDns.getService(AppContext.get()).getHttpDnsResultForHostSync(host);
    }

    /**
     * The HTTPDNS session id, which ties the lookups of this process together in the reports.
     */
    public static String getSessionId2() {
        return HttpDns.getService(AppContext.get()).getSessionId();
    }
}

package app.util;

import android.net.Uri;
import android.text.TextUtils;

import com.mivotra.dejavu.interceptor.BreadcrumbInterceptor;
import com.mivotra.dejavu.interceptor.RequestEventListener;
import com.mivotra.dejavu.interceptor.UserAgentInterceptor;

import net.landevex.CookieInterceptor;
import net.landevex.CostTimeInterceptor;
import net.landevex.HttpDnsLookup;
import net.landevex.NativeRequestInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's hosts and its one OkHttpClient. Every host comes from setting(), so a run or a test can
 * point the app at another server; the defaults are the app's own host names.
 */
public class NetworkConfig {

    /**
     * Host of the app's API and web pages (setting "apiHost"). Native calls build
     * "https://apiHost/api/..." URLs.
     */
    public static String apiHost = setting("apiHost", "app.bookshop.example");

    /**
     * The app's own domains (setting "appDomains", comma-separated): each domain and its
     * subdomains get the session cookies and the signed token. The first one is the cookie domain.
     */
    private static final List<String> appDomains = splitList(setting("appDomains", "bookshop.example,bookshop-cdn.example"));

    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    /**
     * Set by the first certificate failure and kept for the process: app domains then resolve
     * through HTTPDNS (HttpDnsLookup). lastCertificateFailureTime is the latest failure.
     */
    private static volatile boolean certificateFailed = false;

    public static volatile long lastCertificateFailureTime = 0L;

    private static volatile OkHttpClient httpClient;

    /**
     * The one place settings are read: the system property "dejavu." + key, or def when it is not
     * set.
     */
    public static String setting(String key, String def) {
        return System.getProperty("dejavu." + key, def);
    }

    /**
     * Built on first use. Application interceptors run in this order: a page's native request is
     * rewritten first, then the user agent, cookies and token are added, then the call is timed
     * and logged; the last one sends API calls to the "apiOrigin" server when one is set.
     */
    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (NetworkConfig.class) {
                if (httpClient == null) {
                    httpClient = new OkHttpClient.Builder()
                            .addInterceptor(new NativeRequestInterceptor())
                            .addInterceptor(new UserAgentInterceptor())
                            .addInterceptor(new CookieInterceptor())
                            .addInterceptor(new CostTimeInterceptor())
                            .addInterceptor(new BreadcrumbInterceptor())
                            .addInterceptor(new ApiOriginInterceptor())
                            .eventListenerFactory(RequestEventListener.FACTORY)
                            .dns(new HttpDnsLookup(AppContext.get()))
                            .build();
                }
            }
        }
        return httpClient;
    }

    /**
     * The cookie domain: the first of the app domains.
     */
    public static String getDomain() {
        return appDomains.isEmpty() ? apiHost : appDomains.get(0);
    }

    /**
     * Takes a host or a URL. True for the app domains and their subdomains; a look-alike such as
     * "evilbookshop.example" does not match "bookshop.example".
     */
    public static boolean isAppDomain(String hostOrUrl) {
        String host = hostOf(hostOrUrl);
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        for (String domain : appDomains) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for the API host itself.
     */
    public static boolean isAppHost(String host) {
        return !TextUtils.isEmpty(host) && host.equalsIgnoreCase(apiHost);
    }

    public static void markCertificateFailure(String errorMessage) {
        lastCertificateFailureTime = System.currentTimeMillis();
        certificateFailed = true;
    }

    public static boolean isCertificateFailed() {
        return certificateFailed;
    }

    /**
     * Connection pool counts as query parameters, e.g. "connectionCount=3&idleConnectionCount=2".
     */
    public static String getPoolStats() {
        ConnectionPool pool = getHttpClient().connectionPool();
        return String.format(Locale.US, "connectionCount=%d&idleConnectionCount=%d", pool.connectionCount(), pool.idleConnectionCount());
    }

    private static String hostOf(String hostOrUrl) {
        if (TextUtils.isEmpty(hostOrUrl)) {
            return null;
        }
        String host = hostOrUrl.contains("://") ? Uri.parse(hostOrUrl).getHost() : hostOrUrl;
        return host == null ? null : host.toLowerCase(Locale.US);
    }

    private static List<String> splitList(String value) {
        List<String> items = new ArrayList<>();
        if (!TextUtils.isEmpty(value)) {
            for (String item : value.split(",")) {
                if (!TextUtils.isEmpty(item.trim())) {
                    items.add(item.trim().toLowerCase(Locale.US));
                }
            }
        }
        return Collections.unmodifiableList(items);
    }

    /**
     * Sends requests for apiHost to the server named by setting "apiOrigin" (scheme, host and
     * port, e.g. a development server or a test server on this machine), after the cookie and
     * token have been added for apiHost. Without the setting, requests pass unchanged.
     */
    private static class ApiOriginInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String origin = setting("apiOrigin", "");
            HttpUrl target = TextUtils.isEmpty(origin) ? null : HttpUrl.parse(origin);
            if (target == null || !isAppHost(request.url().host())) {
                return chain.proceed(request);
            }
            HttpUrl url = request.url().newBuilder()
                    .scheme(target.scheme())
                    .host(target.host())
                    .port(target.port())
                    .build();
            return chain.proceed(request.newBuilder().url(url).build());
        }
    }
}

/*
 * OkHttp interceptor for requests to /api paths on the two own domains. It sends the session and
 * other cookies that AuthManager holds, fills device, version, platform and request-token headers
 * that the caller left empty, and passes each Set-Cookie of the response to storeCookie. What a
 * response stores is therefore what the next request sends. Requests to other hosts or paths are
 * forwarded unchanged.
 */
package net.landevex;

import app.util.AuthManager;
import app.util.CryptoUtils;
import app.util.DeviceUtils;
import app.util.StagingUtils;

import com.mivotra.dejavu.util.LogUtils;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;

public class CookieInterceptor implements Interceptor {
    /**
     * One shared SecureRandom supplies the nonce for x-security-key on every request that needs a
     * token.
     */
    private static final SecureRandom nonceRandom = new SecureRandom();

    /**
     * Routes one response cookie by name. The session cookie is saved as name=value and then
     * synced, is_staging and the environment cookie are dropped, and any other cookie goes to the
     * other-cookie store; an empty name is ignored.
     */
    private void storeCookie(Cookie cookie) {
        String name = cookie.name();
        String value = cookie.value();
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (TextUtils.equals(name, AuthManager.cookieName)) {
            // Example: a session cookie named sid with value abc is saved as "sid=abc".
            AuthManager.getInstance().saveSessionCookie(String.format("%s=%s", name, value));
            AuthManager.getInstance().syncSessionCookie();
        } else if (TextUtils.equals(name, "is_staging") || TextUtils.equals(name, StagingUtils.getEnvCookieName())) {
            // staging and environment cookies are not stored
        } else {
            AuthManager.getInstance().updateOtherCookie(cookie);
        }
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        boolean isOwnHost;
        // Either domain counts, including its subdomains.
        if (!TextUtils.isEmpty(host) && (host.equals("bookshop.example") || host.endsWith(".bookshop.example") || host.equals("bookshop-cdn.example") || host.endsWith(".bookshop-cdn.example"))) {
            isOwnHost = true;
        } else {
            isOwnHost = false;
        }

        boolean isApiPath = path.startsWith("/api");
        // Both checks must pass, so an own-host URL outside /api and an /api path on any other
        // host both take the plain forward at the end.
        if (isOwnHost && isApiPath) {
            Request.Builder builder = request.newBuilder();
            StringBuilder log = new StringBuilder();
            log.append("path:");
            log.append(path);
            log.append(" hasRequestCookie:");
            log.append(!TextUtils.isEmpty(request.header("Cookie")));
            LogUtils.logTagged("AuthInterceptor", log.toString());
            // The path-dependent flag is passed to getOtherCookies when the extra cookie string is
            // fetched.
            boolean needsEnvCookie = StagingUtils.needsEnvCookie(path);
            String cookieHeader = AuthManager.getInstance().getSessionCookie();
            String otherCookies = AuthManager.getInstance().getOtherCookies(needsEnvCookie);
            // Example: session "sid=abc" and others "a=1" give "sid=abc;a=1"; with no session
            // cookie the other cookies are sent alone, and with no other cookies the session
            // cookie is sent alone.
            if (!TextUtils.isEmpty(otherCookies)) {
                if (!TextUtils.isEmpty(cookieHeader)) {
                    StringBuilder combined = new StringBuilder();
                    combined.append(cookieHeader);
                    combined.append(";");
                    combined.append(otherCookies);
                    cookieHeader = combined.toString();
                } else {
                    cookieHeader = otherCookies;
                }
            }

            log = new StringBuilder();
            log.append("path:");
            log.append(path);
            log.append(" hasLocalCookie:");
            log.append(!TextUtils.isEmpty(cookieHeader));
            LogUtils.logTagged("AuthInterceptor", log.toString());
            // header() replaces any Cookie header the caller set rather than adding to it, which
            // is why the presence of the incoming header is logged first.
            builder.header("Cookie", cookieHeader);
            // Each of the following headers is added only when the caller left it empty, so a
            // value supplied by the caller is kept.
            String headerValue = request.header("x-device-id");
            if (TextUtils.isEmpty(headerValue)) {
                headerValue = DeviceUtils.getDeviceId();
                builder.header("x-device-id", headerValue);
            }

            headerValue = request.header("x-app-version");
            if (TextUtils.isEmpty(headerValue)) {
                headerValue = "3.3.0";
                builder.header("x-app-version", headerValue);
            }

            headerValue = request.header("x-app-platform");
            if (TextUtils.isEmpty(headerValue)) {
                headerValue = "android";
                builder.header("x-app-platform", headerValue);
            }

            // The four token headers are produced together, and only when x-request-token is
            // missing; if the caller supplies its own token, none of x-timestamp, x-user-id or
            // x-security-key is added here.
            headerValue = request.header("x-request-token");
            if (TextUtils.isEmpty(headerValue)) {
                String controlUserId = AuthManager.getInstance().getUserId();
                long controlTimestamp = (new Date()).getTime();
                // Nonce range is 0 to 99,999,999 inclusive.
                int xSecurityKey = nonceRandom.nextInt(100000000);
                // request token: encrypted "timestamp:userId:nonce"
                String token = String.format("%s:%s:%d", controlTimestamp, controlUserId, xSecurityKey);
                // Example: timestamp 1000, user u1 and nonce 42 give the plain token "1000:u1:42";
                // the same three values are also sent as plain headers next to the encrypted
                // token.
                String requestToken = CryptoUtils.encrypt(token);
                builder.header("x-timestamp", String.valueOf(controlTimestamp));
                builder.header("x-user-id", controlUserId);
                builder.header("x-security-key", String.valueOf(xSecurityKey));
                builder.header("x-request-token", requestToken);
            }

            Response response = chain.proceed(builder.build());
            // Set-Cookie headers are parsed against the original request URL, which decides each
            // cookie's default domain and path.
            List cookies = Cookie.parseAll(request.url(), response.headers());
            if (cookies != null && cookies.size() > 0) {
                for (int i = 0; i < cookies.size(); ++i) {
                    Cookie cookie = (Cookie) cookies.get(i);
                    log = new StringBuilder();
                    log.append("path:");
                    log.append(path);
                    log.append(" SetCookie name:");
                    log.append(cookie.name());
                    LogUtils.logTagged("AuthInterceptor", log.toString());
                    // Cookies are handed to storeCookie in header order, one at a time.
                    this.storeCookie(cookie);
                }
            }

            // Only the headers were read, so the response body is returned unconsumed.
            return response;
        } else {
            return chain.proceed(request);
        }
    }
}

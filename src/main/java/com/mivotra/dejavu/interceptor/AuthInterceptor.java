/*
 * Adds session cookies and signing headers to API calls on the app's own domains, and stores the
 * cookies the server sets back. intercept builds the Cookie header from AuthManager's session
 * cookie plus its other stored cookies. It fills the device, version, platform and token headers
 * only when the caller left them unset, sends the request, then passes each Set-Cookie from the
 * response to handleCookie. handleCookie puts the session cookie into AuthManager and the WebView,
 * skips the staging cookies and saves the rest. Cookies set on one response are therefore sent on
 * later API calls.
 */
package com.mivotra.dejavu.interceptor;

import android.net.Uri;
import android.text.TextUtils;

import com.mivotra.dejavu.util.AuthManager;
import com.mivotra.dejavu.util.DeviceUtils;
import com.mivotra.dejavu.util.EncryptHelper;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.StagingUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Random;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {

		/**
		 * Cookies with an empty name are ignored. The session cookie is stored as one "name=value"
		 * string, e.g. name sid and value abc give "sid=abc", which intercept later places first
		 * in the Cookie header.
		 */
		private void handleCookie(Cookie cookie) {
			String name = cookie.name();
			String value = cookie.value();
	
			if (TextUtils.isEmpty(name)) {
				return;
			}
	
			if (TextUtils.equals(name, AuthManager.cookieName)) {
				AuthManager.getInstance().setSessionCookie(
						String.format("%s=%s", name, value));
	
				// sync to webview
				AuthManager.getInstance().syncCookieToWebView();
			// the following cookie is used for staging
			} else if (TextUtils.equals(name, "is_staging") ||
					TextUtils.equals(name, StagingUtils.getCookieName())) {
	
			} else {
				// Every cookie other than the session and staging ones goes to AuthManager's
				// other-cookie store, which getOtherCookies reads back on the next API request.
				AuthManager.getInstance().saveOtherCookie(cookie);
			}
		}

	    @Override
	    public Response intercept(Chain chain) throws IOException {
	        Request request = chain.request();
			Uri uri = Uri.parse(request.url().toString());
			String host = uri.getHost();
			String path = uri.getPath();

			// Cookies and signing headers are added only for "/api" paths on these domains and their
			// subdomains. Every other request passes through untouched.
			Boolean isMivotraHost = !TextUtils.isEmpty(host) && (host.equals("shop.example") || host.endsWith(".shop.example") || host.equals("shop-net.example") || host.endsWith(".shop-net.example"));
			Boolean isApiPath = path.startsWith("/api");
			if (isMivotraHost && isApiPath) {
				Request.Builder builder = request.newBuilder();
				String requestRawCookie = request.header("Cookie");
				LogUtils.logTagged("AuthInterceptor", "path:" + path + " hasRequestRawCookie:" + !TextUtils.isEmpty(requestRawCookie));
	
				// Whether this path needs environment cookies decides which other cookies
				// AuthManager returns.
				boolean isStaging = StagingUtils.needEnvCookie(path);
				String localCookie = AuthManager.getInstance().getSessionCookie();
				String otherCookie = AuthManager.getInstance().getOtherCookies(isStaging);
				// Session and other cookies are joined with ";", e.g. "sid=abc" and "x=1" give
				// "sid=abc;x=1". If one of them is empty, the other is used alone.
				if (!TextUtils.isEmpty(otherCookie)) {
					if (!TextUtils.isEmpty(localCookie)) {
						localCookie = localCookie + ";" + otherCookie;
					} else {
						localCookie = otherCookie;
					}
				}
				LogUtils.logTagged("AuthInterceptor", "path:" + path + " hasLocalCookie:" + !TextUtils.isEmpty(localCookie));
				// This replaces any Cookie header the caller set; the raw value is only logged
				// above.
				builder.header("Cookie", localCookie);
	
				if (TextUtils.isEmpty(request.header("x-device-id"))) {				
					builder.header("x-device-id", DeviceUtils.getDeviceId());
				}
	
				if (TextUtils.isEmpty(request.header("x-app-version"))) {
					builder.header("x-app-version", "2.40.0");
				}
	
				if (TextUtils.isEmpty(request.header("x-app-platform"))) {
					builder.header("x-app-platform", "android");
				}
	
				// The four signing headers are added together, and only when the caller supplied
				// no token. The token is EncryptHelper's encryption of "timestamp:userId:nonce",
				// e.g. timestamp T, user 42 and nonce 7 give "T:42:7". The same three values are
				// also sent in plain headers.
				if (TextUtils.isEmpty(request.header("x-request-token"))) {
					String userId = AuthManager.getInstance().getUserId();
					long timestamp = new Date().getTime();
					Random random = new Random();
					// The nonce lies in 0 to 99,999,999.
					int nonce = random.nextInt(100000000);
					String unencoded = String.format("%s:%s:%d", timestamp, userId, nonce);

					String token = EncryptHelper.encrypt(unencoded);
					builder.header("x-timestamp", String.valueOf(timestamp));
					builder.header("x-user-id", userId);
					builder.header("x-security-key", String.valueOf(nonce));
					builder.header("x-request-token", token);
				}
	
				Response response = chain.proceed(builder.build());
	
				// Set-Cookie headers are parsed against the original request URL, so their domain
				// and path attributes are checked against it.
				List<Cookie> cookies = Cookie.parseAll(request.url(), response.headers());
				if (cookies != null && cookies.size() > 0) {
					for (Cookie cookie : cookies) {
						LogUtils.logTagged("AuthInterceptor", "path:" + path + " SetCookie name:" + cookie.name());
						handleCookie(cookie);
	
					}
				}
	
				return response;
			}
	
	        return chain.proceed(request);
	    }
	}

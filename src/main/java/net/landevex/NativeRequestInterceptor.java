/*
 * OkHttp interceptor that turns a request carrying x-native-request-url into a JSON request to
 * that URL. The method and body come from two more x-native-request-* headers, and all three
 * headers are removed before the request is sent. A 200 or 204 reply from NetworkConfig.apiHost
 * under /api posts a POST_SUCCESS NamedBundle on the default EventBus. Requests without the URL
 * header are forwarded unchanged.
 */
package net.landevex;

import app.util.NamedBundle;
import app.util.NetworkConfig;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.net.Uri;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

public class NativeRequestInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.header("x-native-request-url");
        if (TextUtils.isEmpty(url)) {
            return chain.proceed(request);
        } else {
            String method = request.header("x-native-request-method");
            // The method header is read only when the URL header is present and is upper-cased, so
            // "post" becomes "POST".
            method = method.toUpperCase();
            String body = request.header("x-native-request-body");
            if (TextUtils.isEmpty(body)) {
                TextUtils.equals(method, "DELETE");
                // An empty body becomes "{}", so every method except GET and HEAD sends valid
                // JSON.
                body = "{}";
            }

            RequestBody requestBody = RequestBody.create(NetworkConfig.jsonMediaType, body);
            // GET and HEAD go without a body, which OkHttp would reject with an exception.
            if (TextUtils.equals(method, "GET") || TextUtils.equals(method, "HEAD")) {
                requestBody = null;
            }
            Request.Builder builder = request.newBuilder();
            Uri uri = Uri.parse(url);
            // Removing and then adding content-type leaves exactly one JSON content-type; the
            // three x-native-request headers are removed so they are not sent to the server.
            builder.url(url).method(method, requestBody).removeHeader("content-type").addHeader("content-type", "application/json; charset=utf-8").removeHeader("x-native-request-body").removeHeader("x-native-request-method").removeHeader("x-native-request-url");
            Response response = chain.proceed(builder.build());
            int code = response.code();
            // Host and path come from the rewritten target URL, not the request URL the
            // interceptor received.
            if (TextUtils.equals(uri.getHost(), NetworkConfig.apiHost) && uri.getPath().startsWith("/api") && response.isSuccessful() && (code == 200 || code == 204)) {
                EventBus.getDefault().post(new NamedBundle("POST_SUCCESS", null));
            }

            return response;
        }
    }
}

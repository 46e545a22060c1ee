/*
 * Turns a request that carries its real target in x-native-request-* headers into that real
 * request. When x-native-request-url is present, the URL, method and JSON body are taken from the
 * headers, the three headers are removed and content-type is set to JSON. Other requests pass
 * through unchanged. After a 200 or 204 from an "/api" path on ApiHelper.HOST, it posts a
 * POST_SUCCESS event on the default EventBus.
 */
package com.mivotra.dejavu.interceptor;

import android.net.Uri;
import android.text.TextUtils;

import com.mivotra.dejavu.util.ApiHelper;
import com.mivotra.dejavu.util.BusEvent$MessageEvent;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class PostInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.header("x-native-request-url");
        if (TextUtils.isEmpty(url)) {
            return chain.proceed(request);
        }

        String body = request.header("x-native-request-body");
        String method = request.header("x-native-request-method").toUpperCase();

        if (TextUtils.isEmpty(body)) {
            TextUtils.equals(method, "DELETE");
            // An empty body becomes "{}"; GET and HEAD are sent without a body.
            body = "{}";
        }
        // GET and HEAD get a null body because OkHttp rejects a body for those methods. Every
        // other method sends the JSON text, e.g. DELETE without a body header sends "{}".
        RequestBody requestBody = TextUtils.equals(method, "GET") || TextUtils.equals(method, "HEAD")
                ? null : RequestBody.create(ApiHelper.JSON_MEDIA_TYPE, body);

        Request.Builder builder = request.newBuilder();
        Uri uri = Uri.parse(url);

        builder.url(url)
                .method(method, requestBody)
                .removeHeader("content-type")
                .addHeader("content-type", "application/json; charset=utf-8")
                .removeHeader("x-native-request-body")
                .removeHeader("x-native-request-method")
                .removeHeader("x-native-request-url");

        Response response = chain.proceed(builder.build());
        int code = response.code();

        // Host and path are taken from the header URL, not from the incoming request.
        if (TextUtils.equals(uri.getHost(), ApiHelper.HOST) &&
                uri.getPath().startsWith("/api") &&
                response.isSuccessful() &&
                (code == 200 || code == 204)) {
            EventBus.getDefault().post(new BusEvent$MessageEvent("POST_SUCCESS", null));
        }

        return response;
    }
}

package net.landevex;

import app.util.NamedBundle;
import app.util.NetworkConfig;

import a4.A_2;
import a4.B_2;
import a4.C_2;
import a4.w_2;

import android.net.Uri;
import android.text.TextUtils;

import n4.c_2;

/**
 * Requests carrying x-native-request-url are resent to that URL with the method and JSON body
 * taken from headers. The three control headers are removed before sending.
 */
public class NativeRequestInterceptor implements w_2 {
    @Override
    public C_2 a(w_2.a_2 chain) {
        A_2 request = chain.request();
        String url = request.d("x-native-request-url");
        if (TextUtils.isEmpty(url)) {
            return chain.a(request);
        } else {
            String method = request.d("x-native-request-method");
            // The method header must be present whenever the URL header is set, or toUpperCase
            // throws NullPointerException.
            method = method.toUpperCase();
            String body = request.d("x-native-request-body");
            if (TextUtils.isEmpty(body)) {
                TextUtils.equals(method, "DELETE");
                // An empty body becomes "{}" for every method.
                body = "{}";
            }

            B_2 requestBody = B_2.c(NetworkConfig.jsonMediaType, body);
            A_2.a_2 builder = request.i();
            Uri uri = Uri.parse(url);
            // Any caller content-type is replaced with JSON UTF-8.
            builder.l(url).g(method, requestBody).j("content-type").a("content-type", "application/json; charset=utf-8").j("x-native-request-body").j("x-native-request-method").j("x-native-request-url");
            C_2 response = chain.a(builder.b());
            int code = response.L();
            // POST_SUCCESS is posted for any method, but only for apiHost /api paths with a
            // successful 200 or 204.
            if (TextUtils.equals(uri.getHost(), NetworkConfig.apiHost) && uri.getPath().startsWith("/api") && response.O() && (code == 200 || code == 204)) {
                c_2.c().k(new NamedBundle("POST_SUCCESS", null));
            }

            return response;
        }
    }
}

/*
 * Decides whether a URL loaded in the WebView is taken over and reloaded through the fragment's
 * requestHomeData. The "/redirect" path on the exact API host is reloaded without the app user
 * agent. Any other URL whose host lies under the API domain is reloaded with it appended. Other
 * URLs return false.
 */
package com.mivotra.dejavu.widget;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import app.fragment.NativeWebViewFragment;
import app.fragment.WebviewFragment;
import app.util.NetworkConfig;

public class RedirectWidget extends BaseWidget {

    @Override
    public boolean handleUrl(WebView view, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String routePath = uri.getPath();
        String apiDomain = NetworkConfig.getDomain();

        // A URL without a host gives a null host, which fails the host test here and the empty
        // check below, so isUnderDomain never receives null.
        Boolean isPathEqual = TextUtils.equals(routePath, getPath())
                && TextUtils.equals(host, NetworkConfig.apiHost);
        // Any other host under the API domain is opened with the app user agent
        Boolean isSubDomain = !TextUtils.equals(host, NetworkConfig.apiHost)
                && !TextUtils.isEmpty(host)
                && isUnderDomain(host, apiDomain);

        if (!isSubDomain && !isPathEqual) {
            return false;
        }

        // The two flags cannot both be true, because one needs host equal to apiHost and the other
        // needs it different.
        if (isPathEqual) {
            openWebview(url, false);
        } else if (isSubDomain) {
            openWebview(url, true);
        }
        return true;
    }

    /**
     * With domain "example.com", "example.com" and "api.example.com" match but "badexample.com"
     * does not, since a dot must precede the suffix. A leading dot in the domain switches to a
     * plain suffix test. An empty domain matches nothing.
     */
    private static boolean isUnderDomain(String host, String domain) {
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        if (domain.startsWith(".")) {
            return host.endsWith(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private void openWebview(String redirect, boolean useAppUserAgent) {
        NativeWebViewFragment.Config config = new NativeWebViewFragment.Config();
        config.appendUserAgent = useAppUserAgent;
        WebviewFragment webviewFragment = getFragment();
        // If the fragment is not ready the URL is still reported as handled but nothing loads.
        if (isFragmentReady(webviewFragment)) {
            webviewFragment.requestHomeData(redirect, config);
        }
    }

    @Override
    public String getPath() {
        return "/redirect";
    }
}

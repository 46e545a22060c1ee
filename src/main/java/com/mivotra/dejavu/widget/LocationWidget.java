/*
 * Handles /widget/location URLs by passing a getCurrentLocation request, with its callback,
 * accuracy and timeout, to LocationHelper.
 */
package com.mivotra.dejavu.widget;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import app.fragment.WebviewFragment;
import app.location.LocationAccuracy;
import app.location.LocationHelper;

public class LocationWidget extends BaseWidget {

    @Override
    public String getPath() {
        return "/widget/location";
    }

    @Override
    public boolean handleUrl(WebView view, String url) {
        if (!matchesPath(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String method = uri.getQueryParameter("method");
        String callback = uri.getQueryParameter("callback");
        String accuracy = uri.getQueryParameter("accuracy");
        String timeout = uri.getQueryParameter("timeout");
        // Defaults to 2000. Only a positive all-digit value replaces it, so "500" gives 500, while
        // "0", "-5" and "1.5" keep 2000.
        int timeoutLong = 2000;
        if (!TextUtils.isEmpty(timeout) && TextUtils.isDigitsOnly(timeout) && Integer.parseInt(timeout) > 0) {
            timeoutLong = Integer.parseInt(timeout);
        }

        if (TextUtils.equals("getCurrentLocation", method) && !TextUtils.isEmpty(callback)) {
            WebviewFragment fragment = getFragment();

            // An accuracy that LocationAccuracy does not contain, including none, becomes COARSE.
            // The fragment is passed on without a null check.
            LocationHelper.getInstance().getCurrentLocation(callback, fragment, (!LocationAccuracy.contains(accuracy)) ? LocationAccuracy.COARSE.toString() : accuracy, timeoutLong);
        }
        // Claims every URL on this path, even one with another method or no callback.
        return true;
    }
}

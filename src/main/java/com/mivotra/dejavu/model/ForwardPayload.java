/*
 * Builds a page-forward description from a URI string. An optional JSON "forward" query parameter
 * supplies the display options through Gson. The URI's path, query and fragment then become the
 * target path. copy gives a field-by-field duplicate, and toString lists every field for logging.
 */
package com.mivotra.dejavu.model;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;

public class ForwardPayload implements Serializable {
    public String path;

    public PresentMethod presentMethod;

    public Boolean fullscreen;

    public BarColor statusBarColor;

    public Boolean isHomePage;

    public RightButton rightButton;

    public boolean useSameWebView;

    public boolean hideNavigatorIcon;

    public boolean hideNavigator;

    public boolean changeBarBgWhenScrolling;

    public int distanceOfOpaque;

    public boolean isCustomerServiceMessage;

    public boolean isImRelatedPath;

    /**
     * Starts true, and Gson builds instances through the no-argument constructor, so JSON without
     * an animated key keeps it true.
     */
    public boolean animated = true;

    /**
     * An empty or missing forward parameter leaves a default payload, and malformed JSON prints
     * the stack trace and also keeps the default payload.
     */
    public static ForwardPayload build(String uriString) {
        ForwardPayload payload = new ForwardPayload();
        Uri uri = Uri.parse(uriString);

        String forward = uri.getQueryParameter("forward");

        if (!TextUtils.isEmpty(forward)) {
            try {
                payload = new Gson().fromJson(forward, ForwardPayload.class);

            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        Uri.Builder targetBuilder = new Uri.Builder();
        targetBuilder.path(uri.getPath());
        targetBuilder.encodedQuery(uri.getEncodedQuery());
        targetBuilder.fragment(uri.getFragment());

        payload.path = targetBuilder.build().toString();

        return payload;
    }

    /**
     * Copies every field one by one, and the enum fields refer to the same constants.
     */
    public ForwardPayload copy() {
        ForwardPayload payload = new ForwardPayload();

        payload.path = path;
        payload.presentMethod = presentMethod;
        payload.fullscreen = fullscreen;
        payload.statusBarColor = statusBarColor;
        payload.isHomePage = isHomePage;
        payload.rightButton = rightButton;
        payload.useSameWebView = useSameWebView;
        payload.hideNavigatorIcon = hideNavigatorIcon;
        payload.hideNavigator = hideNavigator;
        payload.changeBarBgWhenScrolling = changeBarBgWhenScrolling;
        payload.distanceOfOpaque = distanceOfOpaque;
        payload.isCustomerServiceMessage = isCustomerServiceMessage;
        payload.isImRelatedPath = isImRelatedPath;
        payload.animated = animated;

        return payload;
    }

    @Override
    public String toString() {
        return "ForwardPayload{" + "path='" + path + '\'' + ", presentMethod=" + presentMethod
            + ", fullscreen=" + fullscreen + ", statusBarColor=" + statusBarColor + ", isHomePage="
            + isHomePage + ", rightButton=" + rightButton + ", useSameWebView=" + useSameWebView
            + ", hideNavigatorIcon=" + hideNavigatorIcon + ", hideNavigator=" + hideNavigator
            + ", changeBarBgWhenScrolling=" + changeBarBgWhenScrolling + ", distanceOfOpaque="
            + distanceOfOpaque + ", isCustomerServiceMessage=" + isCustomerServiceMessage
            + ", isImRelatedPage=" + isImRelatedPath + ", animated=" + animated + '}';
    }
}

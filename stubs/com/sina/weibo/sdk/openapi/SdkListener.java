/*
 * Stand-in for the Sina Weibo SDK (not served here): the outcome of registering the app.
 */
package com.sina.weibo.sdk.openapi;

public interface SdkListener {
    void onInitSuccess();

    void onInitFailure(Exception e);
}

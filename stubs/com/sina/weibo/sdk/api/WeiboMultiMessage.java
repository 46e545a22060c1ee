/*
 * Stand-in for the Sina Weibo SDK (not served here): a post to share, with optional text and
 * picture.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}

/*
 * Stand-in for the Sina Weibo SDK (not served here): the text of a post to share.
 */
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}

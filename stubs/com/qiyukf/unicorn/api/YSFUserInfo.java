/*
 * Stand-in for the Qiyu customer-service SDK (not served here): the app user the chat runs as.
 */
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    /** The user's details as a JSON array of {key, value} objects. */
    public String data;
}

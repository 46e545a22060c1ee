/*
 * Stand-in for the Qiyu customer-service SDK (not served here): a shortcut button shown above
 * the chat's input box.
 */
package com.qiyukf.unicorn.api;

public class QuickEntry {
    public final long id;
    public final String name;
    public final String iconUrl;

    public QuickEntry(long id, String name, String iconUrl) {
        this.id = id;
        this.name = name;
        this.iconUrl = iconUrl;
    }
}

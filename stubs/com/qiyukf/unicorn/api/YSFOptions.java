/*
 * Stand-in for the Qiyu customer-service SDK (not served here): the options the chat runs with.
 */
package com.qiyukf.unicorn.api;

import com.qiyukf.unicorn.api.customization.input.InputPanelOptions;
import com.qiyukf.unicorn.api.event.SDKEvents;

public class YSFOptions {
    public SDKEvents sdkEvents;
    public OnMessageItemClickListener onMessageItemClickListener;
    public InputPanelOptions inputPanelOptions;
    /** Whether to fetch earlier messages from the server when the chat opens, and how many. */
    public boolean isPullMessageFromServer;
    public int pullMessageCount;
    public UICustomization uiCustomization;
}

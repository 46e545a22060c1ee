/*
 * Stand-in for the Qiyu customer-service SDK (not served here): options of the chat's action
 * panel.
 */
package com.qiyukf.unicorn.api.customization.input;

public class ActionPanelOptions {
    public ActionListProvider actionListProvider;
}

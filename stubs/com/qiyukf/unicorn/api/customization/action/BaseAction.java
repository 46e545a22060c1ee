/*
 * Stand-in for the Qiyu customer-service SDK (not served here): an entry of the chat's action
 * panel (the "+" panel under the input box), with its icon and title resources.
 */
package com.qiyukf.unicorn.api.customization.action;

public abstract class BaseAction {
    public final int iconResId;
    public final int titleResId;

    protected BaseAction(int iconResId, int titleResId) {
        this.iconResId = iconResId;
        this.titleResId = titleResId;
    }
}

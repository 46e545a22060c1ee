/*
 * Stand-in for the Qiyu customer-service SDK (not served here): options of the chat's input
 * box; the icon ids are the app's drawables.
 */
package com.qiyukf.unicorn.api.customization.input;

public class InputPanelOptions {
    public boolean showActionPanel;
    public ActionPanelOptions actionPanelOptions;
    public int voiceIconResId;
    public int emojiIconResId;
    public int moreIconResId;
}

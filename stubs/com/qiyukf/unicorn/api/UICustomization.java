/*
 * Stand-in for the Qiyu customer-service SDK (not served here): how the chat screen looks.
 * Resource ids are the app's; colours are ARGB values.
 */
package com.qiyukf.unicorn.api;

public class UICustomization {
    public int msgItemBackgroundRight;
    public int buttonBackgroundColorList;
    public int hyperLinkColorLeft;
    public int hyperLinkColorRight;
    public boolean hideAudio;
    public boolean hideAudioWithRobot;
    public String rightAvatar;
    public boolean hideLeftName;
    public int robotBtnBack;
    public int robotBtnTextColor;
    public int inputUpBtnBack;
}

/*
 * Status bar state: whether the bar is hidden and which BarColor it uses.
 */
package com.mivotra.dejavu.model;

public class StatusBarState {

    /**
     * 状态栏是否隐藏
     */
    public boolean statusBarHidden;

    /**
     * 状态栏颜色
     */
    public BarColor statusBarColor;
}

/*
 * Stand-in for the Qiyu customer-service SDK (not served here): the action-panel entry that
 * sends a photo taken with the camera.
 */
package com.qiyukf.unicorn.api.customization.action;

public class CameraAction extends BaseAction {
    public CameraAction(int iconResId, int titleResId) {
        super(iconResId, titleResId);
    }
}

/*
 * Stand-in for the Qiyu customer-service SDK (not served here): the action-panel entry that
 * sends a picture from the album.
 */
package com.qiyukf.unicorn.api.customization.action;

public class AlbumAction extends BaseAction {
    public AlbumAction(int iconResId, int titleResId) {
        super(iconResId, titleResId);
    }
}

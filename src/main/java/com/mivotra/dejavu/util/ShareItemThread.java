/*
 * Turns a loaded bitmap into the image payload for one typed share and sends it from a background
 * thread. The PNG bytes are routed by the target's type, each with its own size rule, and the
 * result goes to WechatManager.sendShareMessage. A type matching no ShareItemType name ends the
 * thread without sending anything.
 */
package com.mivotra.dejavu.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.mivotra.dejavu.model.share.ShareItemType;

import java.io.ByteArrayOutputStream;

class ShareItemThread extends Thread {
    final Bitmap bitmap;
    final ShareItemTarget target;

    ShareItemThread(ShareItemTarget target, Bitmap bitmap) {
        this.target = target;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] image = baos.toByteArray();
        if (TextUtils.equals(target.type, ShareItemType.image.name())) {
            // Full images over 512 KiB are saved to a file and sent by uri; smaller ones travel
            // inline as imageData.
            if (image.length > 512 * 1024) {
                String uri = target.manager.saveShareImage(AppContext.getInstance(), bitmap);
                target.manager.sendShareMessage(target.type, target.scene, target.path, target.userName, target.title, target.description, target.link, uri, null);
            } else {
                target.manager.sendShareMessage(target.type, target.scene, target.path, target.userName, target.title, target.description, target.link, null, image);
            }
        } else if (TextUtils.equals(target.type, ShareItemType.webpage.name())) {
            // Webpage thumbnails must fit 32 KiB within a quarter of the screen width.
            image = target.manager.compressImage(image, 32 * 1024, target.screenWidth / 4, target.screenWidth / 4);
            target.manager.sendShareMessage(target.type, target.scene, target.path, target.userName, target.title, target.description, target.link, null, image);
        } else if (TextUtils.equals(target.type, ShareItemType.miniProgram.name())) {
            // Mini program thumbnails get a looser limit: 128 KiB within 80% of screen width, e.g.
            // (int)(1080 * 0.8) = 864 px.
            int imgSize = (int) (target.screenWidth * 0.8);
            image = target.manager.compressImage(image, 128 * 1024, imgSize, imgSize);
            target.manager.sendShareMessage(target.type, target.scene, target.path, target.userName, target.title, target.description, target.link, null, image);
        }
    }
}

/*
 * Encodes a loaded bitmap on its own thread and sends it through the target's WechatManager,
 * choosing an image share or a webpage share by whether the target's webpageUrl is empty.
 */
package com.mivotra.dejavu.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

class MessageThread extends Thread {
    final Bitmap bitmap;
    final MessageTarget target;

    MessageThread(MessageTarget target, Bitmap bitmap) {
        this.target = target;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] image = baos.toByteArray();
        if (TextUtils.isEmpty(target.webpageUrl)) {
            // Images above 512 KiB (524,288 bytes) are written to a file and passed by uri;
            // smaller ones go inline as bytes.
            if (image.length > 512 * 1024) {
                String uri = target.manager.saveShareImage(AppContext.getInstance(), bitmap);
                target.manager.sendMessageToWechat(target.scene, target.title, target.description, target.webpageUrl, uri, null);
            } else {
                target.manager.sendMessageToWechat(target.scene, target.title, target.description, target.webpageUrl, null, image);
            }
        } else {
            // Webpage thumbnails are reduced to 32 KiB within a square of a quarter screen width,
            // e.g. 270 px on a 1080 px screen.
            image = target.manager.compressImage(image, 32 * 1024, target.screenWidth / 4, target.screenWidth / 4);
            target.manager.sendMessageToWechat(target.scene, target.title, target.description, target.webpageUrl, null, image);
        }
    }
}

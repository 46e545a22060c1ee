/*
 * Encodes the loaded bitmap as PNG on a worker thread, then shares either the original or a
 * shrunken copy through WeiboManager, depending on the encoded size.
 */
package com.mivotra.dejavu.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

class ShareImageTask extends Thread {

    final ShareImageTarget target;
    final Bitmap bitmap;

    ShareImageTask(ShareImageTarget target, Bitmap bitmap) {
        this.target = target;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect; the byte count only measures the
        // image against the limit.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bytes = baos.toByteArray();
        // 图片超过 2MB 时先进行压缩
        if(bytes.length > 2097152) {
            // Both bounds are 80% of screen width, so 1080 px gives 864 px; compressBitmap decodes
            // the same bytes again.
            target.manager.shareMessage(target.activity, target.item.text, target.manager.compressBitmap(bytes, 2097152, (int)(target.screenWidth * 0.8), (int)(target.screenWidth * 0.8)));
        } else {
            target.manager.shareMessage(target.activity, target.item.text, bitmap);
        }
    }
}

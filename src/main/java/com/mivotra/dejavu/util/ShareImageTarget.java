/*
 * Receives the bitmap Glide loads for a share and hands it to a ShareImageTask thread for the size
 * check. A cleared load falls back to a text-only share through the same WeiboManager.
 */
package com.mivotra.dejavu.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.mivotra.dejavu.model.share.ShareItem;

class ShareImageTarget extends CustomTarget<Bitmap> {

    final WeiboManager manager;
    final Activity activity;
    final ShareItem item;
    /**
     * Screen width in pixels, which ShareImageTask uses as the base for the downscale bound.
     */
    final int screenWidth;


    ShareImageTarget(WeiboManager manager, Activity activity, ShareItem item, int screenWidth) {
        this.manager = manager;
        this.activity = activity;
        this.item = item;
        this.screenWidth = screenWidth;
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // Reached when Glide clears this target; the share still goes out, with the item's text
        // and no image.
        manager.shareMessage(activity, item.text, null);
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        // Encoding and compression run off the calling thread, and the task reads manager,
        // activity, item and screenWidth straight from this target.
        new ShareImageTask(this, resource).start();
    }
}

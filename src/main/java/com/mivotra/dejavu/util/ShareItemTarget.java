/*
 * Receives a bitmap loaded by Glide for a typed share item (image, webpage or mini program) and
 * starts a ShareItemThread, which encodes it and calls WechatManager.sendShareMessage with the
 * settings captured here. WechatManager.shareCachedItem uses it when the image is not in its cache
 * or reading the cache throws.
 */
package com.mivotra.dejavu.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

class ShareItemTarget extends CustomTarget<Bitmap> {
    final String path;
    final String userName;
    final String link;
    final int screenWidth;
    final WechatManager manager;
    /**
     * Compared with ShareItemType names in ShareItemThread; a value matching none of them sends
     * nothing.
     */
    final String type;
    final String scene;
    final String title;
    final String description;

    ShareItemTarget(WechatManager wechatManager, String type, String scene, String path, String userName, String title, String description, String link, int screenWidth) {
        this.manager = wechatManager;
        this.type = type;
        this.scene = scene;
        this.path = path;
        this.userName = userName;
        this.title = title;
        this.description = description;
        this.link = link;
        this.screenWidth = screenWidth;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        if (resource != null) {
            ShareItemThread thread = new ShareItemThread(this, resource);
            thread.start();
        }
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {

    }
}

/*
 * Receives a bitmap loaded by Glide for a plain message share and starts a MessageThread with it,
 * which encodes it and calls back into WechatManager.sendMessageToWechat using the settings
 * captured here. WechatManager.shareCachedMessage creates one when its cache has no usable entry
 * for the image.
 */
package com.mivotra.dejavu.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

class MessageTarget extends CustomTarget<Bitmap> {
    /**
     * Empty or null makes MessageThread send an image share; any other value sends a webpage share
     * with a thumbnail.
     */
    final String webpageUrl;
    final int screenWidth;
    final WechatManager manager;
    final String scene;
    final String title;
    final String description;

    MessageTarget(WechatManager wechatManager, String webpageUrl, String scene, String title, String description, int screenWidth) {
        this.manager = wechatManager;
        this.webpageUrl = webpageUrl;
        this.scene = scene;
        this.title = title;
        this.description = description;
        this.screenWidth = screenWidth;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        if (resource != null) {
            MessageThread thread = new MessageThread(this, resource);
            thread.start();
        }
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
    }
}

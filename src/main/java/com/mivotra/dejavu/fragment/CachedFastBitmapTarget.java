/*
 * Glide target for a cached fast bitmap: a non-null bitmap makes the fast view visible and sets
 * it, while null is ignored. It does not check exactLoaded itself; CacheBitmapCallback checks that
 * flag before it starts this load.
 */
package com.mivotra.dejavu.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.ImageViewTarget;

class CachedFastBitmapTarget extends ImageViewTarget<Bitmap> {
    final CacheBitmapCallback callback;

    CachedFastBitmapTarget(CacheBitmapCallback cacheBitmapCallback, ImageView view) {
        super(view);
        callback = cacheBitmapCallback;
    }

    @Override
    protected void setResource(@Nullable Bitmap resource) {
        if (resource != null) {
            callback.owner.fastImageView.setVisibility(View.VISIBLE);
            callback.owner.fastImageView.setImageBitmap(resource);
        }
    }
}

/*
 * Tracks the network load of the fast, lower-resolution preview. fastFinished is cleared when the
 * request starts and set when it succeeds or fails. ExactImageTarget reads that flag to decide
 * whether to show the retry layout. A fast bitmap is drawn only while exactLoaded is false, so a
 * late preview never covers the exact image.
 */
package com.mivotra.dejavu.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.ImageViewTarget;

class FastImageTarget extends ImageViewTarget<Bitmap> {
  final FastImageLayoutListener layoutListener;

  FastImageTarget(FastImageLayoutListener fastImageLayoutListener, ImageView view) {
    super(view);
    layoutListener = fastImageLayoutListener;
  }

  @Override
  public void onLoadFailed(@Nullable Drawable errorDrawable) {
    super.onLoadFailed(errorDrawable);
    // With fastToExactLoading set and no exact image yet, the footer keeps showing; every other
    // case hides it here. Example: fastToExactLoading true and exactLoaded false leaves the footer
    // up until ExactImageTarget hides it on its own success or failure.
    if (!layoutListener.owner.galleryItem.fastToExactLoading || layoutListener.owner.exactLoaded) {
      layoutListener.owner.hideFooter();
    }

    layoutListener.owner.fastFinished = true;

    // The error layout appears only when the exact load has also ended and the exact view is not
    // visible, so the reload view shows only when neither picture made it.
    if (layoutListener.owner.exactFinished && layoutListener.owner.exactImageView.getVisibility() != View.VISIBLE) {
      layoutListener.owner.loadFailureLayout.setVisibility(View.VISIBLE);
      layoutListener.owner.reloadView.setOnClickListener(new FastRetryClickListener(this));
    }

    layoutListener.owner.logImageUrl(layoutListener.url, "loadFastImage onLoadFailed");
  }

  @Override
  public void onLoadStarted(@Nullable Drawable placeholder) {
    super.onLoadStarted(placeholder);
    layoutListener.owner.fastFinished = false;
    layoutListener.owner.logImageUrl(layoutListener.url, "loadFastImage onLoadStarted");
  }

  @Override
  protected void setResource(@Nullable Bitmap resource) {
    if (!layoutListener.owner.galleryItem.fastToExactLoading || layoutListener.owner.exactLoaded) {
      layoutListener.owner.hideFooter();
    }

    // The bitmap is dropped when the exact image is already showing, but fastFinished is still set
    // below so the failure logic stays correct.
    if (resource != null && !layoutListener.owner.exactLoaded) {
      layoutListener.owner.logImageUrl(layoutListener.url, "loadFastImage setResource");
      layoutListener.owner.fastImageView.setVisibility(View.VISIBLE);
      layoutListener.owner.fastImageView.setImageBitmap(resource);
    }

    layoutListener.owner.fastFinished = true;
  }
}

/*
 * Tracks the network load of the exact image and keeps the fragment's shared flags in step with
 * it. exactFinished is cleared when the request starts and set on success or failure, and
 * exactLoaded is set once a bitmap is shown. On success the fast view is hidden and the exact view
 * becomes visible and draggable. On failure the retry layout appears only if the fast load has
 * also finished without a visible fast image, so one good picture keeps the error hidden.
 */
package com.mivotra.dejavu.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.ImageViewTarget;

class ExactImageTarget extends ImageViewTarget<Bitmap> {
  final ExactImageLayoutListener layoutListener;

  ExactImageTarget(ExactImageLayoutListener exactImageLayoutListener, ImageView view) {
    super(view);
    layoutListener = exactImageLayoutListener;
  }

  @Override
  public void onLoadFailed(@Nullable Drawable errorDrawable) {
    super.onLoadFailed(errorDrawable);
    layoutListener.owner.logImageUrl(layoutListener.url, "loadExactImage onLoadFailed");

    layoutListener.owner.hideFooter();

    // Example: the fast load already failed (fastFinished true, fast view not visible) and the
    // exact load now fails, so the reload view appears with a retry listener. If the fast image is
    // showing, no error is shown.
    if (layoutListener.owner.fastFinished && layoutListener.owner.fastImageView.getVisibility() != View.VISIBLE) {
      layoutListener.owner.loadFailureLayout.setVisibility(View.VISIBLE);
      layoutListener.owner.reloadView.setOnClickListener(new ExactRetryClickListener(this));
    }

    layoutListener.owner.exactFinished = true;
  }

  @Override
  public void onLoadStarted(@Nullable Drawable placeholder) {
    super.onLoadStarted(placeholder);
    layoutListener.owner.exactFinished = false;
    layoutListener.owner.logImageUrl(layoutListener.url, "loadExactImage onLoadStarted");
  }

  @Override
  protected void setResource(@Nullable Bitmap resource) {
    // The footer is hidden even when resource is null. exactFinished is still set below, so
    // FastImageTarget can judge the combined outcome.
    layoutListener.owner.hideFooter();
    if (resource != null) {
      layoutListener.owner.exactLoaded = true;
      layoutListener.owner.fastImageView.setVisibility(View.GONE);
      layoutListener.owner.logImageUrl(layoutListener.url, "loadExactImage setResource");
      layoutListener.owner.exactImageView.setVisibility(View.VISIBLE);
      layoutListener.owner.exactImageView.setImageBitmap(resource);
      layoutListener.owner.dragLayout.enableDragChild(layoutListener.owner.exactImageView);
    }

    layoutListener.owner.exactFinished = true;
  }
}

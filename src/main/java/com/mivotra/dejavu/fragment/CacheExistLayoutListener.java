/*
 * Waits for a layout pass of the exact view, then loads the cached file path into it through
 * CachedExactBitmapTarget. It unregisters itself afterwards, so each registration issues one load.
 */
package com.mivotra.dejavu.fragment;

import android.view.ViewTreeObserver;

import com.bumptech.glide.Glide;

class CacheExistLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  final CacheBitmapCallback callback;
  final String filePath;

  CacheExistLayoutListener(CacheBitmapCallback cacheBitmapCallback, String path) {
    callback = cacheBitmapCallback;
    filePath = path;
  }

  @Override
  public void onGlobalLayout() {
    // Glide.with needs an activity, so it returns early here. The listener stays registered and
    // tries again on the next layout.
    if (callback.owner.getActivity() == null) {
      return;
    }

    Glide.with(callback.owner.getActivity())
            .asBitmap()
            .i().load(filePath)
            .into(new CachedExactBitmapTarget(this, callback.owner.exactImageView));

    callback.owner.exactImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
  }
}

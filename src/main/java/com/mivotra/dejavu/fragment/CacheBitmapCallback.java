/*
 * Decides, for one image URL of an ImageFragment, whether to show a cached copy or fetch it over
 * the network. A non-empty result string is treated as a local file path. For the fast variant it
 * is decoded straight into the fast view unless the exact image is already set. For the exact
 * variant it waits for the next layout pass through CacheExistLayoutListener. An empty result, or
 * the body of a, falls back to the fragment's loadFastImage or loadExactImage.
 */
package com.mivotra.dejavu.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.mcxiaoke.next.task.SimpleTaskCallback;

class CacheBitmapCallback extends SimpleTaskCallback<String> {
  final ImageFragment owner;
  final String url;
  /**
   * Chooses which of the fragment's two views and loaders this instance drives; it is fixed for
   * the life of the callback.
   */
  final boolean fast;

  CacheBitmapCallback(ImageFragment fragment, String url, boolean fast) {
    this.owner = fragment;
    this.url = url;
    this.fast = fast;
  }

  @Override
  public void a(Throwable e, Bundle extra) {
    // Does nothing once the host activity is gone or finishing, because the fragment's views and
    // Glide.with need a live activity.
    if (owner.getActivity() == null || owner.getActivity().isFinishing()) return;

    owner.logImageUrl(url, "rexxarLoadCacheBitmapFailure");
    if (fast) {
      owner.loadFastImage(url);
    } else {
      owner.loadExactImage(url);
    }
  }

  @Override
  public void e(String s, Bundle extra) {

    if (owner.getActivity() == null || owner.getActivity().isFinishing()) return;

    if (!TextUtils.isEmpty(s)) {
      owner.logImageUrl(url, "rexxarCacheBitmapExist filePath:" + s);

      // check is fast/exact
      if (fast) {
        owner.logImageUrl(url, "rexxarCacheBitmapIsFast");
        // Once the exact image has been set, the lower-resolution copy is not loaded, so it can't
        // cover the exact one.
        if (!owner.exactLoaded) {
          Glide.with(owner.getActivity())
              .asBitmap()
              .i()
              .load(s)
              .into(new CachedFastBitmapTarget(this, owner.fastImageView));
        }
      } else {
        owner.hideFooter();
        // exactLoaded is set before the bitmap arrives, so any fast result stops drawing over it.
        // The view stays invisible until CachedExactBitmapTarget shows it after layout.
        owner.exactLoaded = true;

        owner.exactImageView.setVisibility(View.INVISIBLE);
        owner.exactImageView.getViewTreeObserver().addOnGlobalLayoutListener(new CacheExistLayoutListener(this, s));
      }
    } else {
      owner.logImageUrl(url, "rexxarCacheBitmapNotExist");
      if (fast) {
        owner.loadFastImage(url);
      } else {
        owner.loadExactImage(url);
      }
    }
  }
}

/*
 * Defers the network load of the fast image until the fast view has been laid out. It then starts
 * a Glide request with a FastImageTarget and unregisters itself, so each registration issues one
 * request.
 */
package com.mivotra.dejavu.fragment;

import android.view.ViewTreeObserver;

import com.bumptech.glide.Glide;

class FastImageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  final ImageFragment owner;
  final String url;

  FastImageLayoutListener(ImageFragment fragment, String imageUrl) {
    owner = fragment;
    url = imageUrl;
  }

  @Override
  public void onGlobalLayout() {
    // Leaves the listener registered when no activity is attached, so the next layout pass tries
    // again.
    if (owner.getActivity() == null) {
      return;
    }

    Glide.with(owner.getActivity())
            .asBitmap()
            .i().load(url)
            .into(new FastImageTarget(this, owner.fastImageView));

    owner.fastImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
  }
}

/*
 * Defers the network load of the exact image until the exact view has been laid out. It then hands
 * the URL to Glide with an ExactImageTarget and removes itself, so one registration yields one
 * request.
 */
package com.mivotra.dejavu.fragment;

import android.view.ViewTreeObserver;

import com.bumptech.glide.Glide;

class ExactImageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  final ImageFragment owner;
  final String url;

  ExactImageLayoutListener(ImageFragment fragment, String imageUrl) {
    owner = fragment;
    url = imageUrl;
  }

  @Override
  public void onGlobalLayout() {
    // Returns without unregistering, so the load is tried again at the next layout once an
    // activity is attached.
    if (owner.getActivity() == null) {
      return;
    }

    Glide.with(owner.getActivity())
            .asBitmap()
            .i().load(url)
            .into(new ExactImageTarget(this, owner.exactImageView));

    owner.exactImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
  }
}

/*
 * Retry tap handler for a failed fast load. It reruns the fragment's loadImages, which restarts
 * both cache lookups.
 */
package com.mivotra.dejavu.fragment;

import android.view.View;

class FastRetryClickListener implements View.OnClickListener {
  final FastImageTarget target;

  FastRetryClickListener(FastImageTarget fastTarget) {
    target = fastTarget;
  }

  @Override
  public void onClick(View v) {
    target.layoutListener.owner.loadImages();
  }
}

/*
 * Retry tap handler that reruns the fragment's whole loadImages sequence, including the cache
 * lookups for both the fast and exact URLs.
 */
package com.mivotra.dejavu.fragment;

import android.view.View;

class ExactRetryClickListener implements View.OnClickListener {
  final ExactImageTarget imageTarget;

  ExactRetryClickListener(ExactImageTarget exactImageTarget) {
    imageTarget = exactImageTarget;
  }

  @Override
  public void onClick(View v) {
    imageTarget.layoutListener.owner.loadImages();
  }
}

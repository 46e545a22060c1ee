/*
 * Main-thread task that hides the fragment's progress bar after a successful load, and skips the
 * update when the host activity is gone or already finishing.
 */
package com.mivotra.dejavu.fragment;

import android.view.View;

class HideProgressRunnable implements Runnable {
    final LocalConfigCallback callback;

    HideProgressRunnable(LocalConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.fragment.getActivity() != null && !callback.fragment.getActivity().isFinishing()) {
            callback.fragment.progressBar.setVisibility(View.GONE);
        }
    }
}

/*
 * Starts loading an exact bitmap from a cached file path into the fragment's exact view once a
 * layout pass runs. It then unregisters itself so that it starts only one load.
 */
package app.fragment;

import android.view.ViewTreeObserver;

import com.bumptech.glide.Glide;

class CacheExactLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final CacheLoadCallback callback;
    final String url;

    CacheExactLayoutListener(CacheLoadCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void onGlobalLayout() {
        // This returns before unregistering. While the fragment has no activity, the listener
        // stays attached and tries again on the next layout pass.
        if (callback.fragment.getActivity() == null) return;
        Glide.with(callback.fragment.getActivity()).asBitmap().dontAnimate().load(url).into(new ExactCacheImageTarget(this, callback.fragment.exactImageView));
        callback.fragment.exactImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}

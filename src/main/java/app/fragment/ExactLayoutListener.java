/*
 * Delays the Glide request for an exact image URL until the exact view has been through a layout
 * pass. It then unregisters itself, so each registration starts one request.
 */
package app.fragment;

import android.view.ViewTreeObserver;

import com.bumptech.glide.Glide;

class ExactLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final String url;
    final GalleryPageFragment fragment;

    ExactLayoutListener(GalleryPageFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public void onGlobalLayout() {
        // Returning here leaves the listener registered, so a later layout pass retries once an
        // activity is attached.
        if (fragment.getActivity() == null) return;
        Glide.with(fragment.getActivity()).asBitmap().dontAnimate().load(url).into(new ExactImageTarget(this, fragment.exactImageView));
        fragment.exactImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}

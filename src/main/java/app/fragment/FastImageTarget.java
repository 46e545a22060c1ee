/*
 * Glide target for a fast image loaded from its URL. It shows the bitmap unless the exact image
 * has already started, and it tracks the fragment's fast-done flag across start, result and
 * failure. On failure it shows the reload layout only when the exact load has finished without a
 * visible exact image.
 */
package app.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.target.ImageViewTarget;

class FastImageTarget extends ImageViewTarget<Bitmap> {
    final FastLayoutListener layoutListener;

    FastImageTarget(FastLayoutListener layoutListener, ImageView view) {
        super(view);
        this.layoutListener = layoutListener;
    }

    @Override
    protected void setResource(Bitmap resource) {
        showFastBitmap((Bitmap) resource);
    }

    protected void showFastBitmap(Bitmap bitmap) {
        GalleryPageFragment fragment = layoutListener.fragment;
        // The footer keeps running while the item asks for fast-to-exact loading and the exact
        // image has not begun; in every other case it is refreshed. Example: fastToExactLoading
        // true and exactStarted false skip the refresh.
        if (!fragment.galleryItem.fastToExactLoading || fragment.isExactStarted()) {
            fragment.refreshFooter();
        }
        if (bitmap != null) {
            // A bitmap that arrives after the exact image began is dropped, so the fast view does
            // not reappear over it.
            if (!fragment.isExactStarted()) {
                fragment.reportRexxarEvent(layoutListener.url, "loadFastImage setResource");
                fragment.fastImageView.setVisibility(View.VISIBLE);
                fragment.fastImageView.setImageBitmap(bitmap);
            }
        }
        // ExactImageTarget.onLoadFailed reads this flag to decide whether both loads have ended.
        fragment.setFastDone(true);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
        // The start hands setResource a null, which marked the load done.
        layoutListener.fragment.setFastDone(false);
        layoutListener.fragment.reportRexxarEvent(layoutListener.url, "loadFastImage onLoadStarted");
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        GalleryPageFragment fragment = layoutListener.fragment;
        if (!fragment.galleryItem.fastToExactLoading || fragment.isExactStarted()) {
            fragment.refreshFooter();
        }
        fragment.setFastDone(true);
        if (fragment.isExactDone() && layoutListener.fragment.exactImageView.getVisibility() != View.VISIBLE) {
            layoutListener.fragment.loadFailureLayout.setVisibility(View.VISIBLE);
            // The retry reloads both images through the fragment.
            layoutListener.fragment.reloadButton.setOnClickListener(new FastRetryClickListener(this));
        }
        fragment.reportRexxarEvent(layoutListener.url, "loadFastImage onLoadFailed");
    }
}

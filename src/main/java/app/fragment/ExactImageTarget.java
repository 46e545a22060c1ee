/*
 * Glide target for an exact image loaded from its URL after a layout pass. It keeps the fragment's
 * exact flags current: done is cleared when the load starts and set again when a bitmap or a
 * failure arrives, and started is set only when a real bitmap shows. On failure it shows the
 * reload layout only if the fast load has also finished without a visible fast image.
 */
package app.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.target.ImageViewTarget;

class ExactImageTarget extends ImageViewTarget<Bitmap> {
    final ExactLayoutListener layoutListener;

    ExactImageTarget(ExactLayoutListener layoutListener, ImageView view) {
        super(view);
        this.layoutListener = layoutListener;
    }

    @Override
    protected void setResource(Bitmap resource) {
        showExactBitmap((Bitmap) resource);
    }

    protected void showExactBitmap(Bitmap bitmap) {
        GalleryPageFragment fragment = layoutListener.fragment;
        // This also runs for the null resource delivered at load start, so the footer is refreshed
        // then too.
        fragment.refreshFooter();
        if (bitmap != null) {
            fragment.setExactStarted(true);
            fragment.fastImageView.setVisibility(View.GONE);
            fragment.reportRexxarEvent(layoutListener.url, "loadExactImage setResource");
            fragment.exactImageView.setVisibility(View.VISIBLE);
            fragment.exactImageView.setImageBitmap(bitmap);
            fragment.dragLayout.setDragChild(fragment.exactImageView);
        }
        // FastImageTarget.onLoadFailed reads this flag to decide whether both loads have ended.
        fragment.setExactDone(true);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
        // The start hands setResource a null, which marked the load done.
        layoutListener.fragment.setExactDone(false);
        layoutListener.fragment.reportRexxarEvent(layoutListener.url, "loadExactImage onLoadStarted");
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        layoutListener.fragment.reportRexxarEvent(layoutListener.url, "loadExactImage onLoadFailed");
        layoutListener.fragment.refreshFooter();
        // With no fast URL, loadImages marks fast as done from the start, so an exact failure
        // alone can show the reload layout.
        if (layoutListener.fragment.isFastDone() && layoutListener.fragment.fastImageView.getVisibility() != View.VISIBLE) {
            layoutListener.fragment.loadFailureLayout.setVisibility(View.VISIBLE);
            // The retry reloads both images through the fragment, not only the exact one.
            layoutListener.fragment.reloadButton.setOnClickListener(new ExactRetryClickListener(this));
        }
        layoutListener.fragment.setExactDone(true);
    }
}

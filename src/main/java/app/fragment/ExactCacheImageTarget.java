/*
 * Glide target that puts an exact bitmap, read from a cached file, into the exact view. When a
 * bitmap arrives, the fast view is hidden and the exact view becomes the child the drag layout
 * moves. A null resource changes nothing, and this target leaves the fragment's done flags alone.
 */
package app.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.target.ImageViewTarget;

class ExactCacheImageTarget extends ImageViewTarget<Bitmap> {
    final CacheExactLayoutListener listener;

    ExactCacheImageTarget(CacheExactLayoutListener listener, ImageView view) {
        super(view);
        this.listener = listener;
    }

    @Override
    protected void setResource(Bitmap resource) {
        showExactBitmap((Bitmap) resource);
    }

    protected void showExactBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            listener.callback.fragment.fastImageView.setVisibility(View.GONE);
            listener.callback.fragment.reportRexxarEvent(listener.callback.url, "rexxarBitmapIsExact");
            listener.callback.fragment.exactImageView.setVisibility(View.VISIBLE);
            listener.callback.fragment.exactImageView.setImageBitmap(bitmap);
            listener.callback.fragment.dragLayout.setDragChild(listener.callback.fragment.exactImageView);
        }
    }
}

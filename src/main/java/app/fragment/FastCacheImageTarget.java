/*
 * Glide target that shows a fast bitmap, read from a cached file, in the fast view. Unlike
 * FastImageTarget it leaves the footer and the done flags untouched, and it ignores a null
 * resource.
 */
package app.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.target.ImageViewTarget;

class FastCacheImageTarget extends ImageViewTarget<Bitmap> {
    final CacheLoadCallback callback;

    FastCacheImageTarget(CacheLoadCallback callback, ImageView view) {
        super(view);
        this.callback = callback;
    }

    @Override
    protected void setResource(Bitmap resource) {
        showFastBitmap((Bitmap) resource);
    }

    protected void showFastBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            callback.fragment.fastImageView.setVisibility(View.VISIBLE);
            callback.fragment.fastImageView.setImageBitmap(bitmap);
        }
    }
}

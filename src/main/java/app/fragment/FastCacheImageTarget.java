package app.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

class FastCacheImageTarget extends C0.e_2 {
    final CacheLoadCallback callback;

    FastCacheImageTarget(CacheLoadCallback callback, ImageView view) {
        super(view);
        this.callback = callback;
    }

    @Override
    protected void o(Object resource) {
        showFastBitmap((Bitmap) resource);
    }

    /**
     * A null bitmap leaves the fast view unchanged. Unlike FastImageTarget, this never sets
     * fastDone.
     */
    protected void showFastBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            callback.fragment.fastImageView.setVisibility(View.VISIBLE);
            callback.fragment.fastImageView.setImageBitmap(bitmap);
        }
    }
}

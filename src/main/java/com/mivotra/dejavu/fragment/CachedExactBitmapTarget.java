/*
 * Glide target that shows a cached exact bitmap. A non-null bitmap hides the fast view entirely,
 * reveals the exact view that was made invisible earlier, sets the bitmap and passes the exact
 * view to the drag layout's enableDragChild. A null bitmap leaves every view as it was.
 */
package com.mivotra.dejavu.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.ImageViewTarget;

class CachedExactBitmapTarget extends ImageViewTarget<Bitmap> {
  final CacheExistLayoutListener listener;

  CachedExactBitmapTarget(CacheExistLayoutListener cacheExistLayoutListener, ImageView view) {
    super(view);
    listener = cacheExistLayoutListener;
  }

  @Override
  protected void setResource(@Nullable Bitmap resource) {
    if (resource != null) {
      listener.callback.owner.fastImageView.setVisibility(View.GONE);

      listener.callback.owner.logImageUrl(listener.callback.url, "rexxarBitmapIsExact");

      listener.callback.owner.exactImageView.setVisibility(View.VISIBLE);
      listener.callback.owner.exactImageView.setImageBitmap(resource);
      listener.callback.owner.dragLayout.enableDragChild(listener.callback.owner.exactImageView);
    }
  }
}

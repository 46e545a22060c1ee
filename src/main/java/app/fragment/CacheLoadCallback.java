/*
 * Receives the result of a background cache lookup for one image URL and decides how the fragment
 * shows it. When a cached file path is found, a fast image is loaded from it at once and an exact
 * image after the next layout pass. An empty result or a failed lookup falls back to loading the
 * URL itself through the fragment, for the fast or exact view as `fast` says.
 */
package app.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;

import app.async.NoOpTaskListener;

class CacheLoadCallback extends NoOpTaskListener {
    /**
     * The image's own URL, used for event reports and for fallback loads. The cached file path
     * arrives separately, as the result.
     */
    final String url;
    final boolean fast;
    final GalleryPageFragment fragment;

    CacheLoadCallback(GalleryPageFragment fragment, String url, boolean fast) {
        this.fragment = fragment;
        this.url = url;
        this.fast = fast;
    }

    @Override
    public void onResult(Object result, Bundle extras) {
        // The lookup task returns a file path or null. Both null and empty lead to the fallback
        // branch in onCacheFound.
        String path = (String) result;
        onCacheFound(path, extras);
    }

    @Override
    public void onFailure(Throwable t, Bundle extras) {
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            fragment.reportRexxarEvent(url, "rexxarLoadCacheBitmapFailure");
            if (fast) {
                fragment.fallbackToFast(url);
            } else {
                fragment.fallbackToExact(url);
            }
        }
    }

    public void onCacheFound(String path, Bundle extras) {
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }
        if (!TextUtils.isEmpty(path)) {
            fragment.reportRexxarEvent(url, "rexxarCacheBitmapExist" + " filePath:" + path);
            if (fast) {
                fragment.reportRexxarEvent(url, "rexxarCacheBitmapIsFast");
                // Once the exact image has begun, the cached fast bitmap is not loaded, so it
                // cannot cover the sharper one.
                if (!fragment.isExactStarted()) {
                    Glide.with(fragment.getActivity()).asBitmap().dontAnimate().load(path).into(new FastCacheImageTarget(this, fragment.fastImageView));
                }
            } else {
                fragment.refreshFooter();
                // Marked as started before the deferred load, so a fast cache result arriving in
                // the meantime is skipped.
                fragment.setExactStarted(true);
                fragment.exactImageView.setVisibility(View.INVISIBLE);
                fragment.exactImageView.getViewTreeObserver().addOnGlobalLayoutListener(new CacheExactLayoutListener(this, path));
            }
        } else {
            fragment.reportRexxarEvent(url, "rexxarCacheBitmapNotExist");
            if (fast) {
                fragment.fallbackToFast(url);
            } else {
                fragment.fallbackToExact(url);
            }
        }
    }
}

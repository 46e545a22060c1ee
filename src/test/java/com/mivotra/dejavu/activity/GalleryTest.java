package com.mivotra.dejavu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.fragment.GalleryPageFragment;

import com.mivotra.dejavu.R;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import routecache.ImageCache;

/**
 * J10: the page's `_nativeDejavu.openGallery` opens GalleryActivity; each page shows its exact
 * image from the route cache, and the index reaches the page's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    static final String A = "https://img.bookshop.example/a.jpg";
    static final String B = "https://img.bookshop.example/b.jpg";

    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static GalleryActivity open(PageHarness page, String galleryJson) throws Exception {
        String args = new JSONObject().put("data", galleryJson).toString();
        page.call("_nativeDejavu.openGallery", args);
        Intent next = shadowOf(page.activity).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, next).setup().get();
        PageHarness.settle(1);
        return gallery;
    }

    static ImageView exactView(GalleryActivity gallery, int position) {
        for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
            if (f instanceof GalleryPageFragment && f.getArguments().getInt("position") == position) {
                return f.getView().findViewById(R.id.exact_image_view);
            }
        }
        return null;
    }

    /**
     * The pages load on their next layout pass (a global layout listener); a device lays the
     * window out again on its next frame, Robolectric only when asked.
     */
    static boolean relayout(GalleryActivity gallery) {
        gallery.getWindow().getDecorView().requestLayout();
        return true;
    }

    @Test
    public void pageOpensGalleryAndGetsTheIndex() throws Exception {
        PageHarness page = new PageHarness();
        ImageCache.getInstance().getRouteCache().put(A, png(40, 30));
        ImageCache.getInstance().getRouteCache().put(B, png(50, 20));
        GalleryActivity gallery = open(page, "{\"index\":1,\"callback\":\"onGallery\",\"items\":["
            + "{\"title\":\"a\",\"exact\":{\"url\":\"" + A + "\"}},"
            + "{\"title\":\"b\",\"exact\":{\"url\":\"" + B + "\"}}]}");

        int start = gallery.viewPager.getCurrentItem();
        assertEquals("2/2", gallery.indicator.getText().toString());
        ImageView exact = exactView(gallery, start);
        assertTrue("exact image not shown", PageHarness.await(() -> relayout(gallery) && exact.getVisibility() == View.VISIBLE
            && exact.getDrawable() instanceof BitmapDrawable));
        Bitmap shown = ((BitmapDrawable) exact.getDrawable()).getBitmap();
        assertEquals("b.jpg (50x20) is shown", 2.5, shown.getWidth() / (double) shown.getHeight(), 0.01);

        gallery.viewPager.setCurrentItem(start + 1);
        PageHarness.settle(1);
        assertEquals("1/2", gallery.indicator.getText().toString());
        String js = shadowOf(page.webView).getLastEvaluatedJavascript();
        assertEquals("window.onGallery('{\"currentIndex\":\"0\",\"currentUrl\":\"" + A.replace("/", "\\/") + "\"}')", js);

        gallery.findViewById(R.id.close).performClick();
        assertTrue(gallery.isFinishing());
    }
}

/*
 * Tests the image gallery a page opens through its bridge call: paging and the index callback,
 * fast then exact loading, saving with a watermark, failures, looping edge pages, zoom and
 * drag-to-close. Each test makes a PageHarness and puts images in the route cache or serves them
 * from a local MockWebServer. It then calls start, which sends openGallery and builds
 * GalleryActivity from the recorded intent. Image loading waits on layout, so the awaited
 * conditions call relayout on every poll; gestures are built from MotionEvents, with the main
 * looper's clock advanced between them.
 */
package com.mivotra.dejavu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.fragment.GalleryPageFragment;

import com.mivotra.dejavu.R;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import photo.PhotoView;
import routecache.ImageCache;

/**
 * J10: the page's `_nativeDejavu.openGallery` opens GalleryActivity; each page shows its exact
 * image from the route cache, and the index reaches the page's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    static final String A = "https://img.bookshop.example/a.jpg";
    static final String B = "https://img.bookshop.example/b.jpg";

    /**
     * A blank ARGB_8888 bitmap of the given size as PNG bytes; every pixel is 0, which the save
     * test relies on to tell the watermark from the image.
     */
    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Robolectric's content resolver stands for MediaStore: the next image saved lands here. */
    static ByteArrayOutputStream mediaStore(Context context) {
        // The insert id counter is reset and a stream is registered for id 1 of the external
        // images URI; the returned buffer is what the save test decodes.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        resolver.setNextDatabaseIdForInserts(0);
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        return saved;
    }

    static GalleryActivity open(PageHarness page, String galleryJson) throws Exception {
        return start(page, galleryJson).get();
    }

    static ActivityController<GalleryActivity> start(PageHarness page, String galleryJson) throws Exception {
        // The gallery description travels as a JSON string inside the "data" field, so its quotes
        // are escaped once more.
        String args = new JSONObject().put("data", galleryJson).toString();
        page.call("_nativeDejavu.openGallery", args);
        Intent next = shadowOf(page.activity).getNextStartedActivity();
        // Fails at once if the call started nothing or started another activity.
        assertNotNull("no activity started", next);
        assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class, next).setup();
        PageHarness.settle(1);
        return gallery;
    }

    static ImageView exactView(GalleryActivity gallery, int position) {
        for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
            // Matches the pager position to the "position" argument of a loaded
            // GalleryPageFragment; null if that page's fragment has not been created.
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
        // Returns true so it can lead an && chain in an await condition, asking for layout on each
        // poll before the visibility is checked.
        gallery.getWindow().getDecorView().requestLayout();
        return true;
    }

    @Test
    public void pageOpensGalleryAndGetsTheIndex() throws Exception {
        PageHarness page = new PageHarness();
        ImageCache.getInstance().getRouteCache().put(A, png(40, 30));
        ImageCache.getInstance().getRouteCache().put(B, png(50, 20));
        // index 1 opens on the second item, so the indicator reads 2/2.
        GalleryActivity gallery = open(page, "{\"index\":1,\"callback\":\"onGallery\",\"items\":["
            + "{\"title\":\"a\",\"exact\":{\"url\":\"" + A + "\"}},"
            + "{\"title\":\"b\",\"exact\":{\"url\":\"" + B + "\"}}]}");

        int start = gallery.viewPager.getCurrentItem();
        assertEquals("2/2", gallery.indicator.getText().toString());
        ImageView exact = exactView(gallery, start);
        assertTrue("exact image not shown", PageHarness.await(() -> relayout(gallery) && exact.getVisibility() == View.VISIBLE
            && exact.getDrawable() instanceof BitmapDrawable));
        Bitmap shown = ((BitmapDrawable) exact.getDrawable()).getBitmap();
        // Comparing the aspect ratio rather than the pixel size tells b (50/20 = 2.5) from a
        // (40/30 ≈ 1.33), whatever scaling the view applied.
        assertEquals("b.jpg (50x20) is shown", 2.5, shown.getWidth() / (double) shown.getHeight(), 0.01);

        // One page on from the second item is item a again, shown as 1/2, and the change is
        // reported to window.onGallery with index "0" and a's URL.
        gallery.viewPager.setCurrentItem(start + 1);
        PageHarness.settle(1);
        assertEquals("1/2", gallery.indicator.getText().toString());
        String js = shadowOf(page.webView).getLastEvaluatedJavascript();
        // In the expected argument each slash of the URL appears as \/, as the JSON is written.
        assertEquals("window.onGallery('{\"currentIndex\":\"0\",\"currentUrl\":\"" + A.replace("/", "\\/") + "\"}')", js);

        gallery.findViewById(R.id.close).performClick();
        assertTrue(gallery.isFinishing());
    }

    /** A finger held on the view past the long-press timeout. */
    static void longPress(View view) {
        // Both events share the down time; the looper clock is moved between them so the
        // long-press callback fires before the finger lifts.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        PageHarness.settle(1);
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    /**
     * The fast image from the route cache shows first; the exact one, not in the cache, comes
     * through Glide from its URL and replaces it; a long press
     * offers save, which stores it with the watermark in its bottom-right corner; on API 28 a
     * refused storage permission ends in the page's failure hint.
     */
    @Test
    public void fastThenExactThenLongPressSaves() throws Exception {
        MockWebServer server = new MockWebServer();
        // Each response writes a clone, since sending a Buffer consumes it and a later request
        // would otherwise get an empty body.
        Buffer image = new Buffer().write(png(400, 300));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The one-second body delay keeps the exact image loading long enough for the fast
                // one to appear first.
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(image.clone())
                    .setBodyDelay(1, TimeUnit.SECONDS);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        PageHarness page = new PageHarness();
        ImageCache.getInstance().getRouteCache().put(A, png(40, 30));
        GalleryActivity gallery = open(page, "{\"items\":[{\"title\":\"a\",\"fast\":{\"url\":\"" + A + "\"},"
            + "\"exact\":{\"url\":\"" + server.url("/a.png") + "\"}}]}");
        ImageView exact = exactView(gallery, gallery.viewPager.getCurrentItem());
        ImageView fast = ((View) exact.getParent()).findViewById(R.id.fast_image_view);
        assertTrue("fast image not shown", PageHarness.await(() -> relayout(gallery) && fast.getDrawable() != null));
        // While the exact image loads, only the fast view is on screen; once the exact image
        // arrives, the fast view goes GONE.
        assertTrue(fast.isShown() && !exact.isShown());
        assertTrue("exact image not shown", PageHarness.await(() -> relayout(gallery) && exact.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, fast.getVisibility());

        ByteArrayOutputStream saved = mediaStore(gallery);
        longPress(exact);
        // The long press shows the action layout; tapping save starts the save, whose result
        // appears in the hint on the image's page.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.action_layout).getVisibility());
        gallery.findViewById(R.id.save_layout).performClick();
        TextView hint = ((View) exact.getParent()).findViewById(R.id.save_hint_text);
        assertTrue("no save hint", PageHarness.await(() -> hint.isShown()));
        assertEquals(gallery.getString(R.string.save_gallery_image_success), hint.getText().toString());
        // The stored PNG keeps the source's width of 400. Its top-left pixel is still the blank
        // source's 0, while at least one of two points inset from the bottom-right corner is not,
        // which is where the watermark was drawn.
        Bitmap stored = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        assertEquals(400, stored.getWidth());
        assertEquals(0, stored.getPixel(10, 10));
        assertTrue("no watermark", stored.getPixel(400 - 39 - 24, 300 - 42 - 24) != 0 || stored.getPixel(400 - 39 - 10, 300 - 42 - 10) != 0);
        // The hint hides again on its own.
        assertTrue("save hint stays", PageHarness.await(() -> !hint.isShown()));

        int sdk = Build.VERSION.SDK_INT;
        // Faking API 28 sends the save down the runtime-permission path; finally restores the real
        // value and shuts the server down even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            longPress(exact);
            gallery.findViewById(R.id.save_layout).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
            assertEquals(103, request.requestCode);
            // The refusal is delivered with the request code the test expects; pressing the
            // dialog's negative button then ends in the failure text, with its icon shown.
            gallery.onRequestPermissionsResult(103, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View icon = ((View) exact.getParent()).findViewById(R.id.save_hint_icon);
            assertEquals(View.VISIBLE, icon.getVisibility());
            assertEquals(gallery.getString(R.string.save_gallery_image_failure), hint.getText().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            server.shutdown();
        }
    }

    /**
     * One of the two images fails while the other is still loading: no failure layout shows, and
     * the other image does once it comes.
     */
    @Test
    public void oneImageFailingWhileTheOtherLoadsShowsNoFailure() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The missing image fails after 300 ms, while every other image's body takes a
                // second, so the failure lands while the other is still loading.
                if (request.getPath().equals("/gone.png")) {
                    return new MockResponse().setResponseCode(404).setHeadersDelay(300, TimeUnit.MILLISECONDS);
                }
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png(40, 30)))
                    .setBodyDelay(1, TimeUnit.SECONDS);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            // Two cases: the fast image fails while the exact one loads, then the fast image loads
            // while the exact one fails; shown is the view of whichever image succeeds.
            for (String[] fastExact : new String[][] {{"/gone.png", "/a.png"}, {"/b.png", "/gone.png"}}) {
                ActivityController<GalleryActivity> run = start(new PageHarness(), "{\"items\":[{\"title\":\"a\",\"fast\":{\"url\":\""
                    + server.url(fastExact[0]) + "\"},\"exact\":{\"url\":\"" + server.url(fastExact[1]) + "\"}}]}");
                GalleryActivity gallery = run.get();
                ImageView exact = exactView(gallery, gallery.viewPager.getCurrentItem());
                ImageView shown = ((View) exact.getParent()).findViewById(fastExact[0].equals("/gone.png") ? R.id.exact_image_view : R.id.fast_image_view);
                assertTrue("image not shown", PageHarness.await(() -> relayout(gallery) && shown.getVisibility() == View.VISIBLE));
                // A single failed image must not bring up the failure layout.
                assertEquals(View.GONE, ((View) exact.getParent()).findViewById(R.id.load_failure_layout).getVisibility());
                // Closed, as a phone closes it, so its pages no longer hear the save events.
                run.pause().stop().destroy();
            }
        } finally {
            server.shutdown();
        }
    }

    /**
     * The edge pages are twins: landing on the leading one shows and reports the last item and,
     * once the pager is idle, jumps to that item's page in the body (its tab selected); the
     * trailing one to the first.
     */
    @Test
    public void edgePagesJumpToTheirTwins() throws Exception {
        PageHarness page = new PageHarness();
        GalleryActivity gallery = open(page, "{\"callback\":\"onGallery\",\"items\":["
            + "{\"title\":\"a\",\"tabTitle\":\"x\",\"exact\":{\"url\":\"" + A + "\"}},"
            + "{\"title\":\"b\",\"tabTitle\":\"y\",\"exact\":{\"url\":\"" + B + "\"}}]}");
        int count = gallery.viewPager.getAdapter().getCount();
        // With two items the adapter holds 2 * 32 + 2 = 66 pages: page 0 and page 65 are the edge
        // twins, and the body lies between them.
        assertEquals(2 * 32 + 2, count);

        // Landing on page 0 shows item b (2/2, title b, index 1 reported); once idle, the pager
        // moves to count − 2 = 64, b's page in the body, with tab y selected.
        gallery.viewPager.setCurrentItem(0, false);
        assertEquals("2/2", gallery.indicator.getText().toString());
        assertEquals("b", gallery.titleView.getText().toString());
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("\"currentIndex\":\"1\""));
        gallery.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals(count - 2, gallery.viewPager.getCurrentItem());
        assertEquals("2/2", gallery.indicator.getText().toString());
        assertEquals("y", gallery.tabLayout.getTabAt(gallery.tabLayout.getSelectedTabPosition()).getText().toString());
        // Choosing the other tab goes to its item next to this one.
        gallery.tabLayout.getTabAt(0).select();
        // Tab x leads to page 63, a's page just before 64.
        assertEquals(count - 3, gallery.viewPager.getCurrentItem());
        assertEquals("1/2", gallery.indicator.getText().toString());

        // Page 65, the trailing twin, shows item a and, once idle, jumps to page 1.
        gallery.viewPager.setCurrentItem(count - 1, false);
        assertEquals("1/2", gallery.indicator.getText().toString());
        gallery.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals(1, gallery.viewPager.getCurrentItem());
        assertEquals("a", gallery.titleView.getText().toString());
    }

    /** A double tap zooms the shown image; dragging it down past the threshold closes the gallery. */
    @Test
    public void doubleTapZoomsAndDragDownCloses() throws Exception {
        PageHarness page = new PageHarness();
        ImageCache.getInstance().getRouteCache().put(A, png(40, 30));
        GalleryActivity gallery = open(page, "{\"items\":[{\"title\":\"a\",\"exact\":{\"url\":\"" + A + "\"}}]}");
        PhotoView exact = (PhotoView) exactView(gallery, gallery.viewPager.getCurrentItem());
        assertTrue("exact image not shown", PageHarness.await(() -> relayout(gallery) && exact.getVisibility() == View.VISIBLE
            && exact.getDrawable() != null));

        ViewGroup drag = (ViewGroup) exact.getParent();
        long t = SystemClock.uptimeMillis();
        float x = exact.getWidth() / 2f;
        float y = exact.getHeight() / 2f;
        // Two down-up pairs 50 ms apart make a double tap, which zooms to the attacher's medium
        // scale.
        for (int i = 0; i < 2; i++) {
            exact.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
            exact.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        PageHarness.settle(1);
        assertEquals(exact.getAttacher().getMediumScale(), exact.getScale(), 0.01);
        // The scale is put back to 1, and the gallery must still be open before the drag starts.
        exact.setScale(1f);
        PageHarness.settle(1);
        assertTrue(!gallery.isFinishing());

        t = SystemClock.uptimeMillis();
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 100 ms apart, each go 1/20 of the parent's height further down, then the
        // finger lifts at half its height; a drag that long finishes the activity.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drag.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + i * drag.getHeight() / 20f, 0));
        }
        drag.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + drag.getHeight() / 2f, 0));
        PageHarness.settle(1);
        assertTrue(gallery.isFinishing());
    }
}

/*
 * Drives the share flow through PageHarness: each test loads a page, feeds a /widget/rn
 * SocialShare URL through the web view client, and clicks buttons on the ShareDialogFragment found
 * under the tag "share". The checks read what happened from the last JavaScript the web view
 * evaluated, the latest toast, the clipboard and the fragment manager, where a missing "share"
 * fragment means the sheet was closed. savePhoto also seeds ImageCache and swaps
 * Build.VERSION.SDK_INT, restoring it at the end because that field is static and shared by later
 * tests.
 */
package com.mivotra.dejavu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.fragment.ShareDialogFragment;

import com.mivotra.dejavu.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import routecache.ImageCache;

/**
 * J9: the page's share button calls the page's `Dejavu.share`, the page answers with a
 * `/widget/rn` SocialShare URL, and ShareDialogFragment offers the page's ShareItems.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Used both as a share item's imgUrl and as the ImageCache key in savePhoto, so the image put
     * in the cache is the one the share reads.
     */
    static final String IMG = "https://img.bookshop.example/cover.jpg";

    /**
     * properties is JSON text, so JSONObject.quote turns it into a JSON string value, and
     * Uri.encode escapes the whole data object for the query; for properties {"weibo":{}} data
     * becomes {"callback":"onShare","properties":"{\"weibo\":{}}"}. The URL must be handled by the
     * client, and the lookup gives null if no sheet was added.
     */
    static ShareDialogFragment share(PageHarness page, String properties) {
        String data = "{\"callback\":\"onShare\",\"properties\":" + org.json.JSONObject.quote(properties) + "}";
        assertTrue(page.load("dejavu://mivotra.com/widget/rn?module=SocialShare&data=" + Uri.encode(data)));
        return (ShareDialogFragment) page.activity.getSupportFragmentManager().findFragmentByTag("share");
    }

    static View button(DialogFragment dialog, int id) {
        // getDialog() is non-null only while the sheet is shown, so this is called right after
        // share() and before a click closes it.
        return dialog.getDialog().findViewById(id);
    }

    @Test
    public void shareButtonOpensTheSheetAndSharesToWechat() {
        PageHarness page = new PageHarness();
        // The config URL puts the share button in the toolbar; without it the button would not be
        // VISIBLE.
        assertTrue(page.load("dejavu://mivotra.com/widget/config?rightButton=share"));
        View shareButton = page.page().getView().findViewById(R.id.toolbar_share_btn);
        assertEquals(View.VISIBLE, shareButton.getVisibility());
        shareButton.performClick();
        // The click only asks the page to share; the page's answer is played by the share() call
        // that follows.
        assertEquals("window.Dejavu.share()", shadowOf(page.webView).getLastEvaluatedJavascript());

        ShareDialogFragment dialog = share(page, "{\"appMessage\":{\"title\":\"Book\",\"link\":\"https://app.bookshop.example/b/1\"},"
            + "\"timeline\":{\"title\":\"Book\",\"imgUrl\":\"" + IMG + "\"},\"weibo\":{\"text\":\"Book\"}}");
        assertNotNull("no share sheet", dialog);
        // Which buttons show follows the items given: weibo and timeline are present and jike is
        // not, and save photo shows because timeline carries an image URL.
        assertEquals(View.VISIBLE, button(dialog, R.id.weibo).getVisibility());
        assertEquals(View.GONE, button(dialog, R.id.jike).getVisibility());
        assertEquals(View.VISIBLE, button(dialog, R.id.wetchat_save_photo).getVisibility());

        // No WeChat here: the real SDK says so and the code's answer is its message.
        button(dialog, R.id.wetchat_friends).performClick();
        PageHarness.settle(1);
        assertEquals(page.activity.getString(R.string.wechat_app_not_installed), ShadowToast.getTextOfLatestToast());
        // After the WeChat click the sheet is no longer in the fragment manager.
        assertNull(page.activity.getSupportFragmentManager().findFragmentByTag("share"));
    }

    /**
     * Copy link fills the clipboard and tells the page; Weibo goes to its stand-in (no app: it
     * answers with an error); Jike without its app says so.
     */
    @Test
    public void copyLinkWeiboAndJike() {
        PageHarness page = new PageHarness();
        ShareDialogFragment dialog = share(page, "{\"clipboard\":{\"link\":\"https://app.bookshop.example/b/1\"},"
            + "\"jike\":{\"text\":\"Book\",\"link\":\"https://app.bookshop.example/b/1\"}}");
        // No timeline item here, so save photo stays hidden.
        assertEquals(View.GONE, button(dialog, R.id.wetchat_save_photo).getVisibility());
        button(dialog, R.id.wetchat_copylink).performClick();
        PageHarness.settle(1);
        ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://app.bookshop.example/b/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The page hears back through the callback named in the payload: onShare gets a JSON
        // string with the success message and duration 0, escaped once as JSON and once more as a
        // JavaScript string argument.
        assertEquals("window.onShare(\"{\\\"message\\\":\\\"" + page.activity.getString(R.string.share_copylink_copy_success)
            + "\\\",\\\"duration\\\":0}\")", shadowOf(page.webView).getLastEvaluatedJavascript());

        // Each share() call opens a fresh sheet, so the dialog variable is reassigned before every
        // click.
        dialog = share(page, "{\"weibo\":{\"text\":\"Book\"}}");
        button(dialog, R.id.weibo).performClick();
        PageHarness.settle(1);
        assertNull(page.activity.getSupportFragmentManager().findFragmentByTag("share"));

        // With checkActivities(true), Robolectric makes startActivity throw for an intent that no
        // activity resolves, so the Jike launch finds no app and the not-installed toast is shown.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        dialog = share(page, "{\"jike\":{\"text\":\"Book\",\"link\":\"https://app.bookshop.example/b/1\"}}");
        button(dialog, R.id.jike).performClick();
        PageHarness.settle(1);
        assertEquals(page.activity.getString(R.string.jike_app_not_installed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Save photo stores the cached timeline image in MediaStore and tells the page; an image that
     * does not decode is told as a failure; on API 28 a refused storage permission offers the
     * settings.
     */
    @Test
    public void savePhoto() throws Exception {
        PageHarness page = new PageHarness();
        String items = "{\"timeline\":{\"imgUrl\":\"" + IMG + "\"}}";
        // A 40 by 30 PNG is cached under IMG; the saved bytes must decode to height 30, which
        // shows the cached image was the one written.
        ImageCache.getInstance().getRouteCache().put(IMG, GalleryTest.png(40, 30));
        ByteArrayOutputStream saved = GalleryTest.mediaStore(page.activity);
        button(share(page, items), R.id.wetchat_save_photo).performClick();
        PageHarness.settle(1);
        assertEquals(30, BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()).getHeight());
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript(),
            shadowOf(page.webView).getLastEvaluatedJavascript().contains(page.activity.getString(R.string.share_save_photo_success)));
        assertNull(page.activity.getSupportFragmentManager().findFragmentByTag("share"));

        // Text in place of image bytes does not decode, so the page's message must carry the
        // failure string instead.
        ImageCache.getInstance().getRouteCache().put(IMG, "not an image".getBytes());
        button(share(page, items), R.id.wetchat_save_photo).performClick();
        PageHarness.settle(1);
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript(),
            shadowOf(page.webView).getLastEvaluatedJavascript().contains(page.activity.getString(R.string.share_save_photo_failure)));

        // The current level is kept so finally can put it back, whether or not the assertions
        // inside pass.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            button(share(page, items), R.id.wetchat_save_photo).performClick();
            // The request is answered by hand with the same code and a denied result, as the
            // system would after the user refuses.
            ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
            assertEquals(103, request.requestCode);
            page.activity.onRequestPermissionsResult(103, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
            PageHarness.settle(1);
            AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(settings.isShowing());
            // The dialog's positive button must read as the go-to-settings string.
            assertEquals(page.activity.getString(R.string.go_to_settings), settings.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}

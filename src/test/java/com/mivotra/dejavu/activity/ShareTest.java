package com.mivotra.dejavu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.fragment.ShareDialogFragment;

import com.mivotra.dejavu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J9: the page's share button calls the page's `Dejavu.share`, the page answers with a
 * `/widget/rn` SocialShare URL, and ShareDialogFragment offers the page's ShareItems.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    static final String IMG = "https://img.bookshop.example/cover.jpg";

    static ShareDialogFragment share(PageHarness page, String properties) {
        String data = "{\"callback\":\"onShare\",\"properties\":" + org.json.JSONObject.quote(properties) + "}";
        assertTrue(page.load("dejavu://mivotra.com/widget/rn?module=SocialShare&data=" + Uri.encode(data)));
        return (ShareDialogFragment) page.activity.getSupportFragmentManager().findFragmentByTag("share");
    }

    static View button(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    @Test
    public void shareButtonOpensTheSheetAndSharesToWechat() {
        PageHarness page = new PageHarness();
        assertTrue(page.load("dejavu://mivotra.com/widget/config?rightButton=share"));
        View shareButton = page.page().getView().findViewById(R.id.toolbar_share_btn);
        assertEquals(View.VISIBLE, shareButton.getVisibility());
        shareButton.performClick();
        assertEquals("window.Dejavu.share()", shadowOf(page.webView).getLastEvaluatedJavascript());

        ShareDialogFragment dialog = share(page, "{\"appMessage\":{\"title\":\"Book\",\"link\":\"https://app.bookshop.example/b/1\"},"
            + "\"timeline\":{\"title\":\"Book\",\"imgUrl\":\"" + IMG + "\"},\"weibo\":{\"text\":\"Book\"}}");
        assertNotNull("no share sheet", dialog);
        assertEquals(View.VISIBLE, button(dialog, R.id.weibo).getVisibility());
        assertEquals(View.GONE, button(dialog, R.id.jike).getVisibility());
        assertEquals(View.VISIBLE, button(dialog, R.id.wetchat_save_photo).getVisibility());

        // No WeChat here: the real SDK says so and the code's answer is its message.
        button(dialog, R.id.wetchat_friends).performClick();
        PageHarness.settle(1);
        assertEquals(page.activity.getString(R.string.wechat_app_not_installed), ShadowToast.getTextOfLatestToast());
        assertNull(page.activity.getSupportFragmentManager().findFragmentByTag("share"));
    }

    /** Copy link fills the clipboard and tells the page; Jike without its app says so. */
    @Test
    public void copyLinkAndJike() {
        PageHarness page = new PageHarness();
        ShareDialogFragment dialog = share(page, "{\"clipboard\":{\"link\":\"https://app.bookshop.example/b/1\"},"
            + "\"jike\":{\"text\":\"Book\",\"link\":\"https://app.bookshop.example/b/1\"}}");
        assertEquals(View.GONE, button(dialog, R.id.wetchat_save_photo).getVisibility());
        button(dialog, R.id.wetchat_copylink).performClick();
        PageHarness.settle(1);
        ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://app.bookshop.example/b/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("window.onShare(\"{\\\"message\\\":\\\"" + page.activity.getString(R.string.share_copylink_copy_success)
            + "\\\",\\\"duration\\\":0}\")", shadowOf(page.webView).getLastEvaluatedJavascript());

        shadowOf(page.activity.getApplication()).checkActivities(true);
        dialog = share(page, "{\"jike\":{\"text\":\"Book\",\"link\":\"https://app.bookshop.example/b/1\"}}");
        button(dialog, R.id.jike).performClick();
        PageHarness.settle(1);
        assertEquals(page.activity.getString(R.string.jike_app_not_installed), ShadowToast.getTextOfLatestToast());
    }
}

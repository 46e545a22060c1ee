/*
 * Checks the launch path under Robolectric: both answers to the consent dialog, and a later launch
 * that skips it and loads the home page from cached files. Each test builds SplashActivity,
 * advances the main looper's virtual clock with idle and follows the intent the splash started.
 * Consent is read back through PermissionAndLicenseHelper and QuinoxlessPrivacyUtil, and
 * third-party start-up is detected from the broadcasts the application has sent. The third test
 * seeds the private route table and the route cache before launching, then checks the loaded URL,
 * the intercepted response, a bridge call and the ready call.
 */
package com.mivotra.dejavu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.util.AppContext;
import app.util.UserAgentUtils;

import com.alipay.mobile.framework.quinoxless.QuinoxlessPrivacyUtil;
import com.mivotra.dejavu.activity.SplashActivity;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.util.PermissionAndLicenseHelper;
import com.talderex.rexxar.route.RouteManager;
import com.talderex.rexxar.utils.FileUtils;
import com.talderex.rexxar.view.RexxarWebViewCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import routecache.ImageCache;

/** J1 (start and consent) and J2 (home page), from SplashActivity with MainApplication. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String PAGE = "https://app.bookshop.example/rexxar/pages/index.html";

    /**
     * Advances the main looper's clock by the given seconds and runs what falls due; idle(0) runs
     * only what is already due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Built with setup, so the activity has gone through create, start and resume before the
     * looper is idled.
     */
    private static SplashActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(0);
        return splash;
    }

    /**
     * Null when the splash did not show the dialog, as in the later-launch test.
     */
    private static DialogFragment consent(SplashActivity splash) {
        return (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("LicenseDialogFragment");
    }

    /** MainApplication registers the app with the WeChat SDK, which announces it by a broadcast. */
    private static boolean wechatRegistered() {
        // Scans every broadcast the application sent during the test for the registration action;
        // false if none matches.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * One second of virtual time is enough here for the splash's delayed start; the intent is
     * removed from the queue as it is read.
     */
    private static void assertOpensWebviewActivity(SplashActivity splash) {
        idle(1);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void agreeStoresConsentStartsServicesAndOpensTheApp() {
        SplashActivity splash = launch();
        // The Agree view inside the dialog's own layout is clicked, not a dialog button.
        consent(splash).getDialog().findViewById(R.id.agree).performClick();

        assertFalse(PermissionAndLicenseHelper.shouldShowPermissionIntro(splash));
        assertTrue(QuinoxlessPrivacyUtil.isUserAgreed(splash));
        assertFalse(AppContext.getInstance().isTestMode());
        assertTrue("services started", wechatRegistered());
        assertOpensWebviewActivity(splash);
    }

    @Test
    public void disagreeRunsInTestModeAndStillOpensTheApp() {
        SplashActivity splash = launch();
        consent(splash).getDialog().findViewById(R.id.disagree).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);

        assertTrue(AppContext.getInstance().isTestMode());
        assertTrue(PermissionAndLicenseHelper.shouldShowPermissionIntro(splash));
        assertFalse(QuinoxlessPrivacyUtil.isUserAgreed(splash));
        assertFalse("no third-party services without consent", wechatRegistered());
        assertOpensWebviewActivity(splash);
    }

    @Test
    public void laterLaunchSkipsTheDialogAndHomeLoadsTheRoutedPage() throws Exception {
        // An earlier run cached its table (version 7, the preset one's items) and the page it
        // names: the route table read at start is the cached one, and the page comes from the cache.
        Application app = RuntimeEnvironment.getApplication();
        String table = read(app.getAssets().open("rexxar/routes.json")).replace("0.0.0", "7");
        // The table goes into the app-private rexxar-douban directory under the file name
        // UserAgentUtils gives for "3.3.0".
        FileUtils.writeString(new File(app.getDir("rexxar-douban", Context.MODE_PRIVATE), UserAgentUtils.getRoutesFileName("3.3.0")), table);
        AppRun.freshProcess();
        // The marker prefix makes the cached copy differ from the bundled asset, so the later
        // equality proves the response came from the cache.
        String cached = "<!-- cached 7 -->" + read(app.getAssets().open("rexxar/index.html")).trim();
        ImageCache.getInstance().getRouteCache().put(PAGE, cached.getBytes(StandardCharsets.UTF_8));
        // Marking the intro as shown is why the launch below finds no consent dialog.
        PermissionAndLicenseHelper.markPermissionIntroShown(app);
        // Left with Back before its time is up, the splash opens nothing.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.get().onBackPressed();
        // The activity is taken through pause, stop and destroy before the clock moves, so a start
        // still pending would have had its second to run.
        left.pause().stop().destroy();
        idle(1);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        SplashActivity splash = launch();
        assertNull(consent(splash));
        idle(1);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The home screen is built from the splash's own intent so it gets the same extras.
        Activity home = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
        idle(1);

        // HomeFragment opened "/" in the root web view: the cached route maps it to its HTML file.
        assertEquals("7", RouteManager.getInstance().getRoutesVersion());
        RexxarWebViewCore webView = find(home.getWindow().getDecorView());
        String url = shadowOf(webView).getLastLoadedUrl();
        // The loaded page is PAGE with the default URL, encoded, as its uri query parameter.
        assertEquals(PAGE + "?uri=" + Uri.encode(MainApplication.defaultUrl), url);
        // Feeding the intercepting client a main-frame GET for that URL returns the bytes stored
        // in the route cache under PAGE.
        WebResourceResponse page = webView.getWebViewClient().shouldInterceptRequest(webView, get(url));
        assertEquals(cached, read(page.getData()));

        // The page's first bridge call is answered, and its ready call shows the web view.
        assertEquals("{\"code\":0,\"data\":\"1.0.1\"}",
                AppRun.pageCall(webView, "_nativeDejavu.getVersion", "{\"data\":\"" + MainApplication.defaultUrl + "\"}"));
        // The client takes the dejavu URL itself and returns true instead of navigating; after a
        // second the web view is shown.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, "dejavu://mivotra.com/widget/sync"));
        idle(1);
        assertTrue(webView.isShown());
    }

    /** The web view's request for the main page. */
    private static WebResourceRequest get(String url) {
        // A main-frame GET without headers or gesture, enough for shouldInterceptRequest to treat
        // it as the page request.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The same depth-first search as in Start, but for RexxarWebViewCore; null if the tree has
     * none.
     */
    private static RexxarWebViewCore find(View view) {
        if (view instanceof RexxarWebViewCore) {
            return (RexxarWebViewCore) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RexxarWebViewCore found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop ends when read returns -1 at end of stream; the bytes are decoded as UTF-8 only
        // once all are collected, so multi-byte characters split across buffers stay whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}

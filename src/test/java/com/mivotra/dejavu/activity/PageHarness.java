package com.mivotra.dejavu.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.fragment.WebviewFragment;

import com.mivotra.dejavu.AppRun;
import com.mivotra.dejavu.MainApplication;
import com.mivotra.dejavu.util.PermissionAndLicenseHelper;
import com.talderex.rexxar.view.RexxarWebViewCore;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A later launch (consent stored as the app stores it) from SplashActivity into WebviewActivity, whose page is made
 * ready as the preset page does it (/widget/sync); then the page's calls: the bridge's
 * `_dsbridge.call(method, args)` and widget URLs through the web view client.
 */
class PageHarness {
    final WebviewActivity activity;
    final RexxarWebViewCore webView;

    PageHarness() {
        AppRun.freshProcess();
        PermissionAndLicenseHelper.markPermissionIntroShown(RuntimeEnvironment.getApplication());
        // What MainApplication.onCreate does on a launch after consent (the test's application
        // was made before the consent was stored).
        ((MainApplication) RuntimeEnvironment.getApplication()).initByProcess(true, false, false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle(5);
        Intent next = shadowOf(splash).getNextStartedActivity();
        activity = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
        settle(5);
        webView = page().getWebview().getRexxarView().getWebView();
        load("dejavu://mivotra.com/widget/sync");
    }

    WebviewFragment page() {
        return (WebviewFragment) activity.getTopFragment();
    }

    /** What the page's script gets back from `_dsbridge.call`. */
    String call(String method, String args) throws Exception {
        String answer = AppRun.pageCall(webView, method, args);
        settle(2);
        return answer;
    }

    /** The page navigates to a URL: the web view client decides, as in a running web view. */
    boolean load(String url) {
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        settle(2);
        return handled;
    }

    static void settle(int seconds) {
        for (int i = 0; i < seconds * 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** Idles the main looper until the condition holds, for work on background threads. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }
}

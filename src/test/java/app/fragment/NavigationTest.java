package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import app.util.UserAgentUtils;

import com.mivotra.dejavu.AppRun;
import com.mivotra.dejavu.MainApplication;
import com.mivotra.dejavu.activity.SplashActivity;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.util.PermissionAndLicenseHelper;
import com.mivotra.dejavu.view.DejavuWebview;
import com.talderex.rexxar.route.RouteManager;

import java.time.Duration;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    /** The page asks its web view to load url (what the page's `location.href = url` does). */
    static boolean pageLoads(DejavuWebview webview, String url) {
        WebView core = webview.getRexxarView().getWebView();
        boolean taken = shadowOf(core).getWebViewClient().shouldOverrideUrlLoading(core, url);
        settle();
        return taken;
    }

    static String widget(String path, String key, String json) {
        return "dejavu://mivotra.com" + path + "?" + key + "=" + Uri.encode(json);
    }

    /**
     * A later launch (consent given before): the splash, then WebviewActivity as the splash opens
     * it, or with launch when given (a notification click, a link); its root page reports ready.
     */
    /** The running WebviewActivity's controller (for an intent delivered to it: newIntent). */
    static ActivityController<WebviewActivity> app;

    static WebviewActivity startApp(Intent launch) throws InterruptedException {
        return startApp(null, launch);
    }

    static WebviewActivity startApp(Intent splashIntent, Intent launch) throws InterruptedException {
        freshProcess();
        PermissionAndLicenseHelper.markPermissionIntroShown(RuntimeEnvironment.getApplication());
        // What MainApplication.onCreate starts when the consent was stored before the launch.
        ((MainApplication) RuntimeEnvironment.getApplication()).initThirdPartySdks(true, false, false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        // The route table loads in the background while the splash shows.
        for (int i = 0; i < 100 && !RouteManager.getInstance().isRootPathMatch("/"); i++) {
            Thread.sleep(50);
        }
        settle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        app = Robolectric.buildActivity(WebviewActivity.class, launch != null ? launch : next).setup();
        WebviewActivity activity = app.get();
        settle();
        pageLoads(root(activity).getWebview(), "dejavu://mivotra.com/widget/sync");
        return activity;
    }

    /** A new process, off the network. */
    private static void freshProcess() {
        AppRun.freshProcess();
        // No real network: the API and the routes URL go to a loopback server that has nothing.
        if (LOOPBACK == null) {
            LOOPBACK = new MockWebServer();
            LOOPBACK.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return new MockResponse().setResponseCode(404);
                }
            });
        }
        System.setProperty("dejavu.apiOrigin", LOOPBACK.url("/").toString());
        String routesFile = UserAgentUtils.getRoutesFileName("3.3.0");
        RouteManager.setConfig(new RouteManager.RouteConfig(LOOPBACK.url("/routes.json").toString(), routesFile, routesFile, true));
    }

    private static MockWebServer LOOPBACK;

    static WebviewFragment root(WebviewActivity activity) {
        return (WebviewFragment) activity.getSupportFragmentManager().findFragmentByTag("WEBVIEW_ROOT");
    }

    static WebviewFragment top(WebviewActivity activity) {
        return (WebviewFragment) activity.getTopFragment();
    }

    static String lastScript(WebviewFragment page) {
        return shadowOf(page.getWebview().getRexxarView().getWebView()).getLastEvaluatedJavascript();
    }

    /** J4: the page's /widget/navigate forward, backward and update, then the back key. */
    @Test
    public void navigateWidgetPushesPopsReplacesAndBackExits() throws Exception {
        WebviewActivity activity = startApp(null);
        WebviewFragment root = top(activity);
        assertTrue(root.getPreFragment() instanceof HomeFragment);
        assertEquals("/", root.getUrl());

        // forward: a new page above the root
        assertTrue(pageLoads(root.getWebview(), widget("/widget/navigate", "forward", "{\"path\":\"/book/1\"}")));
        WebviewFragment book = top(activity);
        assertTrue(book != root);
        assertTrue(book.getFragmentTag().startsWith("/book/1#"));
        assertEquals(3, activity.getSupportFragmentManager().getBackStackEntryCount());

        // forward within the same web view, then backward pops inside it
        pageLoads(book.getWebview(), "dejavu://mivotra.com/widget/sync");
        pageLoads(book.getWebview(), widget("/widget/navigate", "forward", "{\"path\":\"/book/1/notes\",\"useSameWebView\":true}"));
        assertSame(book, top(activity));
        assertEquals("/book/1/notes", book.getUrl());
        assertTrue(lastScript(book), lastScript(book).contains("\"path\":\"\\/book\\/1\\/notes\",\"action\":\"PUSH\""));
        pageLoads(book.getWebview(), widget("/widget/navigate", "backward", "{}"));
        assertEquals("/book/1", book.getUrl());
        assertTrue(lastScript(book).contains("\"action\":\"POP\""));

        // update replaces the page's path in place
        pageLoads(book.getWebview(), widget("/widget/navigate", "update", "{\"path\":\"/book/2\"}"));
        assertSame(book, top(activity));
        assertEquals("/book/2", book.getUrl());
        assertTrue(lastScript(book).contains("\"action\":\"REPLACE\""));

        // backward with popToPath "/" pops to the root page
        pageLoads(book.getWebview(), widget("/widget/navigate", "backward", "{\"popToPath\":\"/\"}"));
        assertSame(root, top(activity));

        // a full URL of the app's domain opens the native web view
        assertTrue(pageLoads(root.getWebview(), "https://www.bookshop.example/help"));
        NativeWebViewFragment web = (NativeWebViewFragment) activity.getTopFragment();
        WebView native_ = web.getView().findViewById(com.mivotra.dejavu.R.id.native_webView);
        assertEquals("https://www.bookshop.example/help", shadowOf(native_).getLastLoadedUrl());
        // there, a whitelisted own-site link and other sites load in place; another own-site link
        // comes back as an app page, as the home page's window.configPage answers (null: as it is)
        assertFalse(shadowOf(native_).getWebViewClient().shouldOverrideUrlLoading(native_, "https://www.bookshop.example/support/faq"));
        assertFalse(shadowOf(native_).getWebViewClient().shouldOverrideUrlLoading(native_, "https://elsewhere.example/book/3"));
        assertTrue(shadowOf(native_).getWebViewClient().shouldOverrideUrlLoading(native_, "https://app.bookshop.example/book/3?from=web"));
        WebView rootCore = root.getWebview().getRexxarView().getWebView();
        assertEquals("window.configPage(\"\\/book\\/3?from=web\")", shadowOf(rootCore).getLastEvaluatedJavascript());
        shadowOf(rootCore).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        settle();
        assertEquals("/book/3?from=web", top(activity).getUrl());
        activity.onBackPressed();
        settle();
        assertSame(web, activity.getTopFragment());
        activity.onBackPressed();
        settle();
        assertSame(root, top(activity));

        // on the root page the first back only asks for a second one, the second leaves
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(root, top(activity));
        assertEquals(activity.getString(com.mivotra.dejavu.R.string.more_back_press_to_exit), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    /**
     * Back stack and root-path rules: popToPath inside a web view (query ignored), the back result
     * reaching the page below through its callback, an unknown popToPath popping nothing, and a
     * forward to a root path (query ignored) replacing the root instead of pushing.
     */
    @Test
    public void backStackAndRootPathRules() throws Exception {
        WebviewActivity activity = startApp(null);
        WebviewFragment root = top(activity);
        pageLoads(root.getWebview(), widget("/widget/navigate", "forward", "{\"path\":\"/shelf\"}"));
        WebviewFragment shelf = top(activity);
        pageLoads(shelf.getWebview(), "dejavu://mivotra.com/widget/sync");
        for (String path : new String[]{"/shelf/a?x=1", "/shelf/b", "/shelf/c"}) {
            pageLoads(shelf.getWebview(), widget("/widget/navigate", "forward", "{\"path\":\"" + path + "\",\"useSameWebView\":true}"));
        }
        pageLoads(shelf.getWebview(), widget("/widget/navigate", "backward", "{\"popToPath\":\"/shelf/a\"}"));
        assertSame(shelf, top(activity));
        assertEquals("/shelf/a?x=1", shelf.getUrl());

        pageLoads(shelf.getWebview(), widget("/widget/navigate", "backward", "{\"popToPath\":\"/nowhere\"}"));
        assertSame(shelf, top(activity));

        pageLoads(shelf.getWebview(), widget("/widget/navigate", "forward", "{\"path\":\"/book/1\"}"));
        WebviewFragment book = top(activity);
        pageLoads(book.getWebview(), widget("/widget/navigate", "backward", "{\"path\":\"/book/1?rated=5\",\"callback\":\"onRated\"}"));
        assertSame(shelf, top(activity));
        assertEquals("window.onRated(\"\\/book\\/1?rated=5\")", lastScript(shelf));

        pageLoads(shelf.getWebview(), widget("/widget/navigate", "forward", "{\"path\":\"/?tab=2\"}"));
        assertSame(root, top(activity));
        assertEquals("/?tab=2", root.getUrl());
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}

/*
 * Drives one pushed book page of a started app through a run of widget URLs and checks what each
 * one visibly does: the toolbar title, the share button and the script it runs, the soft keyboard,
 * a second sync, a redirect into the native web view, and a debug route-table refresh. The app
 * start, page loads, widget URLs and script checks come from NavigationTest's static helpers, so
 * the app and its settling of the main looper follow that class. The page syncs once before any
 * widget is tried, and the steps after that share its state. Only the debug step uses this class's
 * MockWebServer.
 */
package app.fragment;

import static app.fragment.NavigationTest.pageLoads;
import static app.fragment.NavigationTest.settle;
import static app.fragment.NavigationTest.top;
import static app.fragment.NavigationTest.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.view.DejavuWebview;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageWidgetTest {
    /**
     * Started only in the debug step, after its single 404 is queued; tearDown shuts it down after
     * every test.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // Cleared so the flag set in the test does not carry into later tests run in the same JVM.
        System.clearProperty("dejavu.testEnv");
        server.shutdown();
    }

    /** J7: each widget URL the page loads reaches its handler and does what it says. */
    @Test
    public void widgetUrlsReachTheirHandlers() throws Exception {
        // Set before startApp so that the app sees it from its start.
        System.setProperty("dejavu.testEnv", "true");
        WebviewActivity activity = NavigationTest.startApp(null);
        // A forward without useSameWebView opens a new page above the root, and that page becomes
        // the top fragment used below.
        pageLoads(top(activity).getWebview(), widget("/widget/navigate", "forward", "{\"path\":\"/book/1\"}"));
        WebviewFragment page = top(activity);
        DejavuWebview webview = page.getWebview();
        // The new page must sync before it takes widgets; the next line checks that its web view
        // finished initialising.
        pageLoads(webview, "dejavu://mivotra.com/widget/sync");
        assertEquals(DejavuWebview.InitStatus.DONE, webview.getInitStatus());

        // The title is URL-encoded in the query: "Chapter%201" must reach the toolbar as "Chapter
        // 1".
        assertTrue(pageLoads(webview, "dejavu://mivotra.com/widget/nav_title?title=Chapter%201"));
        assertEquals("Chapter 1", ((TextView) page.getView().findViewById(R.id.toolbar_title)).getText().toString());

        // rightButton=share makes the toolbar's share button visible, and clicking it makes the
        // page evaluate a script naming Dejavu.share.
        assertTrue(pageLoads(webview, "dejavu://mivotra.com/widget/config?rightButton=share"));
        View share = page.getView().findViewById(R.id.toolbar_share_btn);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        assertTrue(NavigationTest.lastScript(page), NavigationTest.lastScript(page).contains("Dejavu.share"));

        // The user has the keyboard up in the page; the page hides it.
        InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is shown on the page's inner web view first, so the hide that follows
        // has something to hide.
        ime.showSoftInput(webview.getRexxarView().getWebView(), 0);
        assertTrue(pageLoads(webview, "dejavu://mivotra.com/widget/keyboard?method=hideKeyboard"));
        assertFalse(shadowOf(ime).isSoftInputVisible());

        // A second sync (the page reloaded) sends the page its path again.
        assertTrue(pageLoads(webview, "dejavu://mivotra.com/widget/sync"));
        // The path is sent JSON-encoded with escaped slashes: "/book/1" appears as "\/book\/1".
        assertTrue(NavigationTest.lastScript(page).contains("\"path\":\"\\/book\\/1\",\"action\":\"PUSH\""));

        assertTrue(pageLoads(webview, "dejavu://mivotra.com/widget/native"));

        // An https URL on the app's domain is taken out of the page and loaded in the native web
        // view fragment, which is now on top.
        assertTrue(pageLoads(webview, "https://app.bookshop.example/redirect?to=help"));
        View web = activity.getTopFragment().getView().findViewById(R.id.native_webView);
        assertEquals("https://app.bookshop.example/redirect?to=help", shadowOf((android.webkit.WebView) web).getLastLoadedUrl());

        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        String routes = server.url("/debug/routes.json").toString();
        // The debug widget's routeJsonUrl points the route table at this server; takeRequest waits
        // up to 10 seconds and gives null if no request came.
        assertTrue(pageLoads(webview, widget("/widget/debug", "routeJsonUrl", routes)));
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertTrue(request.getPath(), request.getPath().startsWith("/debug/routes.json"));
        Thread.sleep(500); // the refresh ends (404) before the test does
        settle();
    }
}

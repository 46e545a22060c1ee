package app.fragment;

import static app.fragment.NavigationTest.pageLoads;
import static app.fragment.NavigationTest.settle;
import static app.fragment.NavigationTest.top;
import static app.fragment.NavigationTest.widget;
import static com.mivotra.dejavu.AppRun.pageCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import app.util.WebViewPool;

import com.mivotra.dejavu.activity.WebviewActivity;
import com.talderex.rexxar.dsbridge.DWebView;
import com.talderex.rexxar.route.RouteManager;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static DWebView core(WebviewFragment page) {
        return (DWebView) page.getWebview().getRexxarView().getWebView();
    }

    /** The page's `_dsbridge.call("_nativeDejavu.method", {data: arg})`; returns the answer's data. */
    private static String call(WebviewFragment page, String method, Object arg) throws Exception {
        JSONObject args = new JSONObject().put("data", arg);
        return new JSONObject(pageCall(core(page), "_nativeDejavu." + method, args.toString())).optString("data", null);
    }

    /** As call, for a method that answers through the page's callback; returns that answer. */
    private static String callBack(WebviewFragment page, String method, Object arg) throws Exception {
        JSONObject args = new JSONObject().put("data", arg).put("_dscbstub", "dscb9");
        pageCall(core(page), "_nativeDejavu." + method, args.toString());
        settle();
        String script = NavigationTest.lastScript(page);
        assertTrue(script, script.startsWith("dscb9("));
        return new JSONObject(script.substring(6, script.indexOf("}.data") + 1)).getString("data");
    }

    /** J6: NativeHelper answers the page's bridge calls, and native calls reach the page. */
    @Test
    public void nativeHelperAnswersThePage() throws Exception {
        WebviewActivity activity = NavigationTest.startApp(null);
        WebviewFragment root = top(activity);
        JSONObject info = new JSONObject(call(root, "getDejavuGlobalInfo", null));
        assertEquals("android", info.getString("platform"));
        assertTrue(info.getBoolean("isRootWebView"));
        assertEquals("production", info.getString("appEnv"));

        // The store is shared by the pages' web views.
        call(root, "saveData", "{\"token\":\"t1\",\"lang\":\"en\"}");
        pageLoads(root.getWebview(), widget("/widget/navigate", "forward", "{\"path\":\"/book/1\",\"hideNavigator\":true}"));
        WebviewFragment page = top(activity);
        pageLoads(page.getWebview(), "dejavu://mivotra.com/widget/sync");
        assertEquals("t1", call(page, "getData", "token"));
        call(page, "removeData", "token");
        assertEquals(null, call(root, "getData", "token"));
        call(page, "clearData", null);
        assertEquals(null, call(root, "getData", "lang"));

        assertEquals(true, new JSONObject(call(page, "getScreenLayout", null)).getBoolean("hideNavigator"));
        assertEquals("enabled", callBack(page, "getSystemSettings", "notification"));
        call(page, "openSystemSettings", "notification");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        assertEquals("false", call(page, "isWechatInstalled", null));
        JSONObject handlers = new JSONObject(callBack(page, "checkUriHandlers", "{\"uriList\":[\"weixin://\"]}"));
        assertEquals("SUCCESS", handlers.getString("result"));
        assertFalse(handlers.getJSONArray("data").getJSONObject(0).getBoolean("available"));

        // A stored callback is answered in the web view that asked, found by its id.
        JSONObject login = new JSONObject(callBack(page, "requestAliyunAuthToken", "{}"));
        assertNotNull(login.toString(), login.opt("result"));
        assertFalse(NavigationTest.lastScript(root).startsWith("dscb9("));

        // A page's broadcast reaches the other page through _webviewDejavu.receiveAction.
        call(page, "broadcastAction", "{\"type\":\"cart_changed\"}");
        settle();
        pageCall(core(root), "_dsb.dsinit", "{}"); // the root page's bridge script is ready
        String script = NavigationTest.lastScript(root);
        assertTrue(script, script.startsWith("window._handleMessageFromNative(") && script.contains("_webviewDejavu.receiveAction")
                && script.contains("cart_changed"));

        // The page's routes refresh fetches the routes URL.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        RouteManager.setConfig(new RouteManager.RouteConfig(server.url("/routes.json").toString(), null, null, true));
        call(page, "refreshRoutes", "force");
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));

        // Reset: every web view reloads and the home page opens again.
        call(page, "resetAllWebviews", "/");
        settle();
        assertEquals("/", top(activity).getUrl());
        assertTrue(top(activity).getPreFragment() instanceof HomeFragment);
    }

    /**
     * A service answers a stored bridge callback by command name and web-view id (here the
     * WeChat stand-in: not installed): each web view hears only its own answer, once; a later
     * answer and an unknown id are dropped.
     */
    @Test
    public void callbacksAreRoutedByWebViewId() throws Exception {
        WebviewActivity activity = NavigationTest.startApp(null);
        WebviewFragment root = top(activity);
        pageLoads(root.getWebview(), widget("/widget/navigate", "forward", "{\"path\":\"/book/1\"}"));
        WebviewFragment page = top(activity);
        pageLoads(page.getWebview(), "dejavu://mivotra.com/widget/sync");
        for (WebviewFragment each : new WebviewFragment[]{root, page}) {
            String stub = "dscb" + each.getWebview().getWebviewId();
            pageCall(core(each), "_nativeDejavu.requestWechatOAuthToken",
                    new JSONObject().put("data", "{}").put("_dscbstub", stub).toString());
            settle();
            assertTrue(NavigationTest.lastScript(each), NavigationTest.lastScript(each).startsWith(stub + "("));
        }
        String rootAnswer = NavigationTest.lastScript(root);
        String pageAnswer = NavigationTest.lastScript(page);

        WebViewPool.getInstance().evaluateCallback("requestWechatOAuthToken", page.getWebview().getWebviewId(), "{}");
        WebViewPool.getInstance().evaluateCallback("requestWechatOAuthToken", 7, "{}");
        settle();
        assertEquals(pageAnswer, NavigationTest.lastScript(page));
        assertEquals(rootAnswer, NavigationTest.lastScript(root));
    }
}

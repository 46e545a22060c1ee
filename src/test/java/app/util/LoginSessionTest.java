package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.fragment.WebviewFragment;

import com.mivotra.dejavu.AppRun;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.staging.wxapi.WXEntryActivity;
import com.mivotra.dejavu.util.storage.StorageManager;
import com.mivotra.dejavu.view.DejavuWebview;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J8 from the app's entries: the app starts through the consent dialog, the page loads
 * /widget/user, WeChat answers at the WX entry activity. The API host is a MockWebServer on
 * loopback (setting "apiOrigin"); request signing, foreign hosts, 401 and the staging cookie are in
 * NetworkConfigTest.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSessionTest {
    private MockWebServer server;
    /** The last request per path (without the query). */
    private final Map<String, RecordedRequest> requests = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.put(request.getRequestUrl().encodedPath(), request);
                if ("busy".equals(request.getRequestUrl().queryParameter("code"))) {
                    return new MockResponse().setResponseCode(503);
                }
                if (request.getPath().startsWith("/api/wechat/oauth")) {
                    return new MockResponse().addHeader("Set-Cookie", "fish_c0=s1; Path=/; HttpOnly").setBody("{}");
                }
                if (request.getPath().equals("/api/user")) {
                    return new MockResponse().setBody("{\"id\":\"42\",\"name\":\"reader\"}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("dejavu.apiOrigin", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        System.clearProperty("dejavu.apiOrigin");
    }

    /** What the page does to reach a widget: it makes the web view load the widget URL. */
    static boolean load(WebView web, String path) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://" + NetworkConfig.apiHost + path);
    }

    /**
     * The intent WeChat starts <application id>.wxapi.<entry> with: the SDK's own message format
     * (content, checksum, token) around the response, to the activity the manifest names for it.
     */
    public static Intent fromWechat(BaseResp resp, String entry) throws Exception {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = args.targetPkgName + ".wxapi." + entry;
        args.bundle = bundle;
        args.content = "weixin://sendresp";
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        return intent.setClassName(target.packageName, target.targetActivity);
    }

    /** Runs the main looper until the condition holds (network callbacks come on other threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(condition.getAsBoolean());
    }

    private static String webCookie() {
        String cookie = CookieManager.getInstance().getCookie("https://" + NetworkConfig.getDomain() + "/");
        return cookie == null ? "" : cookie;
    }

    @Test
    public void wechatLoginFromTheWxEntryThenLogoutFromThePage() throws Exception {
        ActivityController<WebviewActivity> app = AppRun.startApp();
        DejavuWebview page = ((WebviewFragment) app.get().getTopFragment()).getWebview();
        WebView web = page.getRexxarView().getWebView();

        // The page's login button asks WeChat, which is not installed here: the SDK says so.
        assertTrue(load(web, "/widget/user?action=login"));
        assertEquals(app.get().getString(R.string.wechat_app_not_installed), ShadowToast.getTextOfLatestToast());

        // WeChat's auth answer reaches the WX entry activity, which hands the code to the app.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code1";
        resp.state = "wechat_login";
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWechat(resp, "WXEntryActivity")).create().get();
        assertTrue(entry.isFinishing());
        long loaded = page.getRexxarView().getLatestLoadUrlTime();
        app.newIntent(shadowOf(entry).getNextStartedActivity());

        await(() -> AuthManager.getInstance().isLogin());
        assertEquals("code1", requests.get("/api/wechat/oauth").getRequestUrl().queryParameter("code"));
        assertEquals("fish_c0=s1", requests.get("/api/user").getHeader("Cookie"));
        assertEquals("fish_c0=s1", StorageManager.getInstance().getString("SESSION_COOKIE", ""));
        assertEquals("42", AuthManager.getInstance().getUserId());
        assertTrue(webCookie(), webCookie().contains("fish_c0=s1"));
        // The page is told by a reload, which carries the session cookie.
        assertTrue(page.getRexxarView().getLatestLoadUrlTime() > loaded);

        // Logout from the page: the app asks, the user confirms.
        loaded = page.getRexxarView().getLatestLoadUrlTime();
        Thread.sleep(5); // so that a reload shows in the load time
        assertTrue(load(web, "/widget/user?action=logout"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !AuthManager.getInstance().hasSession());
        assertFalse(AuthManager.getInstance().isLogin());
        assertEquals("", StorageManager.getInstance().getString("SESSION_COOKIE", ""));
        assertFalse(webCookie(), webCookie().contains("fish_c0"));
        assertTrue(page.getRexxarView().getLatestLoadUrlTime() > loaded);

        // A login the server keeps failing ends, after its retries, in the failure message.
        resp.code = "busy";
        entry = Robolectric.buildActivity(WXEntryActivity.class, fromWechat(resp, "WXEntryActivity")).create().get();
        app.newIntent(shadowOf(entry).getNextStartedActivity());
        await(() -> app.get().getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
        app.pause().stop().destroy();
    }
}

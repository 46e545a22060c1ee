package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import app.fragment.WebviewFragment;

import com.mivotra.dejavu.AppRun;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.tencent.mm.opensdk.utils.ILog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * J15 from the page: the mini program widget URL and the WeCom chat and merchant transfer bridge
 * calls. WeChat is not installed here; the real SDK reports that (read through its log), and the
 * page gets the code's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatExtrasTest {

    /** Collects what the WeChat SDK logs. */
    static class SdkLog implements ILog {
        final List<String> lines = new CopyOnWriteArrayList<>();

        public void v(String tag, String msg) { lines.add(msg); }
        public void d(String tag, String msg) { lines.add(msg); }
        public void i(String tag, String msg) { lines.add(msg); }
        public void w(String tag, String msg) { lines.add(msg); }
        public void e(String tag, String msg) { lines.add(msg); }
    }

    @Test
    public void wechatRequestsAnswerThePageWithoutWechat() throws Exception {
        ActivityController<WebviewActivity> app = AppRun.startApp();
        WebView web = ((WebviewFragment) app.get().getTopFragment()).getWebview().getRexxarView().getWebView();
        SdkLog sdk = new SdkLog();
        WechatShareManager.getInstance().getApi().setLogImpl(sdk);
        // The page reports it is ready, so answers can reach it.
        assertTrue(LoginSessionTest.load(web, "/widget/sync"));

        // Mini program: the launch request (type 19) goes to the SDK, which finds no WeChat.
        assertTrue(LoginSessionTest.load(web, "/widget/wechat/miniProgram?payload="
                + Uri.encode("{\"userName\":\"gh_1\",\"path\":\"pages/a\",\"WXMiniProgramType\":0}")));
        assertTrue(sdk.lines.toString(), sdk.lines.contains("sendReq, req type = 19"));
        assertTrue(sdk.lines.toString(), sdk.lines.contains("openWXApp failed, not installed or signature check failed"));
        // Without a payload there is nothing to launch.
        sdk.lines.clear();
        assertTrue(LoginSessionTest.load(web, "/widget/wechat/miniProgram"));
        assertFalse(sdk.lines.toString(), sdk.lines.toString().contains("sendReq"));

        // WeCom chat: asked only of a WeChat new enough for it, so nothing is sent.
        sdk.lines.clear();
        assertEquals("{\"code\":0}", AppRun.pageCall(web, "_nativeDejavu.openWeixinWork",
                "{\"data\":\"{\\\"corpId\\\":\\\"ww1\\\",\\\"url\\\":\\\"https://work.weixin.qq.com/kfid/k1\\\"}\"}"));
        assertFalse(sdk.lines.toString(), sdk.lines.toString().contains("sendReq"));

        // Merchant transfer: the page's callback gets FAILURE with WeChat's "not installed" code.
        AppRun.pageCall(web, "_nativeDejavu.requestWeixinMerchantTransfer",
                "{\"data\":\"{\\\"query\\\":\\\"q1\\\"}\",\"_dscbstub\":\"cb1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cb1({\"code\":0,\"data\":\"{\\\"result\\\":\\\"FAILURE\\\",\\\"code\\\":-1001}\"}.data);delete window.cb1",
                shadowOf(web).getLastEvaluatedJavascript());
        // Without a query the callback still gets FAILURE.
        AppRun.pageCall(web, "_nativeDejavu.requestWeixinMerchantTransfer", "{\"data\":\"{}\",\"_dscbstub\":\"cb2\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cb2({\"code\":0,\"data\":\"{\\\"result\\\":\\\"FAILURE\\\"}\"}.data);delete window.cb2",
                shadowOf(web).getLastEvaluatedJavascript());
        app.pause().stop().destroy();
    }
}

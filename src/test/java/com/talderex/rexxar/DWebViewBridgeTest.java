package com.talderex.rexxar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.JavascriptInterface;

import com.talderex.rexxar.dsbridge.CompletionCallback;
import com.talderex.rexxar.dsbridge.DWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DWebViewBridgeTest {

    public static class NativeApi {
        @JavascriptInterface
        public String echo(Object arg) {
            return "echo:" + arg;
        }

        @JavascriptInterface
        public void later(Object arg, CompletionCallback callback) {
            callback.onComplete("later:" + arg);
        }
    }

    /** What the page does: window._dsbridge.call(method, argsJson). */
    public static String pageCall(DWebView webView, String method, String args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        return (String) call.invoke(bridge, method, args);
    }

    @Test
    public void syncAndAsyncMethodsAnswerThePage() throws Exception {
        DWebView webView = new DWebView(RexxarTestSupport.reset());
        webView.addJavascriptObject(new NativeApi(), "_nativeDejavu");

        assertEquals("{\"code\":0,\"data\":\"echo:a\"}",
                pageCall(webView, "_nativeDejavu.echo", "{\"data\":\"a\"}"));

        assertEquals("{\"code\":0}",
                pageCall(webView, "_nativeDejavu.later", "{\"data\":\"b\",\"_dscbstub\":\"dscb1\"}"));
        assertEquals("dscb1({\"code\":0,\"data\":\"later:b\"}.data);delete window.dscb1",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pageReplyReachesItsCallbackOnce() throws Exception {
        DWebView webView = new DWebView(RexxarTestSupport.reset());
        List<Object> replies = new ArrayList<>();
        webView.callHandlerWithCallback("page.add", new Object[]{1, 2}, replies::add);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"callbackId\":1"));

        String reply = "{\"data\":{\"id\":1,\"complete\":true,\"data\":3}}";
        pageCall(webView, "_dsb.returnValue", reply);
        pageCall(webView, "_dsb.returnValue", reply);

        assertEquals(1, replies.size());
        assertEquals(3, replies.get(0));
    }
}

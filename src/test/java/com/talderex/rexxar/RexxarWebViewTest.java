package com.talderex.rexxar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.talderex.rexxar.route.RouteManager;
import com.talderex.rexxar.utils.FileUtils;
import com.talderex.rexxar.utils.StreamUtils;
import com.talderex.rexxar.view.RexxarWebView;
import com.talderex.rexxar.view.RexxarWebViewCore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import routecache.ImageCache;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RexxarWebViewTest {
    private static final String FILE = "https://app.bookshop.example/rexxar/pages/page-7.html";

    @Test
    public void loadsTheCachedFileOfAMatchedUri() throws Exception {
        Application app = RexxarTestSupport.reset();
        // A cached table (read at start) whose route file is in the route cache.
        File routes = new File(app.getDir("rexxar-douban", Context.MODE_PRIVATE), "routes_test.json");
        FileUtils.writeString(routes, "{\"version\":\"7\",\"deploy_time\":\"t7\",\"items\":[{\"uri\":"
                + "\"dejavu://mivotra.com/.*\",\"remote_file\":\"" + FILE + "\"}]}");
        RouteManager.setConfig(new RouteManager.RouteConfig(null, "routes_test.json", "routes_test.json", true));
        byte[] page = "<html><body>cached</body></html>".getBytes(StandardCharsets.UTF_8);
        ImageCache.getInstance().getRouteCache().put(FILE, page);
        RouteManager.getOrCreateInstance(false);

        RexxarWebView container = new RexxarWebView(app);
        RexxarWebViewCore core = container.getWebView();
        container.loadUri("dejavu://mivotra.com/book/1");

        String loaded = shadowOf(core).getLastLoadedUrl();
        assertEquals(FILE + "?uri=" + Uri.encode("dejavu://mivotra.com/book/1"), loaded);
        WebResourceResponse response = shadowOf(core).getWebViewClient()
                .shouldInterceptRequest(core, get(loaded));
        assertNotNull(response);
        assertEquals("text/html", response.getMimeType());
        assertArrayEquals(page, StreamUtils.readBytes(response.getData()));
    }

    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}

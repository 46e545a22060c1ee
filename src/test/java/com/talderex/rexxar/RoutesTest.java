package com.talderex.rexxar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.talderex.rexxar.route.Route;
import com.talderex.rexxar.route.RouteFetchMonitor;
import com.talderex.rexxar.route.RouteManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import routecache.ImageCache;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoutesTest {
    private static final String HOME = "dejavu://mivotra.com/";
    private static final String PAGE = "<html><body>v2</body></html>";

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        RexxarTestSupport.reset();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/routes-v2.json":
                        return new MockResponse().setBody(routesJson("2.0.0", "/pages/page-v2.html"));
                    case "/routes-v3.json":
                        return new MockResponse().setBody(routesJson("3.0.0", "/pages/page-v3.html"));
                    case "/pages/page-v2.html":
                        return new MockResponse().setBody(PAGE);
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String routesJson(String version, String page) {
        return "{\"version\":\"" + version + "\",\"deploy_time\":\"t" + version + "\",\"count\":1,"
                + "\"items\":[{\"uri\":\"dejavu://mivotra.com/.*\",\"remote_file\":\""
                + server.url(page) + "\"}],\"partial_items\":[],\"web_url_whitelist\":[],"
                + "\"root_paths\":{\"home\":[\"/\"]}}";
    }

    @Test
    public void presetTableMatchesHomeWithoutNetwork() {
        RouteManager manager = RouteManager.getOrCreateInstance(false);

        Route route = manager.matchRoute(HOME);
        assertNotNull(route);
        assertTrue(manager.isRootPathMatch(HOME));
        assertTrue(ImageCache.getInstance().getPresetEntry(route.remoteFile).isValid());
    }

    @Test
    public void refreshDownloadsFilesThenSwitchesTable() throws Exception {
        RouteManager manager = RouteManager.getOrCreateInstance(false);
        String pageUrl = server.url("/pages/page-v2.html").toString();
        AtomicInteger ready = refresh(manager, "/routes-v2.json");

        waitFor(() -> ready.get() > 0);
        assertEquals("2.0.0", manager.getRoutesVersion());
        assertEquals(pageUrl, manager.matchRoute(HOME).remoteFile);
        assertTrue(ImageCache.getInstance().getCachedEntry(pageUrl).isValid());
    }

    @Test
    public void failedDownloadKeepsOldTable() throws Exception {
        RouteManager manager = RouteManager.getOrCreateInstance(false);
        String presetFile = manager.matchRoute(HOME).remoteFile;
        AtomicInteger ready = refresh(manager, "/routes-v3.json");

        waitFor(() -> RouteFetchMonitor.getInstance().getSummary().contains("/pages/page-v3.html=error"));
        // Time for a (wrong) bus event to arrive.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ready.get());
        assertEquals("0.0.0", manager.getRoutesVersion());
        assertEquals(presetFile, manager.matchRoute(HOME).remoteFile);
    }

    private AtomicInteger refresh(RouteManager manager, String path) {
        RouteManager.setConfig(new RouteManager.RouteConfig(server.url(path).toString(),
                "routes_test.json", "routes_test.json", true));
        AtomicInteger ready = new AtomicInteger();
        manager.refreshRoutes(new RouteManager.RouteListener() {
            @Override
            public void onRoutesReady(String routesJson, boolean needWriteCache) {
                ready.incrementAndGet();
            }

            @Override
            public void onFail() {
            }
        }, "force");
        return ready;
    }

    /** Runs the main looper (bus events are delivered there) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}

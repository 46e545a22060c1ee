package com.mivotra.dejavu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import app.util.RouteUpdateManager;
import app.util.WebViewPool;

import com.mivotra.dejavu.activity.SplashActivity;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.util.LifecycleMonitor;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.view.DejavuWebview;
import com.talderex.rexxar.dsbridge.DWebView;
import com.talderex.rexxar.route.RouteManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import routecache.ImageCache;

/**
 * J3 and J19 from the app's start: the routes URL and the tracking endpoint (settings) point at a
 * MockWebServer on loopback, which serves the route table set in {@link #routes} and its pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RouteUpdateTest.FreshStart.class)
public class RouteUpdateTest {
    static final String HOME = "dejavu://mivotra.com/";
    static final MockWebServer server = startServer();
    /** Paths (with query) the server was asked for. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /** The table the server answers at /rexxar/routes.json; null: 404. Its pages are served. */
    static volatile String routes;
    /** While set, the routes answer waits for it. */
    static volatile CountDownLatch routesGate;

    /** MainApplication in a fresh process, its routes URL and tracking endpoint on the server. */
    public static class FreshStart extends MainApplication {
        @Override
        public void onCreate() {
            AppRun.clearSingletons();
            // Registered by onCreate, so dropped before it.
            ReflectionHelpers.setStaticField(LifecycleMonitor.class, "instance", null);
            ReflectionHelpers.setStaticField(SplashActivity.class, "splashDuration", 500);
            requests.clear();
            routes = null;
            routesGate = null;
            System.setProperty("dejavu.routesUrl", server.url("/rexxar/routes.json").toString());
            super.onCreate();
            System.clearProperty("dejavu.routesUrl");
            ReflectionHelpers.setField(LogManager.getInstance(), "endpointUrl", server.url("/track").toString());
        }
    }

    /** Runs for the rest of the JVM: an app started by a later test may still call it. */
    private static MockWebServer startServer() {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                requests.add(path);
                String table = routes;
                if (path.equals("/rexxar/routes.json") && routesGate != null) {
                    routesGate.await(10, TimeUnit.SECONDS);
                }
                if (path.equals("/rexxar/routes.json") && table != null) {
                    return new MockResponse().setBody(table);
                }
                if (path.startsWith("/pages/") && table != null && table.contains(path)) {
                    return new MockResponse().setBody("<html><body>" + path + "</body></html>");
                }
                return new MockResponse().setResponseCode(path.startsWith("/track") ? 200 : 404);
            }
        });
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** A table whose one item maps every app page to pageUrl. */
    static String table(String version, String pageUrl) {
        return "{\"version\":\"" + version + "\",\"deploy_time\":\"t" + version + "\",\"count\":1,"
                + "\"items\":[{\"uri\":\"dejavu://mivotra.com/.*\",\"remote_file\":\"" + pageUrl + "\"}],"
                + "\"partial_items\":[],\"web_url_whitelist\":[],\"root_paths\":{\"home\":[\"/\"]}}";
    }

    /** First launch: the splash's consent dialog, answered Agree. */
    static ActivityController<SplashActivity> agreeAtFirstLaunch() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment consent = (DialogFragment) splash.get().getSupportFragmentManager().findFragmentByTag("LicenseDialogFragment");
        consent.getDialog().findViewById(R.id.agree).performClick();
        return splash;
    }

    /** Follows the splash to the screen it opens, WebviewActivity, which takes its place. */
    static ActivityController<WebviewActivity> openHome(ActivityController<SplashActivity> splash) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause();
        ActivityController<WebviewActivity> home = Robolectric.buildActivity(WebviewActivity.class, next).setup();
        splash.stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return home;
    }

    static DWebView rootWebView() {
        return ((DejavuWebview) ReflectionHelpers.getField(WebViewPool.getInstance(), "rootWebview")).getRexxarView().getWebView();
    }

    /** Events (type&subType) the tracking endpoint received. */
    static long tracked(String type, String subType) {
        return requests.stream().filter(p -> p.startsWith("/track")).map(p -> HttpUrl.get("http://localhost" + p))
                .filter(u -> type.equals(u.queryParameter("type")) && subType.equals(u.queryParameter("subType"))).count();
    }

    static long asked(String path) {
        return requests.stream().filter(path::equals).count();
    }

    /** Runs the main looper (bus events are delivered there) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * J3, cold start: the refresh started by Agree fetches routes.json, stores its page in the
     * route cache, applies the table, reloads the home page from it and records the update.
     */
    @Test
    public void coldStartAppliesFetchedTableAndReloadsHome() throws Exception {
        String page = server.url("/pages/home-v2.html").toString();
        routes = table("2.0.0", page);
        routesGate = new CountDownLatch(1);
        openHome(agreeAtFirstLaunch());
        assertTrue(shadowOf(rootWebView()).getLastLoadedUrl().startsWith("https://app.bookshop.example/"));

        routesGate.countDown();
        waitFor(() -> "2.0.0".equals(RouteManager.getInstance().getRoutesVersion()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ImageCache.getInstance().getCachedEntry(page).isValid());
        assertTrue(shadowOf(rootWebView()).getLastLoadedUrl().startsWith(page + "?uri="));
        waitFor(() -> tracked("routes_update_success", "coldStart") == 1);
    }

    /**
     * The page's refresh call ("update") that finds the same table, all its files cached:
     * nothing is updated or reloaded.
     */
    @Test
    public void unchangedTableIsNeitherDownloadedNorReloaded() throws Exception {
        routes = table("2.0.0", server.url("/pages/home-v2.html").toString());
        agreeAtFirstLaunch();
        waitFor(() -> "2.0.0".equals(RouteManager.getInstance().getRoutesVersion()));
        waitFor(() -> tracked("routes_update_happen", "coldStart") == 1);

        AppRun.pageCall(rootWebView(), "_nativeDejavu.refreshRoutes", "{\"data\":\"update\"}");
        waitFor(() -> tracked("routes_fetch_success", "update") == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, asked("/rexxar/routes.json"));
        assertEquals(0, tracked("routes_update_happen", "update"));
        assertEquals(0, tracked("routes_reload_happen", "update"));
        assertFalse(RouteUpdateManager.getInstance().needsReload());
    }

    /**
     * J19: back after more than ten minutes in the background, the warm splash shows over the
     * stopped home screen, the routes refresh, the splash closes on its event before the 3000 ms
     * fallback, and the home page, started again, loads the new table's page.
     */
    @Test
    public void warmStartShowsSplashRefreshesRoutesAndClosesSplash() throws Exception {
        ActivityController<WebviewActivity> home = openHome(agreeAtFirstLaunch());
        waitFor(() -> asked("/rexxar/routes.json") == 1);
        // A permission prompt over the home screen pauses it without stopping it.
        home.pause().resume();
        home.pause().stop();
        // The clock the monitor reads is the machine's: the background began 11 minutes ago.
        Field since = LifecycleMonitor.class.getDeclaredField("backgroundStartTime");
        since.setAccessible(true);
        since.set(LifecycleMonitor.getInstance(), (long) since.get(LifecycleMonitor.getInstance()) - 11 * 60 * 1000L);
        String page = server.url("/pages/home-v3.html").toString();
        routes = table("3.0.0", page);

        home.restart().resume();
        Intent warm = shadowOf(home.get()).getNextStartedActivity();
        assertTrue(warm.getBooleanExtra("isWarmStart", false));
        home.pause();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, warm).setup();
        home.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        waitFor(() -> "3.0.0".equals(RouteManager.getInstance().getRoutesVersion()));
        assertFalse(splash.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.get().isFinishing());

        splash.pause();
        home.restart().resume();
        splash.stop().destroy();
        waitFor(() -> shadowOf(rootWebView()).getLastLoadedUrl().startsWith(page + "?uri="));
    }
}

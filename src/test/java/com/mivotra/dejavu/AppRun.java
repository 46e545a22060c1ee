package com.mivotra.dejavu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import app.fragment.WebviewFragment;
import app.util.AuthManager;
import app.util.RouteUpdateManager;
import app.util.WebViewPool;

import com.mivotra.dejavu.activity.SplashActivity;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.util.LifecycleMonitor;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.storage.MMKVDataStoreImpl;
import com.mivotra.dejavu.util.storage.StorageManager;
import com.mivotra.dejavu.view.DejavuWebview;
import com.talderex.rexxar.DebugLogger;
import com.talderex.rexxar.route.RouteManager;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import routecache.ImageCache;

/**
 * One run of the app against one MockWebServer on loopback that stands for the API host (setting
 * "apiOrigin") and the tracking endpoint ("/track"). Answers are set by path; other paths get 404.
 */
public final class AppRun implements AutoCloseable {
    public final MockWebServer server = new MockWebServer();
    public final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    public AppRun() throws Exception {
        freshProcess();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                MockResponse answer = answers.get(request.getRequestUrl().encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("dejavu.apiOrigin", server.url("/").toString());
        // LogManager reads the setting "trackingUrl" when it is made: point it here.
        ReflectionHelpers.setField(LogManager.getInstance(), "endpointUrl", server.url("/track").toString());
    }

    /**
     * Drops what lasts for the JVM but not for a process, so that an earlier test's session,
     * flags, pages and routes do not show through: the MMKV stand-in's store, the route table,
     * the web view pool and its ids, the route cache, the route updates, the tracking client and
     * the local server. The application's onCreate makes them again.
     */
    public static void clearSingletons() {
        Object routes = ReflectionHelpers.getStaticField(RouteManager.class, "instance");
        if (routes != null && EventBus.getDefault().isRegistered(routes)) {
            EventBus.getDefault().unregister(routes);
        }
        ReflectionHelpers.setStaticField(MMKV.class, "defaultInstance", null);
        for (Class<?> type : new Class<?>[]{RouteManager.class, WebViewPool.class, ImageCache.class,
                RouteUpdateManager.class, LogManager.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(DejavuWebview.class, "instanceCount", 0);
        WebviewActivity.hasCreated = false;
        DebugLogger.setLocalServerEnabled(false);
    }

    /**
     * A fresh process for a test whose application is made: the singletons dropped and made
     * again as MainApplication.onCreate makes them (the session is read again).
     */
    public static void freshProcess() {
        clearSingletons();
        StorageManager.getInstance().setDataStore(new MMKVDataStoreImpl());
        AuthManager.getInstance().init(RuntimeEnvironment.getApplication());
        WebViewPool.getInstance().setContext(RuntimeEnvironment.getApplication());
        LifecycleMonitor.getInstance().resetPageInfo();
    }

    @Override
    public void close() throws Exception {
        System.clearProperty("dejavu.apiOrigin");
        server.shutdown();
    }

    /** The requests to path so far, after the app has settled. */
    public List<RecordedRequest> on(String path) {
        settle();
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest request : requests) {
            if (request.getRequestUrl().encodedPath().equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** The tracking events of this type so far, as their URLs. */
    public List<HttpUrl> events(String type) {
        List<HttpUrl> found = new ArrayList<>();
        for (RecordedRequest request : on("/track")) {
            if (type.equals(request.getRequestUrl().queryParameter("type"))) {
                found.add(request.getRequestUrl());
            }
        }
        return found;
    }

    /** Lets the main looper and the network threads run for a while. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** First launch: SplashActivity, Agree in the consent dialog, then the screen the splash opens. */
    public static ActivityController<WebviewActivity> startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment consent = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("LicenseDialogFragment");
        consent.getDialog().findViewById(R.id.agree).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<WebviewActivity> app = Robolectric.buildActivity(WebviewActivity.class, next).setup();
        settle();
        return app;
    }

    /** The web view of the top page. */
    public static WebView topWebView(WebviewActivity activity) {
        return ((WebviewFragment) activity.getTopFragment()).getWebview().getRexxarView().getWebView();
    }

    /** What the top page does when it is ready: it loads /widget/sync. */
    public static void pageReady(WebviewActivity activity) {
        WebView web = topWebView(activity);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dejavu://mivotra.com/widget/sync");
    }

    /** The top page answers the script the app ran last in it (e.g. window.configPage). */
    public static void pageAnswers(WebviewActivity activity, String value) {
        shadowOf(topWebView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        settle();
    }

    /** What a page does: window._dsbridge.call(method, argsJson) in its web view. */
    public static String pageCall(WebView web, String method, String args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        return (String) call.invoke(bridge, method, args);
    }

    /** What the top page does: window._dsbridge.call("_nativeDejavu." + method, argsJson). */
    public static String pageCall(WebviewActivity activity, String method, String args) throws Exception {
        return pageCall(topWebView(activity), "_nativeDejavu." + method, args);
    }
}

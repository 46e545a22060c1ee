/*
 * Checks how NetworkConfig's shared OkHttp client rewrites requests on their way to a loopback
 * MockWebServer: which requests get cookies, user headers and an encrypted request token, how a
 * native-request call is re-sent, how a 401 is handled and where the staging cookie goes. setUp
 * gives each test an empty in-memory store, a new random token key, no session or other cookies,
 * staging off, and an EventBus subscriber that records posted NamedBundle events. Each test queues
 * one response per request and reads the requests back in order through get(). tearDown drains the
 * main looper before unregistering and clears the system properties it set.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.mivotra.dejavu.MainApplication;
import com.mivotra.dejavu.model.AppEnvCookie;
import com.mivotra.dejavu.util.storage.DataStore;
import com.mivotra.dejavu.util.storage.StorageManager;
import com.talderex.rexxar.route.Route;
import com.talderex.rexxar.route.RouteManager;
import com.talderex.rexxar.route.Routes;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import crypto.aes.AesCipher;
import okhttp3.Cookie;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Requests go through NetworkConfig's client to a MockWebServer on loopback: setting "apiOrigin"
 * sends the API host's requests there, while requests naming the server directly are a foreign
 * host's. A plain Application runs, so MainApplication starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkConfigTest {

    /**
     * Started fresh in setUp on a free loopback port and shut down in tearDown.
     */
    private MockWebServer server;
    /**
     * Base64 form of the 32 random bytes also given to the app as "dejavu.requestTokenKey"; tests
     * decrypt request tokens with it.
     */
    private String tokenKey;
    private final Events events = new Events();

    /** Storage in memory, so each test starts empty. */
    static class MemoryDataStore implements DataStore {
        /**
         * Strings and booleans share one key space; a getter for the other type returns its
         * default, e.g. after putBoolean("k", true), getString("k", "x") gives "x".
         */
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public String getString(String key, String defaultValue) {
            Object value = values.get(key);
            return value instanceof String ? (String) value : defaultValue;
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            Object value = values.get(key);
            return value instanceof Boolean ? (Boolean) value : defaultValue;
        }

        @Override
        public void putString(String key, String value) {
            // ConcurrentHashMap refuses null values, so a null string here throws
            // NullPointerException rather than storing an empty value.
            values.put(key, value);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            values.put(key, value);
        }
    }

    /**
     * Delivered on the posting thread, which may be a network thread, hence the copy-on-write list
     * read by the test thread.
     */
    public static class Events {
        final List<NamedBundle> received = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(NamedBundle event) {
            received.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Both the storage swap and the cookie clearing below go through singletons, so they must
        // come after the context is initialised.
        AppContext.init(RuntimeEnvironment.getApplication());
        StorageManager.getInstance().setDataStore(new MemoryDataStore());
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        tokenKey = Base64.encodeToString(key, Base64.NO_WRAP);
        System.setProperty("dejavu.requestTokenKey", tokenKey);
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("dejavu.apiOrigin", "http://127.0.0.1:" + server.getPort());
        // Routes URL on the API host, so route fetches are treated as API requests.
        MainApplication.routesUrl = "https://" + NetworkConfig.apiHost + "/rexxar/routes.json";
        AuthManager.getInstance().saveSessionCookie("");
        AuthManager.getInstance().clearOtherCookies();
        StagingUtils.setStagingModeAvailable(false);
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() throws Exception {
        // Events for main-thread subscribers left by other tests (NotificationManager) are
        // delivered, or EventBus waits for them in every later test.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering here keeps one test's subscriber from recording another test's events.
        EventBus.getDefault().unregister(events);
        server.shutdown();
        System.clearProperty("dejavu.apiOrigin");
        System.clearProperty("dejavu.requestTokenKey");
    }

    /**
     * Runs the call synchronously and closes the response to free the connection; takeRequest
     * returns the oldest unread request, so each get must match one queued response.
     */
    private RecordedRequest get(String url) throws Exception {
        Response response = NetworkConfig.getHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        response.close();
        RecordedRequest recorded = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("the request did not reach the server", recorded);
        return recorded;
    }

    /** The Cookie header, "" when there is none. */
    private static String cookieOf(RecordedRequest request) {
        String cookie = request.getHeader("Cookie");
        return cookie == null ? "" : cookie;
    }

    /**
     * The URL says https and apiHost, yet it reaches the plain-http loopback server because
     * "dejavu.apiOrigin" is set.
     */
    private String apiUrl(String path) {
        return "https://" + NetworkConfig.apiHost + path;
    }

    @Test
    public void apiRequestIsSignedAndCarriesTheSessionCookies() throws Exception {
        AuthManager.getInstance().saveSessionCookie("fish_c0=session1");
        AuthManager.getInstance().updateUserInfo("{\"id\":\"42\",\"name\":\"reader\"}");
        AuthManager.getInstance().updateOtherCookie(new Cookie.Builder().name("theme").value("dark").domain(NetworkConfig.getDomain()).build());
        server.enqueue(new MockResponse().setBody("{}").addHeader("Set-Cookie", "fish_c0=session2; Path=/"));

        RecordedRequest api = get(apiUrl("/api/ping"));

        assertEquals("/api/ping", api.getPath());
        // Cookies are joined as name=value each followed by ";", the session cookie before the
        // others.
        assertEquals("fish_c0=session1;theme=dark;", api.getHeader("Cookie"));
        assertEquals("42", api.getHeader("x-user-id"));
        assertEquals("3.3.0", api.getHeader("x-app-version"));
        assertEquals("android", api.getHeader("x-app-platform"));
        assertFalse(api.getHeader("x-device-id").isEmpty());
        String token = api.getHeader("x-request-token");
        assertTrue(token, token.contains("%IV1%"));
        // The token decrypts with tokenKey to the request's own timestamp, the user id and its
        // security key, joined by colons, e.g. "<x-timestamp>:42:<x-security-key>".
        String expected = api.getHeader("x-timestamp") + ":42:" + api.getHeader("x-security-key");
        assertEquals(expected, AesCipher.decryptAes(tokenKey, token));
        // The session cookie the server set replaces the stored one.
        assertEquals("fish_c0=session2", AuthManager.getInstance().getSessionCookie());
    }

    @Test
    public void foreignHostGetsNoCookiesAndNoToken() throws Exception {
        AuthManager.getInstance().saveSessionCookie("fish_c0=session1");
        AuthManager.getInstance().updateOtherCookie(new Cookie.Builder().name("theme").value("dark").domain(NetworkConfig.getDomain()).build());
        server.enqueue(new MockResponse().setBody("{}"));

        // Calling the server's own URL bypasses apiHost, so the client treats it as a foreign
        // host.
        RecordedRequest foreign = get(server.url("/api/ping").toString());

        assertNull(foreign.getHeader("Cookie"));
        assertNull(foreign.getHeader("x-request-token"));
        assertNull(foreign.getHeader("x-user-id"));
        assertNull(foreign.getHeader("x-device-id"));
    }

    @Test
    public void pageRequestsAreResentAsNativeJsonRequests() throws Exception {
        events.received.clear();
        // Two responses for the POST and the GET sent below.
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        // The request to /native-request is not sent as is: the client sends the method named in
        // the headers (upper-cased) to the URL named in the headers, with the JSON body, and drops
        // the x-native-request headers.
        Request post = new Request.Builder().url(apiUrl("/native-request"))
                .header("x-native-request-url", apiUrl("/api/items"))
                .header("x-native-request-method", "post")
                .header("x-native-request-body", "{\"id\":1}")
                .build();
        NetworkConfig.getHttpClient().newCall(post).execute().close();
        RecordedRequest sent = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", sent.getMethod());
        assertEquals("/api/items", sent.getPath());
        assertEquals("{\"id\":1}", sent.getBody().readUtf8());
        assertTrue(sent.getHeader("Content-Type").startsWith("application/json"));
        assertNull(sent.getHeader("x-native-request-url"));
        assertNotNull(sent.getHeader("x-request-token"));
        // Any POST_SUCCESS event among those received passes; the order and count of events are
        // not checked.
        boolean postSuccess = false;
        for (NamedBundle event : events.received) {
            postSuccess |= "POST_SUCCESS".equals(event.name);
        }
        assertTrue(postSuccess);

        // A GET goes without a body.
        Request get = new Request.Builder().url(apiUrl("/native-request"))
                .header("x-native-request-url", apiUrl("/api/items?page=2"))
                .header("x-native-request-method", "get")
                .build();
        NetworkConfig.getHttpClient().newCall(get).execute().close();
        sent = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", sent.getMethod());
        assertEquals("/api/items?page=2", sent.getPath());
        assertEquals(0, sent.getBodySize());
    }

    /** The logout itself, and the page told of it, are in LoginSessionTest. */
    @Test
    public void onlyAuthFailedLogsTheUserOut() throws Exception {
        // With a stored session, init refreshes the profile from /api/user; a 401 for another
        // reason keeps the session.
        AuthManager.getInstance().saveSessionCookie("fish_c0=kept");
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"error\":{\"name\":\"NO_PERMISSION\"}}"));
        AuthManager.getInstance().init(RuntimeEnvironment.getApplication());
        assertEquals("/api/user", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // The 401 is handled asynchronously; the pause gives it time before checking that the
        // cookie is kept.
        Thread.sleep(300);
        assertEquals("fish_c0=kept", AuthManager.getInstance().getSessionCookie());

        AuthManager.getInstance().updateUserInfo("{\"id\":\"42\",\"name\":\"reader\"}");
        events.received.clear();
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"error\":{\"name\":\"AUTH_FAILED\"}}"));
        AuthManager.getInstance().init(RuntimeEnvironment.getApplication());
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        // Waits up to five seconds for USER_INFO_UPDATE; if it never comes, the loop just ends and
        // the asserts below fail.
        long end = System.currentTimeMillis() + 5000;
        // Logout posts USER_INFO_UPDATE last.
        while (events.received.stream().noneMatch(e -> "USER_INFO_UPDATE".equals(e.name)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(AuthManager.getInstance().hasSession());
        assertFalse(AuthManager.getInstance().isLogin());
    }

    @Test
    public void stagingCookieGoesOnlyWhereStagingUtilsSaysSo() throws Exception {
        Routes routes = new Routes();
        routes.isStaging = true;
        Route routeFile = new Route();
        routeFile.remoteFile = apiUrl("/api/route-files/home.json");
        routes.items.add(routeFile);
        // currentRoutes is private, so reflection installs staging routes holding one route file
        // on the API host.
        Field currentRoutes = RouteManager.class.getDeclaredField("currentRoutes");
        currentRoutes.setAccessible(true);
        currentRoutes.set(RouteManager.getOrCreateInstance(false), routes);
        StagingUtils.setStagingModeAvailable(true);
        StagingUtils.setEnvCookie(new AppEnvCookie("app_env", "staging1", NetworkConfig.getDomain(), "/", "", false), "app_env");
        // Four responses for the four gets below.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setBody("{}"));
        }

        assertTrue(StagingUtils.needsEnvCookie("/api/items"));
        assertTrue(cookieOf(get(apiUrl("/api/items"))).contains("app_env=staging1"));

        // A route file is fetched as it is deployed, without the staging cookie.
        assertFalse(StagingUtils.needsEnvCookie("/api/route-files/home.json"));
        assertFalse(cookieOf(get(apiUrl("/api/route-files/home.json"))).contains("app_env="));

        // Routes that are not staging routes, or staging mode off: no staging cookie.
        routes.isStaging = false;
        assertFalse(cookieOf(get(apiUrl("/api/items"))).contains("app_env="));
        routes.isStaging = true;
        StagingUtils.setStagingModeAvailable(false);
        assertFalse(cookieOf(get(apiUrl("/api/items"))).contains("app_env="));
        // Cleared so that later tests in the same JVM start without the env cookie.
        StagingUtils.clearEnvCookie();
    }
}

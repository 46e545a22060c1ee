package com.mivotra.dejavu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.util.AnalyticsEvents;
import app.util.AppContext;
import app.util.DeviceUtils;

import com.mivotra.dejavu.util.storage.MMKVDataStoreImpl;
import com.mivotra.dejavu.util.storage.StorageManager;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * J21: an event goes as one GET to the tracking endpoint (a MockWebServer on loopback), its
 * fields as query parameters; the app state it reads is kept in StorageManager on the MMKV
 * stand-in. A plain Application runs, so MainApplication starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogManagerTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        MMKV.initialize(app);
        StorageManager.getInstance().setDataStore(new MMKVDataStoreImpl());
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The endpoint comes from the setting "trackingUrl" when LogManager is first made, which
        // an earlier test in this JVM may already have done: point the one instance here.
        Field endpoint = LogManager.class.getDeclaredField("endpointUrl");
        endpoint.setAccessible(true);
        endpoint.set(LogManager.getInstance(), server.url("/logstores/app-native/track").toString());
        // DeviceUtils keeps the id it read for the process; forget it, so it is read from (or
        // made in) this test's store.
        Field deviceId = DeviceUtils.class.getDeclaredField("deviceId");
        deviceId.setAccessible(true);
        deviceId.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void eventIsSentToTheTrackingEndpoint() throws Exception {
        server.enqueue(new MockResponse());
        LogManager.getInstance().logEvent(AnalyticsEvents.appUserAction, "logout", "source=webview");

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no event reached the tracking endpoint", request);
        assertEquals("GET", request.getMethod());
        HttpUrl url = request.getRequestUrl();
        assertEquals("/logstores/app-native/track", url.encodedPath());
        assertEquals("app_user_action", url.queryParameter("type"));
        assertEquals("logout", url.queryParameter("subType"));
        assertEquals("source=webview", url.queryParameter("payload"));
        assertEquals("native", url.queryParameter("from"));
        assertEquals("android", url.queryParameter("platform"));
        assertEquals("3.3.0", url.queryParameter("app_version"));
        // Sent directly (no log upload service): the log id ends in "0".
        assertTrue(url.queryParameter("logId").endsWith("0"));
        assertEquals(DeviceUtils.getDeviceId(), url.queryParameter("device_id"));
    }

    @Test
    public void deviceIdAndStateAreKeptInStorage() {
        String deviceId = DeviceUtils.getDeviceId();
        assertFalse(deviceId.isEmpty());
        assertEquals(deviceId, DeviceUtils.getDeviceId());
        assertEquals(deviceId, StorageManager.getInstance().getString("DEVICE_ID", ""));

        StorageManager.getInstance().putString("app_launch_last_install_channel", "store");
        StorageManager.getInstance().putBoolean("HAS_DISPLAY_NOTIFICATION_DIALOG", true);
        // A second store on the same MMKV file sees what the first wrote.
        MMKVDataStoreImpl other = new MMKVDataStoreImpl();
        assertEquals("store", other.getString("app_launch_last_install_channel", ""));
        assertTrue(other.getBoolean("HAS_DISPLAY_NOTIFICATION_DIALOG", false));

        NotificationManager.getInstance().requestPermission();
        assertFalse(other.getBoolean("HAS_DISPLAY_NOTIFICATION_DIALOG", true));
    }
}

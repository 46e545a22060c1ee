/*
 * Checks the developer panel under the FreshStart application, so each test begins with fresh
 * singletons. A second MockWebServer plays the local Rexxar server: setUp gives it a dispatcher
 * and marks the active network as connected Wi-Fi. Each test drives the panel through its views
 * (the local server row, the IP and port fields, a mode row, save), then reads the results from
 * RouteManager, DebugLogger, RexxarLocalConfigManager, the clipboard, toasts and dialogs.
 */
package com.mivotra.dejavu;

import static com.mivotra.dejavu.RouteUpdateTest.HOME;
import static com.mivotra.dejavu.RouteUpdateTest.agreeAtFirstLaunch;
import static com.mivotra.dejavu.RouteUpdateTest.openHome;
import static com.mivotra.dejavu.RouteUpdateTest.rootWebView;
import static com.mivotra.dejavu.RouteUpdateTest.table;
import static com.mivotra.dejavu.RouteUpdateTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.fragment.DevRexxarConfigFragment;
import app.util.AuthManager;
import app.util.DeviceUtils;
import app.util.RexxarLocalConfigManager;

import com.mivotra.dejavu.activity.DevPanelActivity;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.model.RexxarLocalConfigStatus;
import com.mivotra.dejavu.util.NotificationManager;
import com.talderex.rexxar.DebugLogger;
import com.talderex.rexxar.route.RouteManager;

import java.time.Duration;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * J17: the developer panel, opened by a shake, and its local Rexxar server (a second
 * MockWebServer on loopback, reached over Wi-Fi).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RouteUpdateTest.FreshStart.class)
public class DevPanelTest {
    /**
     * Started in setUp on a port the OS picks and shut down in tearDown, so each test reads its
     * port through getPort.
     */
    private final MockWebServer local = new MockWebServer();
    /** The local server's page for the table's route; null: 404. */
    private volatile String localPage;

    @Before
    public void setUp() throws Exception {
        // Dispatch runs only after start, so local.url inside it always has a port to build from.
        local.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/rexxar/routes.json")) {
                    // Version 9.0.0 with one item that maps every app page to this server's
                    // /pages/dev.html, so a full success takes both the table and its page from
                    // here.
                    return new MockResponse().setBody(table("9.0.0", local.url("/pages/dev.html").toString()));
                }
                // The page is served only while localPage is set: the failure test leaves it null,
                // so routes.json succeeds and the page gets a 404.
                if (request.getPath().equals("/pages/dev.html") && localPage != null) {
                    return new MockResponse().setBody(localPage);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        local.start();
        // A connected Wi-Fi network is made the active one, so the app sees Wi-Fi when it contacts
        // the local server.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() throws Exception {
        // Frees the port between tests, since setUp starts a new server each time.
        local.shutdown();
    }

    private static void settle() {
        // Runs only the main looper, for two seconds of looper time; it does not sleep, so work on
        // network threads is waited for with waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps the panel's local server row and fills in the config page that opens, mode: its row. */
    private static DevRexxarConfigFragment editLocalServer(DevPanelActivity panel, String ip, String port, int mode) {
        // The row opens DevRexxarConfigFragment on top; it is captured before save so a caller can
        // check that a refused save leaves it on top.
        panel.findViewById(R.id.local_dev_server).performClick();
        settle();
        DevRexxarConfigFragment config = (DevRexxarConfigFragment) panel.getTopFragment();
        ((EditText) panel.findViewById(R.id.ip_input)).setText(ip);
        ((EditText) panel.findViewById(R.id.port_input)).setText(port);
        // mode is the view id of a mode row, such as R.id.open_layout or R.id.open_once_layout.
        panel.findViewById(mode).performClick();
        panel.findViewById(R.id.toolbar_save_btn).performClick();
        settle();
        return config;
    }

    private static DevPanelActivity openPanel() {
        // Built straight away, without splash or home screen, for tests that need only the panel.
        DevPanelActivity panel = Robolectric.buildActivity(DevPanelActivity.class).setup().get();
        settle();
        return panel;
    }

    /**
     * A shake in the app opens the panel, which shows the ids (copyable); its local server's
     * routes and page are loaded, the panel closes and pages come from that server; saved as
     * OPEN, the next start loads the routes from it again.
     */
    @Test
    public void shakeOpensPanelThatLoadsRoutesFromLocalServer() throws Exception {
        // Set first, so the page download succeeds as well as routes.json.
        localPage = "<html><body>dev</body></html>";
        // The accelerometer is added before the app starts, so the home screen can register a
        // listener on it (checked below).
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<WebviewActivity> app = openHome(agreeAtFirstLaunch());
        WebviewActivity home = app.get();
        SensorManager homeSensors = (SensorManager) home.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(homeSensors).hasListener(home, accelerometer));
        // Values 25, 0 and 9.8 have a magnitude of about 26.9, against 9.8 for gravity alone at
        // rest; this one event is expected to start DevPanelActivity.
        shadowOf(homeSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{25f, 0f, 9.8f}).setTimestamp(1).build());
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(DevPanelActivity.class.getName(), opened.getComponent().getClassName());
        // pause, build the panel, then stop: the order Android uses when one activity opens over
        // another.
        app.pause();
        ActivityController<DevPanelActivity> panelRun = Robolectric.buildActivity(DevPanelActivity.class, opened).setup();
        app.stop();
        DevPanelActivity panel = panelRun.get();
        settle();

        assertEquals("3.3.0", ((TextView) panel.findViewById(R.id.app_version)).getText().toString());
        assertEquals(DeviceUtils.getDeviceId(), ((TextView) panel.findViewById(R.id.device_id)).getText().toString());
        assertEquals(AuthManager.getInstance().getUserId(), ((TextView) panel.findViewById(R.id.user_id)).getText().toString());
        String pushId = NotificationManager.getInstance().getPushObjectId();
        assertFalse(pushId.isEmpty());
        assertEquals(pushId, ((TextView) panel.findViewById(R.id.push_device_id)).getText().toString());
        // A long press on the push id row copies the id; the clipboard's primary clip, first item,
        // must hold it.
        panel.findViewById(R.id.push_device_id_layout).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) panel.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(pushId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Saved as OPEN with loopback and the server's own port.
        editLocalServer(panel, "127.0.0.1", String.valueOf(local.getPort()), R.id.open_layout);
        // The panel finishes itself once the routes and the page have loaded.
        waitFor(panel::isFinishing);
        assertEquals("9.0.0", RouteManager.getInstance().getRoutesVersion());
        assertEquals(local.url("/pages/dev.html").toString(), RouteManager.getInstance().matchRoute(HOME).remoteFile);
        // The local server is stored as scheme, host and port, with no trailing slash.
        assertEquals("http://127.0.0.1:" + local.getPort(), DebugLogger.getLocalServer());
        assertEquals(RexxarLocalConfigStatus.OPEN, RexxarLocalConfigManager.getInstance().getLocalConfig().status);

        // Back to the home screen in lifecycle order: panel paused, home restarted and resumed,
        // then the panel stopped and destroyed.
        panelRun.pause();
        app.restart().resume();
        panelRun.stop().destroy();
        // The home page now loads the local page with "?uri=" appended.
        waitFor(() -> shadowOf(rootWebView()).getLastLoadedUrl().startsWith("http://127.0.0.1:" + local.getPort() + "/pages/dev.html?uri="));

        // The request count is taken before onCreate runs again as a new start; FreshStart clears
        // the singletons, and because OPEN was saved the local server is enabled again and asked
        // again.
        int asked = local.getRequestCount();
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(DebugLogger.isLocalServerEnabled());
        waitFor(() -> local.getRequestCount() > asked);
    }

    /**
     * The local server gives its routes but not their page: the table in use stays, the local
     * server is off again and the failure dialog offers dismiss, config and retry.
     */
    @Test
    public void localPageDownloadFailureKeepsTableAndShowsFailureDialog() throws Exception {
        DevPanelActivity panel = openPanel();
        // OPEN_ONCE while localPage is null: routes.json answers, and the page download fails with
        // 404.
        editLocalServer(panel, "127.0.0.1", String.valueOf(local.getPort()), R.id.open_once_layout);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(panel.getString(R.string.dev_rexxar_local_request_failure_action_dismiss), failure.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(panel.getString(R.string.dev_rexxar_local_request_failure_action_config), failure.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(panel.getString(R.string.dev_rexxar_local_request_failure_action_retry), failure.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The version stays 0.0.0 and not the local 9.0.0, so the failed download left the table
        // in use.
        assertEquals("0.0.0", RouteManager.getInstance().getRoutesVersion());
        assertFalse(DebugLogger.isLocalServerEnabled());
        // The panel stays open on failure so the dialog's config and retry can act.
        assertFalse(panel.isFinishing());
    }

    /** A bad IP, then a bad port, is refused with its message and nothing is saved. */
    @Test
    public void badIpAndPortAreRefused() {
        DevPanelActivity panel = openPanel();
        // 256 exceeds the 255 an IPv4 part can hold, so the save is refused with the invalid IP
        // message.
        DevRexxarConfigFragment config = editLocalServer(panel, "256.1.1.1", "8080", R.id.open_once_layout);
        assertEquals(panel.getString(R.string.dev_rexxar_local_config_invalid_ip), ShadowToast.getTextOfLatestToast());

        ((EditText) panel.findViewById(R.id.ip_input)).setText("127.0.0.1");
        ((EditText) panel.findViewById(R.id.port_input)).setText("70000");
        panel.findViewById(R.id.toolbar_save_btn).performClick();
        assertEquals(panel.getString(R.string.dev_rexxar_local_config_invalid_port), ShadowToast.getTextOfLatestToast());
        // Identity check: the same config page is still on top after both refusals.
        assertTrue(panel.getTopFragment() == config);
        // Neither refused save stored a config, so none is read back.
        assertNull(RexxarLocalConfigManager.getInstance().getLocalConfig());
    }
}

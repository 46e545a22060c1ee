package com.mivotra.dejavu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.util.DeviceUtils;

import com.mivotra.dejavu.AppRun;
import com.mivotra.dejavu.activity.WebviewActivity;

import io.sentry.Sentry;

import java.lang.reflect.Field;
import java.util.List;
import java.util.zip.GZIPInputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;
import okio.Okio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J21: from the app's start, events and the launch timing go as GETs to the tracking endpoint,
 * and CrashReporter sets up Sentry, whose reports carry the breadcrumbs; the tracking endpoint and
 * the Sentry DSN are the MockWebServer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        System.setProperty("dejavu.sentryDsn", "http://key@127.0.0.1:" + run.server.getPort() + "/1");
        // The home page's launch timing is sent once per process: this test is a fresh one.
        Field homeShown = LogManager.class.getDeclaredField("homeShown");
        homeShown.setAccessible(true);
        homeShown.set(null, false);
    }

    @After
    public void tearDown() throws Exception {
        Sentry.close();
        System.clearProperty("dejavu.sentryDsn");
        run.close();
    }

    @Test
    public void eventsLaunchTimingAndCrashReportsAreSent() throws Exception {
        run.answers.put("/api/1/envelope/", new MockResponse());
        WebviewActivity activity = AppRun.startApp().get();

        List<HttpUrl> launch = run.events("app_launch");
        assertEquals(1, launch.size());
        HttpUrl event = launch.get(0);
        assertEquals("/track", event.encodedPath());
        assertEquals("home_fragment_showed", event.queryParameter("subType"));
        assertTrue(event.queryParameter("payload"), event.queryParameter("payload").matches(
                "ProcessStartTime=\\d+&ApplicationOnCreateTime=\\d+&.*HomeFragmentShowTime=\\d+.*"));
        assertEquals("native", event.queryParameter("from"));
        assertEquals("android", event.queryParameter("platform"));
        assertEquals("3.3.0", event.queryParameter("app_version"));
        assertEquals(DeviceUtils.getDeviceId(), event.queryParameter("device_id"));
        // Sent directly (no log upload service): the log id ends in "0".
        assertTrue(event.queryParameter("logId").endsWith("0"));

        // The page hands over a broken chat payload: the error goes to Sentry with the page-flow
        // breadcrumbs and the device as the user.
        AppRun.pageCall(activity, "qiyuOpen", "{\"data\":\"{broken\"}");
        AppRun.settle();
        Sentry.flush(5000);
        String report = "";
        for (RecordedRequest envelope : run.on("/api/1/envelope/")) {
            Buffer body = envelope.getBody();
            String text = "gzip".equals(envelope.getHeader("Content-Encoding"))
                    ? Okio.buffer(Okio.source(new GZIPInputStream(body.inputStream()))).readUtf8() : body.readUtf8();
            report = text.contains("\"exception\"") ? text : report;
        }
        assertTrue(report.contains("JsonSyntaxException"));
        assertTrue(report.contains("[PageFlow]"));
        assertTrue(report.contains(DeviceUtils.getDeviceId()));
    }
}

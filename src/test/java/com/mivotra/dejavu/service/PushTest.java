package com.mivotra.dejavu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import app.fragment.WebviewFragment;
import app.util.AuthManager;
import app.util.DeviceUtils;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.mivotra.dejavu.AppRun;
import com.mivotra.dejavu.activity.PushCallbackActivity;
import com.mivotra.dejavu.activity.WebviewActivity;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J18: push registration at consent gives the device id, which goes to /api/device for a
 * logged-in user; the notification permission prompt; a tapped notification opens its page.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private static void notificationsEnabled(boolean enabled) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(enabled);
    }

    @Test
    public void deviceIsRegisteredAndANotificationOpensItsPage() throws Exception {
        run.answers.put("/api/device", new MockResponse());
        AuthManager.getInstance().updateUserInfo("{\"id\":\"42\",\"name\":\"reader\"}");
        notificationsEnabled(false);
        ActivityController<WebviewActivity> app = AppRun.startApp();

        List<RecordedRequest> sent = run.on("/api/device");
        assertEquals(1, sent.size());
        assertEquals("POST", sent.get(0).getMethod());
        JSONObject device = new JSONObject(sent.get(0).getBody().readUtf8());
        String pushId = PushServiceFactory.getCloudPushService().getDeviceId();
        assertEquals("android", device.getString("deviceType"));
        assertEquals(false, device.getBoolean("allowPush"));
        assertEquals(pushId, device.getString("objectId"));
        assertEquals(pushId, device.getString("aliyunDeviceId"));
        assertEquals(DeviceUtils.getDeviceId(), device.getString("deviceId"));

        // Notifications are off: the prompt; its button opens the app's notification settings,
        // and back in the app the new state is sent again.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app.get()).getNextStartedActivity().getAction());
        notificationsEnabled(true);
        app.pause().resume();
        sent = run.on("/api/device");
        assertEquals(2, sent.size());
        assertEquals(true, new JSONObject(sent.get(1).getBody().readUtf8()).getBoolean("allowPush"));

        // The push SDK's click action reaches the app's notification service.
        Intent opened = new Intent("com.alibaba.push2.action.NOTIFICATION_OPENED").setPackage(app.get().getPackageName());
        assertEquals(DejavuMessageNotificationService.class.getName(), app.get().getPackageManager().resolveService(opened, 0).serviceInfo.name);

        // A tapped notification opens its page through WebviewActivity, once the home page has
        // let it through (window.configPage).
        AppRun.pageReady(app.get());
        Intent tapped = new Intent().putExtra("title", "New book").putExtra("navigate", "{\"path\":\"/book/7\"}");
        PushCallbackActivity popup = Robolectric.buildActivity(PushCallbackActivity.class, tapped).create().get();
        app.newIntent(shadowOf(popup).getNextStartedActivity());
        assertEquals("window.configPage(\"\\/book\\/7\")", shadowOf(AppRun.topWebView(app.get())).getLastEvaluatedJavascript());
        AppRun.pageAnswers(app.get(), "null");
        WebviewFragment top = (WebviewFragment) app.get().getTopFragment();
        assertTrue(top.getFragmentTag(), top.getFragmentTag().startsWith("/book/7#"));
    }

    /**
     * Not logged in at registration: nothing is sent and no prompt shows until a WeChat login
     * gives a session; a send the server fails (500) is retried three times, each failure logged.
     */
    @Test
    public void loggedOutDeviceIsSentAtLoginAndFailedSendsAreRetried() throws Exception {
        run.answers.put("/api/wechat/oauth", new MockResponse().addHeader("Set-Cookie", "fish_c0=s1; Path=/"));
        run.answers.put("/api/user", new MockResponse().setBody("{\"id\":\"42\",\"name\":\"reader\"}"));
        run.answers.put("/api/device", new MockResponse().setResponseCode(500));
        ActivityController<WebviewActivity> app = AppRun.startApp();
        assertEquals(0, run.on("/api/device").size());
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof AlertDialog));

        app.newIntent(new Intent().putExtra("action", "WX_SENDAUTH_RESP").putExtra("code", "c1").putExtra("state", "wechat_login"));
        assertEquals(4, run.on("/api/device").size());
        assertEquals(4, run.events("network_error").stream().filter(e -> "sync_push_device".equals(e.queryParameter("subType"))).count());
    }

    /**
     * Permission refused: Cancel in the prompt is logged and the prompt does not come back, until
     * the user logs out on the page and is logged in again.
     */
    @Test
    public void refusedPromptIsNotShownAgainUntilLogout() throws Exception {
        AuthManager.getInstance().updateUserInfo("{\"id\":\"42\",\"name\":\"reader\"}");
        notificationsEnabled(false);
        AppRun.startApp();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.settle();
        assertTrue(!prompt.isShowing());
        assertEquals(1, run.events("cancel_notify_setting").size());

        ShadowDialog.reset();
        WebviewActivity later = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        AppRun.settle();
        assertEquals(null, ShadowDialog.getLatestDialog());

        AppRun.pageCall(later, "onLoggedOut", "{\"data\":null}");
        AuthManager.getInstance().updateUserInfo("{\"id\":\"42\",\"name\":\"reader\"}");
        Robolectric.buildActivity(WebviewActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}

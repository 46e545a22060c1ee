package com.mivotra.dejavu.qiyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.fragment.ConsultFragment;
import app.fragment.WebviewFragment;

import com.mivotra.dejavu.AppRun;
import com.mivotra.dejavu.activity.PushCallbackActivity;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.ui.fragment.ServiceMessageFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * J16: the chat path (QiyuHelper.chatRoutePath) and the page's qiyuOpen open ConsultFragment, whose
 * chat (the Qiyu stand-in) gets the payload; the page reads the chat's state back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Chat login lasts for the process: start each test as a fresh one does.
        QiyuHelper.loggedIn = false;
        Unicorn.logout();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** A customer-service notification opens the chat path, as PushCallbackActivity passes it on. */
    private static void openChatPath(ActivityController<WebviewActivity> app, String path) {
        Intent tapped = new Intent().putExtra("navigate", "{\"path\":\"" + path + "\"}");
        PushCallbackActivity popup = Robolectric.buildActivity(PushCallbackActivity.class, tapped).create().get();
        app.newIntent(shadowOf(popup).getNextStartedActivity());
        AppRun.settle();
    }

    private static ServiceMessageFragment chat(WebviewActivity activity) {
        return (ServiceMessageFragment) activity.getSupportFragmentManager().findFragmentById(com.mivotra.dejavu.R.id.consult_fragment_root);
    }

    private static ConsultSource source(ServiceMessageFragment chat) throws Exception {
        Field source = ServiceMessageFragment.class.getDeclaredField("source");
        source.setAccessible(true);
        return (ConsultSource) source.get(chat);
    }

    /** The views of the chat screen, in order. */
    private static List<View> views(View view, List<View> into) {
        into.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    private static <T extends View> T find(ServiceMessageFragment chat, Class<T> type) {
        for (View view : views(chat.getView(), new ArrayList<>())) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    @Test
    public void chatPathOpensTheChatForALoggedInUser() throws Exception {
        ActivityController<WebviewActivity> app = AppRun.startApp();
        WebviewActivity activity = app.get();
        // The page reports its user: the app logs the user in to the chat too.
        String user = new JSONObject().put("id", "42").put("name", "reader").toString();
        AppRun.pageCall(activity, "onLoggedIn", new JSONObject().put("data", user).toString());
        assertEquals("42", Unicorn.getUserInfo().userId);

        openChatPath(app, QiyuHelper.chatRoutePath + "?staffId=7&groupId=3&robotFirst=true");
        assertTrue(String.valueOf(activity.getTopFragment()), activity.getTopFragment() instanceof ConsultFragment);
        ConsultSource source = source(chat(activity));
        assertEquals("push", source.title);
        assertEquals(7, source.staffId);
        assertEquals(3, source.groupId);
        assertTrue(source.robotFirst);

        // The user writes in the chat; back on the page, the page reads the chat's state.
        find(chat(activity), EditText.class).setText("hello");
        find(chat(activity), Button.class).performClick();
        activity.onBackPressed();
        AppRun.settle();
        AppRun.pageCall(activity, "qiyuGetUnreadMsg", "{\"data\":null,\"_dscbstub\":\"dscb1\"}");
        String reply = shadowOf(AppRun.topWebView(activity)).getLastEvaluatedJavascript();
        JSONObject state = new JSONObject(new JSONObject(reply.substring("dscb1(".length(), reply.indexOf(".data);"))).getString("data"));
        assertEquals(0, state.getInt("total"));
        assertEquals(false, state.getBoolean("noRecord"));
        assertEquals("hello", state.getString("message"));
    }

    /**
     * Logged out: the chat path opens nothing (only its start is logged); the page's own qiyuOpen
     * still opens the chat with the page's payload, and the missing chat login is logged with it.
     */
    @Test
    public void loggedOutUserGetsNoChatFromThePath() throws Exception {
        ActivityController<WebviewActivity> app = AppRun.startApp();
        WebviewActivity activity = app.get();
        openChatPath(app, QiyuHelper.chatRoutePath);
        assertTrue(activity.getTopFragment() instanceof WebviewFragment);
        assertEquals(1, run.events("start_qiyu_service").size());

        JSONObject payload = new JSONObject().put("title", "Help")
                .put("source", new JSONObject().put("title", "Order 9").put("url", "/order/9"));
        AppRun.pageCall(activity, "qiyuOpen", new JSONObject().put("data", payload.toString()).toString());
        AppRun.settle();
        assertTrue(activity.getTopFragment() instanceof ConsultFragment);
        assertEquals("Order 9", source(chat(activity)).title);
        List<HttpUrl> notLoggedIn = run.events("app_exception");
        assertEquals(1, notLoggedIn.size());
        assertEquals("qiyu_not_loggedin", notLoggedIn.get(0).queryParameter("subType"));
        assertTrue(notLoggedIn.get(0).queryParameter("payload").contains("Order 9"));
    }
}

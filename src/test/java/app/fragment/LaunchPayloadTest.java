package app.fragment;

import static app.fragment.NavigationTest.root;
import static app.fragment.NavigationTest.settle;
import static app.fragment.NavigationTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.mivotra.dejavu.activity.PushCallbackActivity;
import com.mivotra.dejavu.activity.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchPayloadTest {

    /** The home page answers the window.configPage(path) the app asked it (answer: JS value). */
    private static void homePageAnswers(WebviewActivity activity, String path, String answer) {
        WebView core = root(activity).getWebview().getRexxarView().getWebView();
        assertEquals("window.configPage(\"" + path.replace("/", "\\/") + "\")", shadowOf(core).getLastEvaluatedJavascript());
        shadowOf(core).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        settle();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** J5: the attribution wake-up, a notification click, a deep link and an app link open their page. */
    @Test
    public void launchPayloadsOpenTheirPage() throws Exception {
        // Cold start from an attributed link: the splash's wake-up data names the page, which
        // opens once the home page is ready and has answered configPage.
        Intent wakeUp = view("https://app.bookshop.example/app?channel=c1&path=%2Fbook%2F9");
        WebviewActivity activity = NavigationTest.startApp(wakeUp, null);
        homePageAnswers(activity, "/book/9", "null");
        assertEquals("/book/9", top(activity).getUrl());

        // A notification click goes through PushCallbackActivity to WebviewActivity.
        Intent notice = new Intent(RuntimeEnvironment.getApplication(), PushCallbackActivity.class)
                .putExtra("navigate", "{\"path\":\"/book/5\"}");
        PushCallbackActivity push = Robolectric.buildActivity(PushCallbackActivity.class, notice).setup().get();
        Intent next = shadowOf(push).getNextStartedActivity();
        assertEquals("NOTIFICATION", next.getStringExtra("action"));
        NavigationTest.app.newIntent(next);
        settle();
        homePageAnswers(activity, "/book/5", "{\"path\":\"/book/5\",\"hideNavigator\":true}");
        assertEquals("/book/5", top(activity).getUrl());
        assertTrue(top(activity).getPayload().hideNavigator);

        // Deep link (path /open) and app link (oia host, /dispatch).
        NavigationTest.app.newIntent(view("dejavu://mivotra.com/open?navigate=" + Uri.encode("{\"path\":\"/book/6\"}")));
        settle();
        homePageAnswers(activity, "/book/6", "null");
        assertEquals("/book/6", top(activity).getUrl());
        NavigationTest.app.newIntent(view("https://oia.bookstore.example/dispatch?uri=%2Fbook%2F8"));
        settle();
        homePageAnswers(activity, "/book/8", "null");
        assertEquals("/book/8", top(activity).getUrl());
    }
}

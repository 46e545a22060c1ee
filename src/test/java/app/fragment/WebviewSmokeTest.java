package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.base.BaseFragment;

import com.mivotra.dejavu.activity.WebviewActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebviewSmokeTest {
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    /**
     * WebviewActivity loads HomeFragment, which starts the root page; HomeFragment.pushPage puts a
     * page above it, and back pops it but not the root page.
     */
    @Test
    public void homeStartsTheRootPage() {
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        settle();
        BaseFragment top = activity.getTopFragment();
        assertTrue(String.valueOf(top), top instanceof WebviewFragment);
        assertTrue(top.getPreFragment() instanceof HomeFragment);

        HomeFragment home = (HomeFragment) top.getPreFragment();
        com.mivotra.dejavu.model.ForwardPayload payload = com.mivotra.dejavu.model.ForwardPayload.build("/book/1");
        home.pushPage(payload);
        settle();
        BaseFragment pushed = activity.getTopFragment();
        assertTrue(String.valueOf(pushed), pushed instanceof WebviewFragment);
        assertTrue(pushed != top);
        assertTrue(((WebviewFragment) pushed).getFragmentTag().startsWith("/book/1#"));
        assertEquals(3, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(pushed.isSupportVisible());
        assertTrue(!top.isSupportVisible());

        // Back on a pushed page pops it (three entries: HOME, WEBVIEW_ROOT, page).
        activity.onBackPressed();
        settle();
        assertTrue(activity.getTopFragment() == top);
        assertTrue(top.isSupportVisible());
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        // On the root page, back asks for a second press instead of leaving.
        activity.onBackPressed();
        settle();
        assertTrue(activity.getTopFragment() == top);
        assertTrue(!activity.isFinishing());
    }
}

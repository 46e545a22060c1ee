package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageStackTest {
    static final int CONTAINER = 0x0c0ffee;

    public static class HostActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
            extraTransaction().setTag("HOME").loadRootFragment(CONTAINER, new Page("home"));
        }
    }

    public static class Page extends BaseFragment {
        final List<String> events = new ArrayList<>();
        boolean consumeBack;

        public Page() {
        }

        Page(String name) {
            Bundle args = new Bundle();
            args.putString("name", name);
            setArguments(args);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public FragmentAnimator onCreateFragmentAnimator() {
            return new DefaultHorizontalAnimator();
        }

        @Override
        public void onEnterAnimationEnd(Bundle savedInstanceState) {
            events.add("enterEnd");
        }

        @Override
        public void onFragmentSupportVisible() {
            events.add("visible");
        }

        @Override
        public void onFragmentSupportInvisible() {
            events.add("invisible");
        }

        @Override
        public boolean onBackPressed() {
            events.add("back");
            return consumeBack;
        }
    }

    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    @Test
    public void startPopPopToAndBack() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = controller.get();
        settle();
        Page home = (Page) activity.getTopFragment();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(home.isSupportVisible());
        assertTrue(home.events.contains("enterEnd"));

        Page a = new Page("a");
        home.getTransactor().findFragment("A").start(a);
        settle();
        assertSame(a, activity.getTopFragment());
        assertSame(a, home.getTopFragment());
        assertSame(home, a.getPreFragment());
        assertSame(a, activity.getSupportFragmentManager().findFragmentByTag("A"));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(home.isSupportVisible());
        assertTrue(home.events.contains("invisible"));
        assertTrue(a.isSupportVisible());
        assertTrue(a.events.contains("enterEnd"));
        assertEquals(a.getSupportDelegate().getExitAnimDuration(), 300);

        // Started from the page below the top: still goes on top, above a.
        Page b = new Page("b");
        home.getTransactor().setCustomAnimations(0, 0, 0, 0).findFragment("B").start(b);
        settle();
        assertSame(b, activity.getTopFragment());
        assertSame(a, b.getPreFragment());
        assertSame(b, activity.findFragment(Page.class));
        assertEquals(0, b.getSupportDelegate().getExitAnimDuration());

        final List<String> after = new ArrayList<>();
        home.getTransactor().popTo("A", false, new Runnable() {
            @Override
            public void run() {
                after.add("done");
            }
        }, 0);
        settle();
        assertEquals(1, after.size());
        assertSame(a, activity.getTopFragment());
        assertFalse(b.isAdded());
        assertTrue(a.isSupportVisible());

        // The top page may keep the back key.
        a.consumeBack = true;
        activity.onBackPressed();
        settle();
        assertSame(a, activity.getTopFragment());
        a.consumeBack = false;

        // Otherwise the activity pops.
        activity.onBackPressed();
        settle();
        assertSame(home, activity.getTopFragment());
        assertFalse(activity.isFinishing());
        assertTrue(home.isSupportVisible());

        // post runs after queued transactions.
        Page c = new Page("c");
        final List<Object> seen = new ArrayList<>();
        home.startFragment(c);
        home.post(new Runnable() {
            @Override
            public void run() {
                seen.add(activity.getTopFragment());
            }
        });
        settle();
        assertSame(c, seen.get(0));
        assertSame(c, activity.getSupportFragmentManager().findFragmentByTag(Page.class.getName()));

        // popTo with an unknown tag pops nothing but still runs the runnable.
        home.getTransactor().popTo("NONE", true, new Runnable() {
            @Override
            public void run() {
                after.add("none");
            }
        }, 0);
        settle();
        assertEquals(2, after.size());
        assertSame(c, activity.getTopFragment());

        // popTo including the target pops it too (c has its class name as tag).
        home.getTransactor().popTo(Page.class.getName(), true, null, 0);
        settle();
        assertSame(home, activity.getTopFragment());
        assertNull(home.getPreFragment());

        // On the first page, back finishes the activity.
        activity.onBackPressed();
        settle();
        assertTrue(activity.isFinishing());
    }
}

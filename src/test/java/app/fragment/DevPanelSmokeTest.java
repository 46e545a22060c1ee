package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.base.BaseFragment;
import app.util.AppContext;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.DevPanelActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DevPanelSmokeTest {
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    @Test
    public void panelOpensConfigPageAndBackReturns() {
        AppContext.init(RuntimeEnvironment.getApplication());
        com.tencent.mmkv.MMKV.initialize(RuntimeEnvironment.getApplication());
        com.mivotra.dejavu.util.storage.StorageManager.getInstance().setDataStore(new com.mivotra.dejavu.util.storage.MMKVDataStoreImpl());
        DevPanelActivity activity = Robolectric.buildActivity(DevPanelActivity.class).setup().get();
        settle();
        BaseFragment top = activity.getTopFragment();
        assertTrue(String.valueOf(top), top instanceof DevPanelFragment);
        activity.findViewById(R.id.local_dev_server).performClick();
        settle();
        assertTrue(activity.getTopFragment() instanceof DevRexxarConfigFragment);
        assertTrue(activity.getTopFragment().getPreFragment() instanceof DevPanelFragment);
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        ((DevRexxarConfigFragment) activity.getTopFragment()).pop();
        settle();
        assertTrue(activity.getTopFragment() instanceof DevPanelFragment);
    }
}

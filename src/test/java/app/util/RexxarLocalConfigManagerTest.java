package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivotra.dejavu.model.RexxarLocalConfig;
import com.mivotra.dejavu.model.RexxarLocalConfigStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RexxarLocalConfigManagerTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedConfigComesBack() {
        RexxarLocalConfigManager manager = RexxarLocalConfigManager.getInstance();
        assertNull(manager.getLocalConfig());

        RexxarLocalConfig config = new RexxarLocalConfig();
        config.ip = "192.0.2.7";
        config.port = "8080";
        config.status = RexxarLocalConfigStatus.OPEN_ONCE;
        manager.saveLocalConfig(config);

        RexxarLocalConfig saved = manager.getLocalConfig();
        assertEquals("192.0.2.7", saved.ip);
        assertEquals("8080", saved.port);
        assertEquals(RexxarLocalConfigStatus.OPEN_ONCE, saved.status);
        assertTrue(saved.isEqual(config));

        config.status = null;
        manager.saveLocalConfig(config);
        assertEquals(RexxarLocalConfigStatus.CLOSE, manager.getLocalConfig().status);
    }

    @Test
    public void localRoutesUrlKeepsThePath() {
        assertEquals("http://192.0.2.7:8080/rexxar/routes.json",
                RexxarLocalConfigManager.localRoutesUrl("https://app.bookshop.example/rexxar/routes.json", "http://192.0.2.7:8080"));
        assertEquals("http://192.0.2.7:8080/routes.json",
                RexxarLocalConfigManager.localRoutesUrl(null, "http://192.0.2.7:8080"));
    }

    @Test
    public void stampsAreUniquePerCall() {
        String first = PathStamper.getInstance().stamp("/book/1");
        String second = PathStamper.getInstance().stamp("/book/1");
        assertTrue(first.startsWith("/book/1#"));
        assertNotEquals(first, second);
    }

    @Test
    public void logUploadIsOffWithoutItsSetting() {
        System.clearProperty("dejavu.logUploadUrl");
        assertEquals(false, LogUploader.getInstance().isEnabled());
    }
}

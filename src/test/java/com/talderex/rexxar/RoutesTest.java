package com.talderex.rexxar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talderex.rexxar.route.Route;
import com.talderex.rexxar.route.RouteManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import routecache.ImageCache;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoutesTest {
    private static final String HOME = "dejavu://mivotra.com/";

    @Before
    public void setUp() throws Exception {
        RexxarTestSupport.reset();
    }

    @Test
    public void presetTableMatchesHomeWithoutNetwork() {
        RouteManager manager = RouteManager.getOrCreateInstance(false);

        Route route = manager.matchRoute(HOME);
        assertNotNull(route);
        assertTrue(manager.isRootPathMatch(HOME));
        assertTrue(ImageCache.getInstance().getPresetEntry(route.remoteFile).isValid());
    }
}

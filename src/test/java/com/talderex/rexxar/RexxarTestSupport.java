package com.talderex.rexxar;

import android.app.Application;

import app.util.AppContext;

import com.talderex.rexxar.route.RouteManager;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import routecache.ImageCache;

/**
 * Fresh Rexxar singletons for each test: the app context of this test, no route manager, no cache.
 */
final class RexxarTestSupport {
    private RexxarTestSupport() {
    }

    static Application reset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        Object manager = clearStatic(RouteManager.class, "instance");
        if (manager != null && EventBus.getDefault().isRegistered(manager)) {
            EventBus.getDefault().unregister(manager);
        }
        clearStatic(ImageCache.class, "instance");
        RouteManager.setConfig(new RouteManager.RouteConfig(null, null, null, true));
        return app;
    }

    private static Object clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }
}

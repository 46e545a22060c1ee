/*
 * Wraps the Sentry Android SDK in a lazily created singleton. init configures the SDK with the
 * given DSN, a trace sample rate of 0.05, debug output off and the system-event breadcrumb flag,
 * then attaches a User. That User carries the device id and, when AuthManager reports a login, the
 * user name and a user_id map. The remaining methods forward exceptions, throwables, messages and
 * breadcrumbs straight to static Sentry calls.
 */
package com.mivotra.dejavu.util;

import android.content.Context;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.protocol.User;

import java.util.HashMap;
import java.util.Map;

public class SentryManager {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile SentryManager instance;

    private SentryManager() {
        // getInstance only constructs while instance is still null, so this throw is reached only
        // through a second construction from outside it.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * The unlocked first check keeps later calls lock-free. The second check inside the lock stops
     * two threads that both saw null from each creating an instance.
     */
    public static SentryManager getInstance() {
        if (instance == null) {
            synchronized (SentryManager.class) {
                if (instance == null) {
                    instance = new SentryManager();
                }
            }
        }
        return instance;
    }

    public void captureException(Exception tr) {
        io.sentry.Sentry.captureException(tr);
    }

    public void captureMessage(String msg) {
        io.sentry.Sentry.j(msg);
    }

    public void captureThrowable(Throwable tr) {
        io.sentry.Sentry.captureException(tr);
    }

    private static void configureOptions(String dsn, boolean enableSystemEventBreadcrumbs, SentryAndroidOptions options) {
        options.setDsn(dsn);
        // A rate of 0.05 samples about one transaction in twenty for tracing.
        options.setTracesSampleRate(0.05);
        options.setDebug(false);
        options.setEnableSystemEventBreadcrumbs(enableSystemEventBreadcrumbs);
    }

    public void init(Context context, String dsn, boolean enableSystemEventBreadcrumbs) {
        // The lambda captures dsn and the flag and applies them to the options SentryAndroid.init
        // passes in. updateUser runs afterwards, once init has returned.
        SentryAndroid.init(context, (io.sentry.android.core.SentryAndroidOptions options) -> configureOptions(dsn, enableSystemEventBreadcrumbs, options));
        updateUser();
    }

    public void addBreadcrumb(Breadcrumb breadcrumb) {
        Sentry.addBreadcrumb(breadcrumb);
    }

    public void logBreadcrumb(String message) {
        Sentry.e(message);
    }

    /**
     * Builds a fresh User from the current AuthManager state on every call. The device id is
     * passed in both branches, while the name and the user_id map are passed only when logged in.
     * Otherwise the fixed "unknown_name" is used.
     */
    public void updateUser() {
        AuthManager authManager = AuthManager.getInstance();
        User user = new User();
        user.q(DeviceUtils.getDeviceId());
        if (authManager.isLoggedIn()){
            user.u(authManager.getUserName());
            Map<String,String> userData = new HashMap<>();
            userData.put("user_id", authManager.getUserId());
            user.s(userData);
        }
        else {
            user.u("unknown_name");
        }
        io.sentry.Sentry.setUser(user);

    }
}

/*
 * Funnels crash reports, messages and breadcrumbs to Sentry through one lazily created instance.
 * init must run first: it starts the Sentry Android SDK with the given DSN, then attaches a user
 * built from the device ID and, when logged in, the account from AuthManager. The capture and
 * breadcrumb methods forward straight to the static Sentry API.
 */
package app.util;

import android.content.Context;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.protocol.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Crash and error reporting via Sentry SDK
 */
public class CrashReporter {

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built object to other
     * threads.
     */
    private static volatile CrashReporter instance;

    private CrashReporter() {
        // Rejects a second construction once the singleton exists.
        if (instance != null) {
            throw new RuntimeException(
                    "Use getInstance() method to get the single instance of this class.");
        }
    }

    public static CrashReporter getInstance() {
        if (instance == null) {
            synchronized (CrashReporter.class) {
                if (instance == null) {
                    instance = new CrashReporter();
                }
            }
        }
        return instance;
    }

    // ========== Lifecycle ==========

    public void init(Context context, String dsn) {
        SentryAndroid.init(context, options -> configureOptions(dsn, options));
        // Runs after the SDK is initialized so the user lands on the started SDK; calling
        // sendUserContext again after login state changes replaces that user.
        sendUserContext();
    }

    // ========== Error capture ==========

    public void captureException(Exception e) {
        Sentry.captureException(e);
    }

    public void captureMessage(String message) {
        Sentry.captureMessage(message);
    }

    /**
     * Same Sentry call as captureException; it only widens the accepted type to any Throwable.
     */
    public void captureThrowable(Throwable e) {
        Sentry.captureException(e);
    }

    public void setUserTag(String tag) {
    }

    public void logBreadcrumb(String message) {
        Sentry.addBreadcrumb(message);
    }

    public void addBreadcrumb(Breadcrumb breadcrumb) {
        Sentry.addBreadcrumb(breadcrumb);
    }

    public void sendUserContext() {
        AuthManager authManager = AuthManager.getInstance();
        User user = new User();
        user.setId(DeviceUtils.getDeviceId());
        if (authManager.isLogin()) {
            user.setUsername(authManager.getUserName());
            Map<String, String> map = new HashMap<>();
            map.put("user_id", authManager.getUserId());
            user.setData(map);
        } else {
            user.setUsername("unknown_name");
        }
        Sentry.setUser(user);
    }

    private static void configureOptions(String dsn, SentryAndroidOptions options) {
        options.setDsn(dsn);
        options.setTracesSampleRate(null);
        options.setDebug(false);
        options.setEnableSystemEventBreadcrumbs(false);
    }
}

package app.util;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The application context, reachable from anywhere once MainApplication has called init, and the
 * test mode the app runs in while the user has not agreed to the privacy policy. It also keeps
 * per-process flags: named ones (setFlag) and whether the app's first launch step has run.
 */
public class AppContext extends ContextWrapper {

    private static AppContext instance;

    private boolean testMode;

    private volatile boolean initialized;

    private final Set<String> flags = Collections.synchronizedSet(new HashSet<String>());

    private AppContext(Context base) {
        super(base);
    }

    public static void init(Context context) {
        instance = new AppContext(context.getApplicationContext());
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Context get() {
        return instance;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * The older name of test mode: the user declined the privacy policy, so the third-party
     * services (chat, crash reports) were not started and no device data is read.
     */
    public boolean isDebugMode() {
        return testMode;
    }

    /**
     * Whether the first-launch step has run in this process.
     */
    public boolean isInitialized() {
        return initialized;
    }

    public void markInitialized() {
        initialized = true;
    }

    /**
     * Named flags kept for the life of the process (e.g. "this web version was logged").
     */
    public boolean isFlagSet(String name) {
        return flags.contains(name);
    }

    public void setFlag(String name) {
        flags.add(name);
    }
}

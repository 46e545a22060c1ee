package app.util;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The application context, reachable from anywhere once MainApplication has called init, and the
 * test mode the app runs in while the user has not agreed to the privacy policy.
 */
public class AppContext extends ContextWrapper {

    private static AppContext instance;

    private boolean testMode;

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
}

package app.util;

import com.mivotra.dejavu.BuildConfig;

/**
 * The test environment: a debug build, or a run with the setting "testEnv" set to "true". Only
 * there does the page's /widget/debug work, which points the app at another route table.
 */
public class TestEnvUtils {

    /**
     * The routes.json URL the page's debug widget handed over last (may be null).
     */
    private static volatile String testRouteUrl;

    public static boolean isTestEnv() {
        return BuildConfig.DEBUG || Boolean.parseBoolean(NetworkConfig.setting("testEnv", "false"));
    }

    public static void setTestRouteUrl(String url) {
        testRouteUrl = url;
    }

    public static String getTestRouteUrl() {
        return testRouteUrl;
    }
}

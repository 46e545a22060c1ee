package app.util;

import android.text.TextUtils;

/**
 * Tells the app-bundle build (the store build that must use the system photo picker instead of
 * asking for media permissions) from the others.
 */
public class BundleChecker {

    /**
     * The build type of this build: "release". The bundle build has "bundle".
     */
    private static final String BUILD_TYPE = "release";

    public static boolean isBundleRelease() {
        return TextUtils.equals(BUILD_TYPE, "bundle");
    }
}

/*
 * Converts between dp and pixels and reads window and system-bar sizes, using the window-metrics
 * and insets APIs where the API level has them and display metrics or framework dimension
 * resources before that. It also reads the navigation mode setting and, through a reflective
 * SystemProperties lookup, two OS version properties.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Method;

public abstract class ScreenUtils {
    public static float dpToPx(Context context, float dp) {
        // densityDpi over the 160 dpi baseline, e.g. 480 dpi gives 3, so 16 dp becomes 48 px; the
        // result is not rounded.
        final float scale = context.getResources().getDisplayMetrics().densityDpi / 160f;
        return dp * scale;
    }

    public static int getActionBarHeight(Context context) {
        int actionBarHeight = 0;
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, typedValue, true)) {
            // Stays 0 when the theme does not resolve actionBarSize.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    public static int getScreenHeight(Context context) {
        // From API 34 this is the current window's bounds rather than the default display's
        // metrics, so it follows the window size.
        if (Build.VERSION.SDK_INT >= 34) {
            return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getCurrentWindowMetrics().getBounds().height();
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getNavigationBarHeight(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets windowInsets = context.getSystemService(WindowManager.class)
                    .getCurrentWindowMetrics()
                    .getWindowInsets();
            return windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom;
        } else {
            return getNavigationBarHeightLegacy(context);
        }
    }

    public static int getNavigationBarHeightLegacy(Context context) {
        int result = 0;
        // Looks up the framework dimension by name; getIdentifier returns 0 when it is absent,
        // which leaves the result at 0.
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets windowInsets = context.getSystemService(WindowManager.class)
                    .getCurrentWindowMetrics()
                    .getWindowInsets();
            statusBarHeight = windowInsets.getInsets(WindowInsets.Type.statusBars()).top;
        } else {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = (resourceId > 0) ? context.getResources().getDimensionPixelSize(resourceId) : 0;
        }
        return statusBarHeight;
    }

    // 通过反射读取系统属性，失败时返回空字符串
    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            // Any failure in the lookup or call, including the class being unavailable, is turned
            // into an empty string.
            return (String) method.invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isGestureNavigation(Context context) {
        // A missing setting yields -1, so the method returns true only when navigation_mode is
        // exactly 2.
        int navMode = Settings.Secure.getInt(
                context.getContentResolver(),
                "navigation_mode",
                -1
        );
        return navMode == 2;
    }

    public static boolean isMiuiOs3() {
        String miuiVersion = getSystemProperty("ro.mi.os.version.name");
        String miuiCode = getSystemProperty("ro.mi.os.version.code");

        // 方案1：通过名称判断
        if (miuiVersion != null && miuiVersion.startsWith("OS3.0")) {
            return true;
        }

        // 方案2：通过版本号判断
        if (!TextUtils.isEmpty(miuiCode) && TextUtils.isDigitsOnly(miuiCode)) {
            return Integer.parseInt(miuiCode) >= 3;
        }
        return false;
    }

    public static int pxToDp(Context context, float pxValue) {
        final float scale;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) (pxValue);
        }
        // Adds 0.5 before truncating to round to nearest, e.g. 100 px at density 2.75 is 36.36 and
        // becomes 36; if the density cannot be read the pixel value is returned truncated.
        return (int) (pxValue / scale + 0.5f);
    }

}

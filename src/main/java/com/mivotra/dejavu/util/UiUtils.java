/*
 * Converts between pixels and density-independent pixels using the display metrics of the given
 * Context, and reads the default display's width and height in pixels.
 */
package com.mivotra.dejavu.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class UiUtils {

    public static int pxToDp(Context context, float valuePx) {
        try {
            float density = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the cast rounds non-negative values to the nearest int. Example:
            // 301 px at density 2.0 gives 150.5 + 0.5, which becomes 151. On any exception the px
            // value is returned truncated.
            return (int) (valuePx / density + 0.5f);
        } catch (Exception e) {
            return (int) valuePx;
        }
    }

    public static float dpToPx(Context context, float valueDp) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // densityDpi / 160 is the scale factor, so 480 dpi gives 3.0 and 10 dp gives 30 px. There
        // is no rounding here, unlike pxToDp.
        return valueDp * (densityDpi / 160f);
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
}

package com.talderex.rexxar.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ActivityUtils {

    /**
     * True while the activity can still show UI: not null, not finishing, not destroyed.
     */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * True for a build with android:debuggable set.
     */
    public static boolean isDebuggable(Context context) {
        if (context == null || context.getApplicationInfo() == null) {
            return false;
        }
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}

/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics, not served here): the page-session
 * calls the activities make. No analytics server is reached; the calls only let the code run.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    /** Marks the start of a page session (an activity's onResume). */
    public static void onResume(Context context) {
    }

    /** Marks the end of a page session (an activity's onPause). */
    public static void onPause(Context context) {
    }
}

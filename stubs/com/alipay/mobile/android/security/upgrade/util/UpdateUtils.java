/*
 * Stand-in for the mPaaS upgrade utilities (not served here): hands a downloaded APK to the system
 * installer. MPUpgrade gives it the application context when it checks for a new version.
 */
package com.alipay.mobile.android.security.upgrade.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class UpdateUtils {
    private static final String TAG = "UpdateUtils";
    private static Context appContext;

    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void installApk(String apkPath) {
        if (appContext == null || apkPath == null) {
            Log.w(TAG, "installApk without context or path");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            appContext.startActivity(intent);
        } catch (Exception e) {
            // file:// URIs are refused from API 24 on and there may be no installer: log and go on
            Log.w(TAG, "installApk failed: " + e);
        }
    }
}

/*
 * Stand-in for the mPaaS upgrade utilities (not served here): hands a downloaded APK to the system
 * installer. MPUpgrade gives it the application context when it checks for a new version.
 */
package com.alipay.mobile.android.security.upgrade.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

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
            Uri apk = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", new File(apkPath));
            intent.setDataAndType(apk, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            appContext.startActivity(intent);
        } catch (Exception e) {
            // there may be no installer, or the file is outside the provider's paths: log and go on
            Log.w(TAG, "installApk failed: " + e);
        }
    }
}

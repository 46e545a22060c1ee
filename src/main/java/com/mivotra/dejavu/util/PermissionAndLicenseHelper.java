/*
 * Tracks through one boolean preference whether the permission intro has been shown, and shows the
 * privacy policy dialog. shouldShowPermissionIntro is true until markPermissionIntroShown stores
 * true under the same key; the dialog is added to the activity's support fragment manager under a
 * fixed tag.
 */
package com.mivotra.dejavu.util;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.fragment.PrivacyPolicyDialog;
import app.util.PreferenceUtils;

public class PermissionAndLicenseHelper {
    public static boolean shouldShowPermissionIntro(Context context) {
        return !PreferenceUtils.getBooleanPref(context, "permission_intro_202111", false);
    }

    public static void markPermissionIntroShown(Context context) {
        PreferenceUtils.setBooleanPref(context, "permission_intro_202111", true);
    }

    public static void showLicenseDialog(AppCompatActivity activity) {
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
        dialog.show(activity.getSupportFragmentManager(), "LicenseDialogFragment");
    }
}

package com.mivotra.dejavu.util;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.mivotra.dejavu.fragment.LicenseDialogFragment;

public class PermissionAndLicenseHelper {
    public static boolean shouldShowPermissionIntro(Context context) {
        // The intro shows until the flag is stored under this key. Renaming the key shows it again
        // to every user.
        return !PrefUtils.getPrefBoolean(context, "permission_intro_202111", false);
    }

    public static void markPermissionIntroShown(Context context) {
        PrefUtils.putPrefBoolean(context, "permission_intro_202111", true);
    }

    public static void showLicenseDialog(AppCompatActivity activity) {
        LicenseDialogFragment dialog = new LicenseDialogFragment();
        // The tag identifies this dialog in the activity's fragment manager.
        dialog.show(activity.getSupportFragmentManager(), "LicenseDialogFragment");
    }
}

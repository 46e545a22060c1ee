/*
 * Dialog button handler that closes the connection-failure dialog and, when the fragment's host is
 * a DevPanelActivity, opens that activity's local server configuration screen. It reaches the
 * fragment through the ErrorDialogRunnable and its LocalConfigCallback.
 */
package com.mivotra.dejavu.fragment;

import android.content.DialogInterface;

import com.mivotra.dejavu.activity.DevPanelActivity;

class ConfigClickListener implements DialogInterface.OnClickListener {
    final ErrorDialogRunnable runnable;

    ConfigClickListener(ErrorDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The null and type check skips the action when the fragment is detached or is hosted by
        // another activity.
        if (runnable.callback.fragment.getActivity() != null
                && runnable.callback.fragment.getActivity()instanceof DevPanelActivity) {
            ((DevPanelActivity)runnable.callback.fragment.getActivity()).showLocalServerConfig();
        }
    }
}

/*
 * Runs on the main thread after a failed local server load. Unless the host activity is gone or
 * finishing, it hides the progress bar and shows a failure dialog with three actions. Dismiss only
 * closes the dialog, ConfigClickListener opens the server configuration, and RetryClickListener
 * reconnects with the callback's config. Both listeners reach the fragment through this runnable's
 * callback field.
 */
package com.mivotra.dejavu.fragment;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.util.Res;

class ErrorDialogRunnable implements Runnable {
    final LocalConfigCallback callback;

    ErrorDialogRunnable(LocalConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // This check keeps the dialog from being built for a detached fragment or for an activity
        // that is already closing.
        if (callback.fragment.getActivity() == null || callback.fragment.getActivity().isFinishing()) {
            return;
        }
        callback.fragment.progressBar.setVisibility(View.GONE);
        new AlertDialog.Builder(callback.fragment.getActivity())
                .q(Res.getString(R.string.dev_rexxar_local_request_failure_title))
                .h(Res.getString(R.string.dev_rexxar_local_request_failure_connect_message))
                .j(Res.getString(R.string.dev_rexxar_local_request_failure_action_dismiss), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .k(Res.getString(R.string.dev_rexxar_local_request_failure_action_config), new ConfigClickListener(this))
                .n(Res.getString(R.string.dev_rexxar_local_request_failure_action_retry), new RetryClickListener(this))
                .a()
                .show();
    }
}

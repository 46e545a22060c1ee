/*
 * Handles the failure dialog's retry button by closing the dialog and calling connectLocalConfig
 * again with the same config, rechecking Wi-Fi.
 */
package app.fragment;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {

    final ShowConnectFailureTask task;

    RetryClickListener(ShowConnectFailureTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        task.callback.fragment.connectLocalConfig(task.callback.config);
    }
}

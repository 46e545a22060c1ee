/*
 * Closes the connection-failure dialog and does nothing more; it keeps the task that built the
 * dialog.
 */
package app.fragment;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final ShowConnectFailureTask task;

    DismissClickListener(ShowConnectFailureTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

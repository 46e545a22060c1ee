/*
 * Dialog button handler that closes the failure dialog and calls connectLocalServer again with the
 * same fragment and config, so Wi-Fi is checked again and the load restarts.
 */
package com.mivotra.dejavu.fragment;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final ErrorDialogRunnable runnable;

    RetryClickListener(ErrorDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        runnable.callback.fragment.connectLocalServer(runnable.callback.config);
    }
}

/*
 * Shows the connection-failure dialog on the main thread after a local update fails. It offers
 * dismiss, open-config and retry buttons, and each button's listener holds this task to reach the
 * fragment and its config.
 */
package app.fragment;

import app.util.ResourceUtils;

import android.view.View;

import com.mivotra.dejavu.R;

class ShowConnectFailureTask implements Runnable {
    final ResourceLoadCallback callback;

    ShowConnectFailureTask(ResourceLoadCallback callback) {
        super();
        this.callback = callback;
    }

    public void run() {

        // A missing or finishing activity returns before the dialog is built, since the builder
        // needs a live activity; otherwise the progress bar is hidden first.
        if (callback.fragment.getActivity() != null && !callback.fragment.getActivity().isFinishing()) {
            callback.fragment.progressBar.setVisibility(View.GONE);
        } else {
            return;
        }

        new androidx.appcompat.app.AlertDialog.Builder(callback.fragment.getActivity())
                .setTitle(ResourceUtils.getString(R.string.dev_rexxar_local_request_failure_title))
                .setMessage(ResourceUtils.getString(R.string.dev_rexxar_local_request_failure_connect_message))
                .setNegativeButton(ResourceUtils.getString(R.string.dev_rexxar_local_request_failure_action_dismiss), new DismissClickListener(this))
                .setNeutralButton(ResourceUtils.getString(R.string.dev_rexxar_local_request_failure_action_config), new OpenConfigClickListener(this))
                .setPositiveButton(ResourceUtils.getString(R.string.dev_rexxar_local_request_failure_action_retry), new RetryClickListener(this))
                .create().show();
    }
}

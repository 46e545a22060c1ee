/*
 * Handles the failure dialog's config button: it closes the dialog, then asks the host to open the
 * local config panel.
 */
package app.fragment;

import android.content.DialogInterface;

import com.mivotra.dejavu.activity.DevPanelActivity;

class OpenConfigClickListener implements DialogInterface.OnClickListener {

    final ShowConnectFailureTask task;

    OpenConfigClickListener(ShowConnectFailureTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Acts only while the fragment is still attached to a DevPanelActivity; otherwise the
        // dialog just closes.
        if (task.callback.fragment.getActivity() != null && task.callback.fragment.getActivity() instanceof DevPanelActivity) {
            ((DevPanelActivity) task.callback.fragment.getActivity()).openRexxarLocalPanel();
        }
    }
}

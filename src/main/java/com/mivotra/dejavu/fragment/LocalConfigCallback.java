/*
 * Receives the result of IPRexxarManager.loadFromLocalServer for one fragment and config, and
 * moves the UI work to the main thread through a Handler on the main Looper. On failure it posts
 * ErrorDialogRunnable. On success it forces a route reload, posts HideProgressRunnable and
 * finishes the activity.
 */
package com.mivotra.dejavu.fragment;

import android.os.Handler;
import android.os.Looper;

import com.mivotra.dejavu.model.RexxarLocalConfig;
import com.mivotra.dejavu.util.LocalRexxarCallback;
import com.mivotra.dejavu.util.LogUtils;

class LocalConfigCallback implements LocalRexxarCallback {
    final DevPanelFragment fragment;
    final RexxarLocalConfig config;

    LocalConfigCallback(DevPanelFragment fragment, RexxarLocalConfig config) {
        this.fragment = fragment;
        this.config = config;
    }

    @Override
    public void onFailure() {
        new Handler(Looper.getMainLooper()).post(new ErrorDialogRunnable(this));
    }

    @Override
    public void onSuccess() {
        LogUtils.logTagged("DebugIPRexxar", "all resource onSuccess");
        fragment.sendForceUpdateEvent();
        new Handler(Looper.getMainLooper()).post(new HideProgressRunnable(this));
        // finish() is called directly rather than posted. If it marks the activity as finishing
        // before HideProgressRunnable runs, that runnable skips the progress bar update.
        if (fragment.getActivity() != null) {
            fragment.getActivity().finish();
        }
    }
}

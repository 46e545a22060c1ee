/*
 * Receives the outcome of a local update started by connectLocalConfig and moves the view work
 * onto the main thread. Failure leads to the retry dialog; success forces a route reload, hides
 * the progress bar and finishes the activity.
 */
package app.fragment;

import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.LocalRexxarCallback;

import android.os.Handler;
import android.os.Looper;

import com.mivotra.dejavu.model.RexxarLocalConfig;

class ResourceLoadCallback implements LocalRexxarCallback {

    final DevPanelFragment fragment;
    final RexxarLocalConfig config;

    ResourceLoadCallback(DevPanelFragment fragment, RexxarLocalConfig config) {
        super();
        this.fragment = fragment;
        this.config = config;
    }

    @Override
    public void onFailure() {
        // The task runs later on the main looper and checks the activity itself, so this method
        // touches no views.
        new Handler(Looper.getMainLooper()).post(new ShowConnectFailureTask(this));
    }

    @Override
    public void onSuccess() {
        LogUtils.logTagged("DebugIPRexxar", "all resource onSuccess");
        fragment.postForceUpdateEvent();
        new Handler(Looper.getMainLooper()).post(new HideProgressTask(this));
        // Null once the panel has been left while the routes loaded.
        if (fragment.getActivity() != null) {
            fragment.getActivity().finish();
        }
    }
}

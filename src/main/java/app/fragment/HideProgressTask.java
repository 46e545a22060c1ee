/*
 * Hides the panel's progress bar after a successful load, but only while the host activity exists
 * and is not finishing.
 */
package app.fragment;

import android.view.View;

class HideProgressTask implements Runnable{
    final ResourceLoadCallback callback;

    HideProgressTask(ResourceLoadCallback callback) {
        super();
        this.callback = callback;
    }

    public void run() {
        if (callback.fragment.getActivity() != null && !callback.fragment.getActivity().isFinishing()) {
            callback.fragment.progressBar.setVisibility(View.GONE);
        }
    }
}

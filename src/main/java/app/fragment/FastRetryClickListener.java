/*
 * Click handler for the reload button after a fast load failure. It restarts both the fast and the
 * exact loads.
 */
package app.fragment;

import android.view.View;

class FastRetryClickListener implements View.OnClickListener {
    final FastImageTarget target;

    FastRetryClickListener(FastImageTarget target) {
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        target.layoutListener.fragment.reloadImages();
    }
}

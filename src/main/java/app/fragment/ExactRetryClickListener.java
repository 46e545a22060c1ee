/*
 * Click handler for the reload button after an exact load failure. It restarts both the fast and
 * the exact loads.
 */
package app.fragment;

import android.view.View;

class ExactRetryClickListener implements View.OnClickListener {
    final ExactImageTarget target;

    ExactRetryClickListener(ExactImageTarget target) {
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        target.layoutListener.fragment.reloadImages();
    }
}

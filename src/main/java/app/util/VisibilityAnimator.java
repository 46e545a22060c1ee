package app.util;

import android.view.View;

/**
 * Shows or hides a view with a fade. A hidden view ends GONE.
 */
public class VisibilityAnimator {

    public enum VisibilityState {
        STATE_SHOW,
        STATE_HIDDEN
    }

    /**
     * Fades the view in (made VISIBLE from alpha 0) or out (to alpha 0, then GONE with its alpha
     * restored) over duration milliseconds. A fade still running on the view is cancelled first.
     */
    public static void animateVisibility(final View view, VisibilityState state, long duration) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (state == VisibilityState.STATE_SHOW) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(1f).setDuration(duration);
        } else {
            view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                    view.setAlpha(1f);
                }
            });
        }
    }
}

// Stand-in for Fragmentation's SupportFragment (me.yokeyword:fragmentationx, not served here): a
// page of the stack kept by TransactionDelegate, with its transition animations, the
// enter-animation-end and visible/invisible hooks, and back-key handling.
package me.yokeyword.fragmentation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportFragment extends Fragment implements ISupportFragment {
    private final SupportFragmentDelegate delegate = new SupportFragmentDelegate(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean supportVisible;
    private boolean enterAnimationEndScheduled;
    private Bundle savedState;
    private Runnable enterAnimationEnd;

    @Override
    public SupportFragmentDelegate getSupportDelegate() {
        return delegate;
    }

    private TransactionDelegate transactionDelegate() {
        FragmentActivity activity = getActivity();
        return activity != null ? TransactionDelegate.of(activity) : TransactionDelegate.of(null);
    }

    public ExtraTransaction extraTransaction() {
        return new ExtraTransaction(getActivity(), this);
    }

    /**
     * Pops the top page of this page's stack (not necessarily this page); the first page stays.
     */
    public void pop() {
        if (getFragmentManager() != null) {
            transactionDelegate().pop(getFragmentManager());
        }
    }

    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return SupportHelper.findFragment(getFragmentManager(), fragmentClass);
    }

    public ISupportFragment getTopFragment() {
        return SupportHelper.getTopFragment(getFragmentManager());
    }

    public ISupportFragment getPreFragment() {
        return SupportHelper.getPreFragment(this);
    }

    /**
     * Runs the runnable on the main thread after the transactions already queued (a pop waits for
     * its exit animation).
     */
    public void post(Runnable runnable) {
        transactionDelegate().post(runnable);
    }

    /**
     * True between onSupportVisible and onSupportInvisible.
     */
    public boolean isSupportVisible() {
        return supportVisible;
    }

    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    /**
     * The page's transitions; null means none. Asked after onCreate.
     */
    public FragmentAnimator onCreateFragmentAnimator() {
        return null;
    }

    /**
     * Runs once, when the enter animation of the start that added this page has ended (at once
     * for a page without one).
     */
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
    }

    /**
     * The page became the visible page: resumed and not hidden.
     */
    public void onSupportVisible() {
    }

    public void onSupportInvisible() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return delegate.onCreateAnimation(enter);
    }

    private void dispatchSupportVisible(boolean visible) {
        if (visible == supportVisible) {
            return;
        }
        supportVisible = visible;
        if (visible) {
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!enterAnimationEndScheduled) {
            enterAnimationEndScheduled = true;
            enterAnimationEnd = new Runnable() {
                @Override
                public void run() {
                    enterAnimationEnd = null;
                    if (isAdded()) {
                        onEnterAnimationEnd(savedState);
                    }
                }
            };
            handler.postDelayed(enterAnimationEnd, delegate.takeEnterAnimDuration());
        }
        if (!isHidden()) {
            dispatchSupportVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchSupportVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            dispatchSupportVisible(!hidden);
        }
    }

    @Override
    public void onDestroy() {
        if (enterAnimationEnd != null) {
            handler.removeCallbacks(enterAnimationEnd);
            enterAnimationEnd = null;
        }
        super.onDestroy();
    }
}

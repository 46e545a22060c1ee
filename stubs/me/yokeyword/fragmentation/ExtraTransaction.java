// Stand-in for Fragmentation's ExtraTransaction (me.yokeyword:fragmentationx, not served here): one
// transaction with a tag and custom animations, started from a page or from the activity.
package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class ExtraTransaction {
    private final FragmentActivity activity;
    private final Fragment from;
    private String tag;
    private int[] animations;

    /**
     * from is the page the transaction starts from, or null for the activity's own stack.
     */
    ExtraTransaction(FragmentActivity activity, Fragment from) {
        this.activity = activity;
        this.from = from;
    }

    /**
     * The tag (and back stack name) of the page started or loaded next. Without one the page's
     * class name is used.
     */
    public ExtraTransaction setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Animation resources (0 for none) used instead of the pages' animators for this transaction
     * and for the pop of the page it starts.
     */
    public ExtraTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        this.animations = new int[]{enter, exit, popEnter, popExit};
        return this;
    }

    private FragmentManager fragmentManager() {
        if (from != null && from.getFragmentManager() != null) {
            return from.getFragmentManager();
        }
        return activity.getSupportFragmentManager();
    }

    private TransactionDelegate delegate() {
        return TransactionDelegate.of(activity);
    }

    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        delegate().loadRootFragment(fragmentManager(), containerId, toFragment, tag);
    }

    public void start(ISupportFragment toFragment) {
        delegate().start(fragmentManager(), (ISupportFragment) (from instanceof ISupportFragment ? from : null),
                toFragment, tag, animations);
    }

    public void popTo(String targetFragmentTag, boolean includeTargetFragment,
                      Runnable afterPopTransactionRunnable, int popAnim) {
        delegate().popTo(fragmentManager(), targetFragmentTag, includeTargetFragment,
                afterPopTransactionRunnable, popAnim);
    }
}

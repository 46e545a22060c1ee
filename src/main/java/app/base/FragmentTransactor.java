package app.base;

import me.yokeyword.fragmentation.ExtraTransaction;
import me.yokeyword.fragmentation.ISupportFragment;

/**
 * One page transaction as HomeFragment writes it:
 * getTransactor().setCustomAnimations(...).setTag(tag).start(page), or popTo(...).
 */
public class FragmentTransactor {
    private final ExtraTransaction transaction;

    FragmentTransactor(ExtraTransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Sets the tag of the page started next, so that page can be found by that tag later (popTo,
     * findFragmentByTag).
     */
    public FragmentTransactor setTag(String tag) {
        transaction.setTag(tag);
        return this;
    }

    /**
     * Animation resources for this start and for the later pop of the started page; 0 means none.
     */
    public FragmentTransactor setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        return this;
    }

    public void start(ISupportFragment fragment) {
        transaction.start(fragment);
    }

    /**
     * Pops the pages above the page tagged tag (and that page when inclusive); the top page leaves
     * with popAnim. afterPop then runs, also when no page has that tag.
     */
    public void popTo(String tag, boolean inclusive, Runnable afterPop, int popAnim) {
        transaction.popTo(tag, inclusive, afterPop, popAnim);
    }
}

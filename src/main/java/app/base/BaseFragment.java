package app.base;

import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportFragment;

/**
 * The app's page: a page of the Fragmentation stack (the stand-in in stubs/) with the hooks and
 * lookups the pages use. Every page of WebviewActivity and DevPanelActivity extends it.
 */
public abstract class BaseFragment extends SupportFragment {

    /**
     * The back key, offered to the top page first. Return true when the page used it; otherwise
     * the activity pops the page (or finishes on the first page).
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public final boolean onBackPressedSupport() {
        return onBackPressed();
    }

    /**
     * The page became the visible one (resumed and not hidden).
     */
    public void onFragmentSupportVisible() {
    }

    public void onFragmentSupportInvisible() {
    }

    @Override
    public final void onSupportVisible() {
        super.onSupportVisible();
        onFragmentSupportVisible();
    }

    @Override
    public final void onSupportInvisible() {
        super.onSupportInvisible();
        onFragmentSupportInvisible();
    }

    /**
     * The top page of this page's stack, or null when it is not a BaseFragment.
     */
    @Override
    public BaseFragment getTopFragment() {
        ISupportFragment top = super.getTopFragment();
        return top instanceof BaseFragment ? (BaseFragment) top : null;
    }

    /**
     * The page below this one, or null (also when that page is not a BaseFragment).
     */
    @Override
    public BaseFragment getPreFragment() {
        ISupportFragment pre = super.getPreFragment();
        return pre instanceof BaseFragment ? (BaseFragment) pre : null;
    }

    /**
     * A new transaction from this page; FragmentTransactor.findFragment(tag) names the page
     * started next.
     */
    public FragmentTransactor getTransactor() {
        return new FragmentTransactor(extraTransaction());
    }

    /**
     * Starts the page above the current top page, tagged with its class name.
     */
    public void startFragment(ISupportFragment fragment) {
        extraTransaction().start(fragment);
    }
}

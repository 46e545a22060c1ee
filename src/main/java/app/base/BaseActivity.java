package app.base;

import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportHelper;

/**
 * The app's activity with a page stack (WebviewActivity, DevPanelActivity). From the stand-in it
 * has extraTransaction(), findFragment(Class) and pop(); back goes to the top page first.
 */
public class BaseActivity extends SupportActivity {

    /**
     * The top page of the stack, or null when there is none or it is not a BaseFragment.
     * Dialogs and fragments embedded by SDKs are not pages.
     */
    public BaseFragment getTopFragment() {
        ISupportFragment top = SupportHelper.getTopFragment(getSupportFragmentManager());
        return top instanceof BaseFragment ? (BaseFragment) top : null;
    }
}

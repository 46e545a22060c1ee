/*
 * Adds ImmersionBar status-bar handling to the exit-confirm fragments. It implements
 * ImmersionOwner and forwards each fragment lifecycle callback to an ImmersionProxy after the
 * superclass has handled it. The proxy calls back into the owner methods (immersionBarEnabled, the
 * visibility and lazy hooks, initImmersionBar) to decide when to apply the bar. Subclasses supply
 * initImmersionBar, for example by calling setupTitleBar with their toolbar as ConsultFragment
 * does.
 */
package app.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.mivotra.dejavu.R;
import com.gyf.immersionbar.ImmersionBar;

import com.gyf.immersionbar.components.ImmersionOwner;
import com.gyf.immersionbar.components.ImmersionProxy;

public abstract class ImmersiveFragment extends ExitConfirmFragment implements ImmersionOwner {

    /**
     * Built at field initialisation with this fragment as owner, so it exists before the first
     * lifecycle call is forwarded.
     */
    private ImmersionProxy lifecycleDelegate = new ImmersionProxy(this);

    @Override
    public boolean immersionBarEnabled() {
        return true;
    }

    /**
     * These hooks are empty by default and may be overridden by subclasses.
     */
    @Override
    public void onVisible() {
    }

    @Override
    public void onInvisible() {
    }

    @Override
    public void onLazyBeforeView() {
    }

    @Override
    public void onLazyAfterView() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lifecycleDelegate.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        lifecycleDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleDelegate.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The superclass is destroyed first and the proxy afterwards, matching the order used in
        // the other forwarded callbacks.
        super.onDestroy();
        lifecycleDelegate.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        lifecycleDelegate.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleDelegate.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleDelegate.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Forwarded so the proxy also sees visibility changes that arrive through the user-visible
        // hint rather than through onHiddenChanged.
        super.setUserVisibleHint(isVisibleToUser);
        lifecycleDelegate.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * titleBar pads the given view below the now transparent status bar, and keyboardEnable lets
     * the layout react to the soft keyboard. darkFont selects dark status-bar icons for light
     * backgrounds, and the navigation bar is set to white.
     */
    protected void setupImmersionBar(View topAppbar, boolean darkFont) {
        ImmersionBar.with(this)
                .titleBar(topAppbar)
                .transparentStatusBar()
                .statusBarDarkFont(darkFont)
                .navigationBarColor(R.color.white)
                .keyboardEnable(true)
                .init();
    }

    /**
     * Always uses dark status-bar icons.
     */
    protected void setupTitleBar(View appbarHolder) {
        this.setupImmersionBar(appbarHolder, true);
    }
}

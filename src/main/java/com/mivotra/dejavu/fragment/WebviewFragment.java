/*
 * Hosts one pooled DejavuWebview inside a fragment and drives its in-page navigation, toolbar and
 * status-bar look, and the JSON callbacks from native features back into the page. onCreate fills
 * defaults into the ForwardPayload from the arguments. onCreateView picks a layout, attaches the
 * webview with attachWebview and then builds the toolbar with initToolbar. Navigation inside the
 * same webview keeps a Stack of payloads that pushInWebview, popInWebview, popToPath and
 * updateInWebview change before calling navigateWebview with PUSH, POP or REPLACE. Pushes to a new
 * fragment, replaces and the final pop go to the fragment tagged "HOME". Wechat-style pay results
 * and scan results wait as runnables until onResume runs them.
 */
package com.mivotra.dejavu.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Lifecycle;

import com.talderex.rexxar.Rexxar;
import com.talderex.rexxar.route.RouteManager;
import com.talderex.rexxar.utils.NetworkUtils;
import com.talderex.rexxar.view.RexxarWebView;
import com.talderex.rexxar.view.RexxarWebViewCore;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.location.NativeLocationManager;
import com.mivotra.dejavu.model.BackwardPayload;
import com.mivotra.dejavu.model.BarColor;
import com.mivotra.dejavu.model.ForwardPayload;
import com.mivotra.dejavu.model.PresentMethod;
import com.mivotra.dejavu.model.RightButton;
import com.mivotra.dejavu.model.StatusBarState;
import com.mivotra.dejavu.model.qiyu.QiyuPayload;
import com.mivotra.dejavu.util.AlipayManager;
import com.mivotra.dejavu.util.AliyunLogConstants;
import com.mivotra.dejavu.util.ImageManager;
import com.mivotra.dejavu.util.LogConstants;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.PageConfigCallback;
import com.mivotra.dejavu.util.SentryManager;
import com.mivotra.dejavu.util.UpdateManager;
import com.mivotra.dejavu.util.WebviewManager;
import com.mivotra.dejavu.util.WechatManager;
import com.mivotra.dejavu.view.DejavuWebview;
import com.gyf.immersionbar.ImmersionBar;

import io.sentry.Sentry;

import java.util.Stack;

import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.DefaultVerticalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewFragment extends BaseImmersionFragment {
    /**
     * Taken from dejavuWebview in attachWebview and set to null by the detach listener, so it can
     * be null whenever the pooled webview has moved away.
     */
    private RexxarWebView rexxarWebView;
    /**
     * Looked up in attachWebview; initToolbar also gives it top padding when the navigator is
     * hidden on a non-fullscreen page.
     */
    private ViewGroup webviewContainer;
    private Toolbar toolbar;
    /**
     * One of the share, cancel or done toolbar views, chosen from payload.rightButton; null when
     * the page has no right button.
     */
    private View rightButtonView;
    /**
     * Its background alpha is changed by setToolbarAlpha, and it is hidden for home pages and
     * hideNavigator pages.
     */
    private View appBarWrap;
    private TextView toolbarTitle;
    private FrameLayout toolbarBackLayout;
    private ImageView toolbarBackButton;

    /**
     * The live page configuration. onCreate fills in defaults, and applyPayload plus the
     * navigation methods change path, rightButton and statusBarColor in place.
     */
    private ForwardPayload payload;
    /**
     * The path the webview is sent to; every in-webview navigation sets it and payload.path to the
     * same value.
     */
    private String currentPath;
    private String pageTitle;
    /**
     * Set through setPresentedAsModal; closeModalWebview reloads the earlier webview only while
     * this is true.
     */
    private boolean isModalActive = false;
    /**
     * Records whether the scroll handler has already switched to the light immersion bar, so
     * setupImmersionBarLight runs once per scroll past the top; updateImmersionBar also reads it.
     */
    private boolean isToolbarOpaque = false;
    private boolean isRootFragment = false;
    /**
     * Passed as fromPop to attachWebview in onCreateView, so a fragment created for a replace
     * opens its page with the POP action.
     */
    private boolean isOnReplace = false;
    /**
     * Copies of the payloads for pages opened inside this same webview. The bottom entry is this
     * fragment's own payload, pushed on the first in-webview push. A size above 1 means back can
     * be handled inside the webview.
     */
    private Stack<ForwardPayload> history = new Stack<>();

    private DejavuWebview dejavuWebview;
    private WebViewScrollHandler scrollListener;
    /**
     * Set by registerPayCallback for non-alipay types; onResume runs it once and then clears it.
     */
    private Runnable pendingPayCallback;
    /**
     * Set by setScanCallback; runs after any pending pay callback in onResume, then is cleared.
     */
    private Runnable pendingScanCallback;
    /**
     * Always blackColor or whiteColor. It is the icon tint while the page sits at the top, and it
     * picks the immersion-bar mode.
     */
    private int currentBarColor;

    /**
     * Both colors are read from resources in onCreate, before anything compares against them.
     */
    private int blackColor;
    private int whiteColor;

    /**
     * 使用函数来代替变量，使得其始终为最新
     */
    private boolean isRootPath() {
        // currentPath changes on pushInWebview and popInWebview, so this calls RouteManager.v().C
        // again each time instead of keeping a cached answer.
        return RouteManager.v().C(currentPath);
    }

    /**
     * 新建Webview支持的Fragment
     */
    public static WebviewFragment newInstance(String url, ForwardPayload payload, boolean isRootFragment, boolean isOnReplace) {
        // The argument keys must match the ones onCreate reads back; the payload goes in as a
        // Serializable.
        WebviewFragment widget = new WebviewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putSerializable("fragment_options", payload);
        args.putBoolean("is_root_fragment", isRootFragment);
        args.putBoolean("is_on_replace", isOnReplace);
        widget.setArguments(args);
        return widget;
    }

    /**
     * 设置导航栏背景透明度
     *
     * @param alpha 0 ~ 255
     */
    private void setToolbarAlpha(int alpha) {
        // mutate() keeps the alpha change on this background alone and not on other views that
        // share the drawable's constant state; 0 is fully clear and 255 is opaque.
        appBarWrap.getBackground().mutate().setAlpha(alpha);
    }

    /**
     * WebView滚动回调
     */
    private class WebViewScrollHandler implements com.talderex.rexxar.view.RexxarWebViewCore.WebViewScrollListener {
        @Override
        public void a(int x, int y, int oldX, int oldY) {
            // It touches views and resources, so it does nothing once the fragment is no longer
            // added or is detached.
            if (!(isAdded() && !isDetached())) {
                return;
            }

            int triggerOffset = 0;
            // A distanceOfOpaque of 0 means the toolbar's measured height is used as the fade
            // distance.
            if (payload.distanceOfOpaque == 0) {
                triggerOffset = toolbar.getMeasuredHeight();
            } else {
                triggerOffset = payload.distanceOfOpaque;
            }

            // Example: with triggerOffset 120, y = 30 gives 30 * 255 = 7650, and 7650 / 120 = 63
            // in integer arithmetic, so alpha is 63. y = 120 gives 255, and anything past 120
            // stays at 255.
            if (y > triggerOffset) {
                setToolbarAlpha(0xFF);
            } else {
                // Prevents a division by zero when the toolbar has not been measured yet and
                // distanceOfOpaque is 0; the alpha is then left as it was.
                if (triggerOffset != 0) {
                    int transitiveAlpha = Math.round(y * 255 / triggerOffset);
                    setToolbarAlpha(transitiveAlpha);
                }
            }

            // Any downward scroll shows the title and dark icons. Back at y = 0 the title hides
            // and the icons return to currentBarColor.
            if (y > 0) {
                toolbarTitle.setVisibility(View.VISIBLE);
                tintToolbarIcons(blackColor);
                if (!isToolbarOpaque) {
                    setupImmersionBarLight(toolbar);
                    isToolbarOpaque = true;
                }
                appBarWrap.setVisibility(View.VISIBLE);
            } else {
                toolbarTitle.setVisibility(View.GONE);
                tintToolbarIcons(currentBarColor);
                // The light flag is true only when the page's bar color is black.
                boolean light = (currentBarColor == blackColor);
                setupImmersionBar(toolbar, light);
                isToolbarOpaque = false;
                // Pages with hideNavigator show the app bar only while scrolled, and it is hidden
                // again at the top.
                if (payload.hideNavigator) {
                    appBarWrap.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 设置Webview，包括ID、是否Root页面以及当前url
     */
    public void setupWebview(int rexxarWebView, boolean isRootFragment, String currentPath) {
        // Sets dejavuWebview ahead of time, so that attachWebview skips creating one; it has to
        // run before the view is created for that to take effect.
        this.isRootFragment = isRootFragment;
        this.currentPath = currentPath;
        this.setupDejavuWebview(rexxarWebView);
    }

    /**
     * Main-thread handler that runs blankScreenCheck; onDestroy removes the pending check.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private void setupDejavuWebview(int rexxarWebviewId) {
        SentryManager.getInstance().logBreadcrumb("setupDejavuWebview isRoot: " + isRootFragment + " mUrl: " + currentPath);
        // Only a root fragment whose path passes RouteManager.v().C asks WebviewManager for the
        // home-page webview.
        boolean isHomePage = false;
        if(isRootFragment) {
            isHomePage = RouteManager.v().C(currentPath);
            SentryManager.getInstance().logBreadcrumb("RootPathState: " + isHomePage);
        }

        dejavuWebview = WebviewManager.getInstance().obtainWebview(rexxarWebviewId, isHomePage);
        // Runs when the pooled webview leaves this fragment. It sends the webview to /blank with
        // PUSH, removes it from the container and nulls both references. After that, restorePage,
        // popInWebview and popToPath take their "no webview" paths.
        dejavuWebview.setOnDetachListener(new Runnable() {
            @Override
            public void run() {
                navigateWebview("/blank", "PUSH");
                scrollListener = null;
                if (webviewContainer != null) {
                    try {
                        // A failed removal is sent to Sentry instead of being thrown, so the
                        // references below are still cleared.
                        webviewContainer.removeView(rexxarWebView);
                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                }
                // The log runs before the null assignments because getDebugInfo needs
                // dejavuWebview.
                LogUtils.logTagged(LogConstants.pageFlowTag, "onWebviewDetachFromFragment " + currentPath + dejavuWebview.getDebugInfo());
                rexxarWebView = null;
                dejavuWebview = null;
            }
        });
    }

    /**
     * 分享
     */
    public void share() {
        // Asks the page to run its Dejavu.share function; there is no native share.
        rexxarWebView.callFunction("Dejavu.share");

    }

    /**
     * 点击右上角Button监听
     */
    private void setupRightButtonListener() {
        rightButtonView.setVisibility(View.VISIBLE);
        rightButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel and done do the same thing. popWithPayload(null) pops inside the webview
                // when history holds more than one page, and otherwise hands the pop to
                // HomeFragment.onPop.
                switch (payload.rightButton) {
                    case share: {
                        share();
                        break;
                    }
                    case cancel: {
                        closeModalWebview();
                        popWithPayload(null);
                        break;
                    }
                    case done: {
                        closeModalWebview();
                        popWithPayload(null);
                        break;
                    }
                }
            }
        });
    }

    /**
     * 关闭presentWebview
     */
    private void closeModalWebview() {
        // Only modal pages reload the previous fragment's webview, and only while this fragment
        // is marked modal-active.
        if (payload.presentMethod == PresentMethod.modal) {
            // The reload happens only when the fragment returned by w() is a WebviewFragment that
            // still has a bound webview and this fragment is modal-active.
            ISupportFragment prevFragment = w();
            if (prevFragment != null && prevFragment instanceof WebviewFragment) {
                WebviewFragment prevWebviewFragment = (WebviewFragment) prevFragment;
                if (prevWebviewFragment.dejavuWebview != null && isModalActive()) {
                    prevWebviewFragment.dejavuWebview.reloadPage(true);
                }
            }
        }
    }

    /**
     * 显示完成
     */
    private void showDoneText() {
        // Does nothing when the view is gone or the right button is not a TextView, such as the
        // image share button.
        if (getView() != null && rightButtonView instanceof TextView) {
            ((TextView) rightButtonView).setText(R.string.toolbar_done);
        }
    }

    /**
     * 改变右上角颜色
     *
     * @param color
     */
    private void tintRightButton(int color) {
        // Image buttons are tinted with a color filter; any other right-button view is treated as
        // a TextView and gets its text color changed.
        if(rightButtonView != null) {
            if (rightButtonView instanceof ImageView){
                ((ImageView) rightButtonView).setColorFilter(color);
            } else {
                ((TextView) rightButtonView).setTextColor(color);
            }
        }
    }

    private void updateRightButton() {
        // Three cases. An existing button is hidden and looked up again, because the new kind may
        // be a different view. A missing button is looked up. When no button is configured, the
        // view is hidden and forgotten. A button found here then gets a listener and the current
        // tint.
        if (payload.rightButton != null && rightButtonView != null) {
            rightButtonView.setVisibility(View.GONE);
            findRightButton();
        } else if (payload.rightButton != null && rightButtonView == null) {
            findRightButton();
        } else if(payload.rightButton == null) {
            if (rightButtonView != null) {
                rightButtonView.setVisibility(View.GONE);
            }
            rightButtonView = null;
        }

        if (rightButtonView != null) {
            setupRightButtonListener();
            tintRightButton(currentBarColor);
        }
    }

    /**
     * 颜色处理
     *
     * @param color
     */
    private void tintToolbarIcons(int color) {
        if (toolbarBackButton != null) {
            toolbarBackButton.setColorFilter(color);
        }

        tintRightButton(color);
    }

    /**
     * 应用新页面的配置
     *
     * @param payload
     */
    private void applyPayload(ForwardPayload payload) {
        // Merges only two fields from the incoming payload: statusBarColor, when it is non-null,
        // and rightButton, always. A null rightButton therefore removes the button, while all
        // other incoming fields are ignored.
        if (this.payload == null) {
            this.payload = new ForwardPayload();
        }
        // The same isHomePage default that onCreate applies: true for a root fragment, false
        // otherwise.
        if (this.payload.isHomePage == null) {
            if (isRootFragment) {
                this.payload.isHomePage = true;
            } else {
                this.payload.isHomePage = false;
            }
        }
        // 可能不破坏之前的设置
        if (payload.statusBarColor != null) {
            this.payload.statusBarColor = payload.statusBarColor;
            // Builds a visible status-bar state with the new color and passes it on, so the status
            // bar changes together with the stored color.
            StatusBarState statusBarState = new StatusBarState();
            statusBarState.statusBarHidden = false;
            statusBarState.statusBarColor = payload.statusBarColor;

            updateStatusBar(statusBarState);
        }

        this.payload.rightButton = payload.rightButton;
        updateRightButton();
    }

    private HomeFragment getHomeFragment() {
        // Finds the home fragment by the tag "HOME". A missing one is reported to Sentry, and
        // every caller returns early on null.
        HomeFragment home = (HomeFragment)this.getFragmentManager().findFragmentByTag("HOME");
        if(null == home) {
            SentryManager.getInstance().captureMessage("HomeFragment not found");
        }
        return home;
    }

    /**
     * 查找NavigationBar右侧按钮
     */
    private void findRightButton() {
        // Before the view exists, or after it is destroyed, this leaves rightButtonView unchanged.
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        switch (payload.rightButton) {
            case share: {
                rightButtonView = rootView.findViewById(R.id.toolbar_share_btn);
                break;
            }
            case cancel: {
                rightButtonView = rootView.findViewById(R.id.toolbar_cancel_btn);
                break;
            }
            case done: {
                rightButtonView = rootView.findViewById(R.id.toolbar_done_btn);
                break;
            }
        }
    }

    /**
     * 初始化NavigationBar
     *
     * @param rootView
     */
    private void initToolbar(final View rootView) {
        // Uses webviewContainer for padding, so onCreateView calls it after attachWebview.
        appBarWrap = rootView.findViewById(R.id.appbar_wrap);
        View appBarHolder = rootView.findViewById(R.id.appbar_holder);

        // On a root home page the app bar is simply hidden, and toolbar, toolbarTitle and
        // toolbarBackButton stay null. onCreate turned off changeBarBgWhenScrolling for such
        // paths, so no scroll handler reaches those fields.
        if (payload.isHomePage && isRootPath() && isRootFragment) {
            appBarWrap.setVisibility(View.GONE);
        } else {
            final AppCompatActivity activity = (AppCompatActivity) getActivity();

            toolbar = (Toolbar) rootView.findViewById(R.id.my_toolbar);
            toolbar.setVisibility(View.VISIBLE);
            // Assumes the host is an AppCompatActivity.
            activity.setSupportActionBar(toolbar);

            toolbarBackLayout = (FrameLayout) rootView.findViewById(R.id.toolbar_back_btn_layout);
            toolbarBackButton = (ImageView) rootView.findViewById(R.id.toolbar_back_btn);
            toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);

            // A back button is wired unless hideNavigatorIcon is set or the payload path passes
            // RouteManager.v().C. A click hides the keyboard, then pops inside the webview if
            // history has more than one page, and otherwise falls back to the activity's back
            // handling.
            if (!payload.hideNavigatorIcon && !RouteManager.v().C(payload.path)) {
                toolbarBackLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        if (history.size() > 1) {
                            popInWebview();
                        } else {
                            activity.onBackPressed();
                        }
                    }
                });
            } else {
                toolbarBackLayout.setVisibility(View.GONE);
            }

            // When the navigator is hidden on a non-fullscreen page, the container is padded down
            // by the status-bar height from WebviewActivity, so content starts below the status
            // bar.
            if (payload.isHomePage || payload.hideNavigator) {
                appBarWrap.setVisibility(View.GONE);

                if (payload.hideNavigator && !payload.fullscreen) {
                    WebviewActivity webviewActivity = (WebviewActivity) getActivity();
                    if(webviewActivity != null) {
                        int height = webviewActivity.getStatusBarHeight();
                        webviewContainer.setPadding(0, height, 0, 0);
                    }
                }
            }

            // A null outline provider gives the app bar no outline, so it casts no elevation
            // shadow.
            appBarWrap.setOutlineProvider(null);

            // An explicit black status bar means black icons, and any other explicit color means
            // white. With no color set, fullscreen pages get white and the rest get black.
            if (payload.statusBarColor != null) {
                if (payload.statusBarColor == BarColor.black) {
                    currentBarColor = blackColor;
                } else {
                    currentBarColor = whiteColor;
                }
            } else {
                // default
                if (payload.fullscreen) {
                    currentBarColor = whiteColor;
                } else {
                    currentBarColor = blackColor;
                }
            }

            // 透明度ChangeBar背景
            if (payload.changeBarBgWhenScrolling) {
                setToolbarAlpha(0);
                toolbarTitle.setVisibility(View.GONE);
            }
            tintToolbarIcons(currentBarColor);
        }

        // 右侧按钮
        if (payload.rightButton != null) {
            switch (payload.rightButton) {
                case share: {
                    rightButtonView = rootView.findViewById(R.id.toolbar_share_btn);
                    break;
                }
                case cancel: {
                    rightButtonView = rootView.findViewById(R.id.toolbar_cancel_btn);
                    break;
                }
                case done: {
                    rightButtonView = rootView.findViewById(R.id.toolbar_done_btn);
                    break;
                }
            }
        }

        if (rightButtonView != null) {
            setupRightButtonListener();
        }
    }

    /**
     * POP pairs with direction -1 and PUSH with direction 1; only the action reaches the page
     * load.
     */
    private void attachWebview(View rootView, boolean fromPop) {
        String action;
        int direction;
        if (fromPop) {
            action = "POP";
            direction = -1;
        } else {
            action = "PUSH";
            direction = 1;
        }

        // A webview is obtained here only when setupWebview did not already supply one.
        if (dejavuWebview == null) {
            this.setupDejavuWebview(direction);
        }
        LogUtils.logTagged(LogConstants.pageFlowTag, "onWebviewGetInFragment " + currentPath + dejavuWebview.getDebugInfo());
        // The fragment must be attached before getRexxarWebView is read, and a null result is
        // reported but not stopped.
        dejavuWebview.attachFragment(this);
        rexxarWebView = dejavuWebview.getRexxarWebView();

        if (null == rexxarWebView) {
            SentryManager.getInstance().captureMessage("can't get rexxar webview in fragment");
        }

        // Both kinds of layout params fill the parent; fullscreen payloads use CoordinatorLayout
        // params and the rest use FrameLayout params.
        webviewContainer = (ViewGroup) rootView.findViewById(R.id.webview_fragment_root);
        ViewGroup.LayoutParams webviewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        boolean isFullscreen = payload.fullscreen;
        if (isFullscreen) {
            webviewLayoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        }

        try {
            // Errors from addView, such as the view still having another parent, go to Sentry, and
            // the page is still opened below.
            webviewContainer.addView(rexxarWebView, webviewLayoutParams);
            LogUtils.logTagged(LogConstants.pageFlowTag, "onWebviewAttachFragment " + currentPath + dejavuWebview.getDebugInfo());
        } catch (Exception e) {
            Sentry.captureException(e);
        }

        // 加载页面
        this.openPage(action);
        // The status-bar height is injected at once, and openPage's load callbacks inject it again
        // once loading finishes.
        this.injectStatusBarHeight();

        if (payload.changeBarBgWhenScrolling) {
            // The scroll listener is installed only for pages that fade the bar while scrolling.
            this.scrollListener = new WebViewScrollHandler();
            rexxarWebView.setWebViewScrollListener(scrollListener);
        }
    }

    /**
     * Each callback runs at most once, the pay callback before the scan callback, and each is
     * cleared after it runs.
     */
    private void runPendingCallbacks() {
        if (pendingPayCallback != null) {
            pendingPayCallback.run();
            pendingPayCallback = null;
        }

        if (pendingScanCallback != null) {
            pendingScanCallback.run();
            pendingScanCallback = null;
        }
    }

    /**
     * 按Webview的预加载状态打开当前页面
     *
     * @param action REPLACE, POP 或 PUSH
     */
    private void openPage(final String action) {
        // For NONE, the webview preloads and then loads. For START, it only loads. In both cases
        // the callback injects the status-bar height and then navigates. For DONE, it navigates at
        // once.
        switch (dejavuWebview.getPreloadState()) {
            case NONE:
                SentryManager.getInstance().logBreadcrumb("OpenWebPage webviewPreload");
                dejavuWebview.preload();
                dejavuWebview.load(new Runnable() {
                    @Override
                    public void run() {
                        injectStatusBarHeight();
                        loadPage(action, true);
                    }
                });
                break;

            case START:
                dejavuWebview.load(new Runnable() {
                    @Override
                    public void run() {
                        injectStatusBarHeight();
                        loadPage(action, true);
                    }
                });
                break;

            case DONE:
                loadPage(action, true);
                break;
        }
    }

    /**
     * Sends the webview to currentPath with the given action; shouldShow false leaves the webview
     * hidden.
     */
    public void loadPage(String action, boolean shouldShow) {
        // Three actions: REPLACE, POP, PUSH
        this.navigateWebview(currentPath, action);
        rexxarWebView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * native 中 push 功能
     */
    public void openNativeWebview(String url, NativeWebviewFragment.NativeWebviewConfig config) {
        // Hands the push to HomeFragment.pushNativePage and does nothing if the home fragment is
        // missing.
        HomeFragment homeFragment = getHomeFragment();

        if(null == homeFragment) {
            return;
        }

        homeFragment.pushNativePage(url, config);
    }

    /**
     * 返回
     *
     * @param payload
     */
    public void popWithPayload(BackwardPayload payload) {
        // With a popToPath, the pop stays inside the webview only when history holds more than one
        // page and one of them has that path; otherwise HomeFragment.onPop gets the payload. With
        // no target, one page is popped, either inside the webview or through HomeFragment.
        if (payload != null && !TextUtils.isEmpty(payload.popToPath)) {
            if (history.size() > 1 && isInHistory(payload.popToPath)) {
                popToPath(payload.popToPath);
            } else {
                final HomeFragment homeFragment = getHomeFragment();
                if(null == homeFragment) {
                    return;
                }
                homeFragment.onPop(payload);
            }
        } else {
            if (history.size() > 1) {
                popInWebview();
            } else {
                final HomeFragment homeFragment = getHomeFragment();
                if(null == homeFragment) {
                    return;
                }
                homeFragment.onPop(payload);
            }
        }
    }

    /**
     * With no webview bound, this reports to Sentry and calls y() instead. Otherwise it drops the
     * top entry and shows the new top: its path becomes current, the webview navigates with POP,
     * and the page's status-bar color and right button are applied. Callers check that history
     * holds more than one page before calling.
     */
    public void popInWebview() {
        if (dejavuWebview == null) {
            SentryManager.getInstance().captureMessage("HomeWebViewCompete");
            y();
            return;
        }
        history.pop();

        ForwardPayload forwardPayload = history.peek();
        if (forwardPayload != null) {
            LogUtils.logTagged(LogConstants.pageFlowTag, String.format("WebviewFragment popInWebview %s", forwardPayload.path));
            currentPath = forwardPayload.path;
            payload.path = currentPath;
            navigateWebview(forwardPayload.path, "POP");
            applyPayload(forwardPayload);
        }
    }

    public void popToPath(String path) {
        if (dejavuWebview == null) {
            LogManager.getInstance().logEvent("blank_screen", "nativeUnknownError", "WebviewNotBinding\n" + Rexxar.n(30));
            y();
            return;
        }

        // Only URI path parts are compared, so a target of "/a?x=1" matches an entry of "/a".
        // Entries are popped until the top one matches; popWithPayload first checks isInHistory,
        // so a match exists.
        ForwardPayload forwardPayload = history.peek();
        String pathPart = Uri.parse(path).getPath();

        while (!TextUtils.equals(pathPart, Uri.parse(forwardPayload.path).getPath())) {
            history.pop();
            forwardPayload = history.peek();
        }

        currentPath = forwardPayload.path;
        payload.path = currentPath;
        navigateWebview(currentPath, "POP");
        applyPayload(forwardPayload);
    }

    public void forward(ForwardPayload forwardPayload) {
        // A forward is ignored when it is to the exact current path or while getHintVisible() is
        // false. Forwards to /app-login are logged with the reason, or as "normal".
        if (isCurrentPath(forwardPayload.path) || !getHintVisible()) {
            if (TextUtils.equals(Uri.parse(forwardPayload.path).getPath(), "/app-login") && dejavuWebview != null) {
                LogManager.getInstance().logEvent("forward_app_login", !getHintVisible() ? "inActive" : "currentPath", dejavuWebview.getDebugInfo());
            }
            return;
        } else if (TextUtils.equals(Uri.parse(forwardPayload.path).getPath(), "/app-login") && dejavuWebview != null) {
            LogManager.getInstance().logEvent("forward_app_login", "normal", dejavuWebview.getDebugInfo());
        }


        // useSameWebView keeps the page in this webview's history. Otherwise the hint flag is
        // cleared before HomeFragment.onPush, so further forward and forwardQiyu calls return
        // early while it stays false.
        if (forwardPayload.useSameWebView) {
            pushInWebview(forwardPayload);
        } else {
            final HomeFragment homeFragment = getHomeFragment();
            if(null == homeFragment) {
                return;
            }
            setHintVisible(false);
            homeFragment.onPush(forwardPayload);
        }
    }

    public void forwardQiyu(QiyuPayload payload) {
        // Uses the same hint-flag guard as forward: it is ignored while the flag is false, and
        // cleared before HomeFragment opens the consult fragment.
        if (!getHintVisible()) {
            return;
        }

        final HomeFragment homeFragment = getHomeFragment();
        if(null == homeFragment) {
            return;
        }
        setHintVisible(false);
        homeFragment.openConsultFragment(payload);
    }

    public void pushInWebview(ForwardPayload forwardPayload) {
        LogUtils.logTagged(LogConstants.pageFlowTag, String.format("WebviewFragment pushInWebview %s", forwardPayload.path));
        // The first push seeds history with this fragment's own payload, so back can return to it.
        // Example: an empty history pushing B becomes [A, B] with size 2, and popInWebview then
        // shows A again.
        if (history.size() == 0) {
            history.push(this.payload.copy());
        }

        history.push(forwardPayload.copy());
        currentPath = forwardPayload.path;
        payload.path = currentPath;
        navigateWebview(forwardPayload.path, "PUSH");
        applyPayload(forwardPayload);
    }

    @Override
    public boolean s() {
        return true;
    }

    /**
     * Builds a bare /app-login payload and lets WebviewManager.configPage fill it in. A null
     * result is dropped; otherwise the page goes through forward, so its guards and login logging
     * apply.
     */
    public void loadLoginPage() {
        ForwardPayload newPayload = new ForwardPayload();
        newPayload.path = "/app-login";

        WebviewManager.getInstance().configPage(newPayload, new PageConfigCallback() {
            @Override
            public void onForwardPayload(ForwardPayload forwardPayload) {
                if (forwardPayload == null) {
                    return;
                }

                forward(forwardPayload);
            }
        });
    }

    public void refreshPage() {
        // Reloads whatever the preload state is, then navigates to currentPath with PUSH; it does
        // nothing when no webview is bound.
        LogUtils.logTagged(LogConstants.pageFlowTag, "refreshPage " + currentPath + " mDejavuWebview == null : " + (dejavuWebview == null));
        if (dejavuWebview != null) {
            dejavuWebview.load(new Runnable() {
                @Override
                public void run() {
                    injectStatusBarHeight();
                    loadPage("PUSH", true);
                }
            });
        }
    }

    public void reloadWebview() {
        if (dejavuWebview != null) {
            // reloadPage(true) reloads the bound webview; without one, the fact is only reported
            // to Sentry.
            dejavuWebview.reloadPage(true);
        } else {
            SentryManager.getInstance().captureMessage("mDejavuWebview is null");
        }
    }

    public void updateInWebview(String path, boolean isReplace, ForwardPayload forwardPayload) {
        // Replaces go entirely to HomeFragment.onReplace, and this webview's history is left
        // alone.
        if (isReplace) {
            final HomeFragment homeFragment = getHomeFragment();
            if(null == homeFragment) {
                return;
            }
            homeFragment.onReplace(forwardPayload);
            return;
        }

        boolean forceRefresh = false;
        // A path that passes RouteManager.v().C wipes history and loads with POP. Otherwise the
        // top entry is rewritten with the new path and loaded with REPLACE. With an empty history
        // only the path and the load change.
        if (RouteManager.v().C(path) && history.size() > 0) {
            history.clear();
            forceRefresh = true;
        } else if (history.size() > 0) {
            // This local payload shadows the field only inside this block; the payload.path
            // assignment after the block changes the field.
            ForwardPayload payload = history.pop();
            payload.path = path;
            // Note: 保留之前的状态栏颜色和右侧按钮点击方式
            if (forwardPayload != null && forwardPayload.statusBarColor != null) {
                payload.statusBarColor = forwardPayload.statusBarColor;
            }

            if (forwardPayload != null && forwardPayload.rightButton != null) {
                payload.rightButton = forwardPayload.rightButton;
            }

            history.push(payload);
            LogUtils.logTagged(LogConstants.pageFlowTag, String.format("WebviewFragment updateInWebview %s", path));
        }

        currentPath = path;
        payload.path = currentPath;

        if (forceRefresh) {
            this.loadPage("POP", true);
        } else {
            this.loadPage("REPLACE", true);
        }

        if (forwardPayload != null) {
            if (forwardPayload.statusBarColor != null) {
                StatusBarState statusBarState = new StatusBarState();
                statusBarState.statusBarHidden = false;
                statusBarState.statusBarColor = forwardPayload.statusBarColor;
                updateStatusBar(statusBarState);
            }

            // Unlike the history entry above, the live payload takes rightButton even when it is
            // null, which removes the button.
            this.payload.rightButton = forwardPayload.rightButton;
            updateRightButton();
        }
    }

    public void restorePage(boolean fromPop) {
        // Acts only when the webview has detached. With a view it re-attaches. Without one it
        // reports to Sentry about 21% of the time: the random value is 0 to 99, and only values 0
        // to 20 get past the return.
        if (dejavuWebview == null) {
            View view = getView();
            if (view != null) {
                LogUtils.logTagged(LogConstants.pageFlowTag, "restorePage getView() != null");
                attachWebview(view, fromPop);
            } else {
                LogUtils.logTagged(LogConstants.pageFlowTag, "restorePage getView() == null");
                int random = (int) (100 * Math.random());
                if (random > 20) {
                    return;
                }
                SentryManager.getInstance().captureMessage("WebviewFragment getView null result " + "fromPop: " + fromPop);
            }
        }
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public boolean isModalActive() {
        return isModalActive;
    }

    public void setPresentedAsModal(boolean isModal) {
        this.isModalActive = isModal;
        // Only a modal presentation that is also marked active switches the right button text to
        // "done".
        if (isModal && payload.presentMethod == PresentMethod.modal) {
            showDoneText();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Colors are read first, because the defaults below and every later tint compare against
        // them.
        blackColor = getContext().getResources().getColor(R.color.black);
        whiteColor = getContext().getResources().getColor(R.color.white);

        if (this.getArguments() != null)
        {
            currentPath = this.getArguments().getString("url");

            payload = (ForwardPayload) this.getArguments().getSerializable("fragment_options");

            isRootFragment = this.getArguments().getBoolean("is_root_fragment");
            isOnReplace = this.getArguments().getBoolean("is_on_replace");
            // An empty url becomes "/".
            if (currentPath.isEmpty()) {
                currentPath = "/";
            }

            if (payload == null) {
                payload = new ForwardPayload();
            }

            if (payload.isHomePage == null) {
                if (isRootFragment) {
                    payload.isHomePage = true;
                } else {
                    payload.isHomePage = false;
                }
            }

            // A null fullscreen becomes false, so later reads of it as a boolean in onCreateView
            // and attachWebview have a value.
            if (payload.fullscreen == null) {
                payload.fullscreen = false;
            }

            // Paths that pass RouteManager.v().C are forced fullscreen, with no navigator, no
            // scroll fade and no back icon. This runs before the status-bar default, so these
            // pages end up with black.
            if (RouteManager.v().C(currentPath)) {
                payload.fullscreen = true;
                payload.hideNavigator = true;
                payload.changeBarBgWhenScrolling = false;
                payload.hideNavigatorIcon = true;
            }

            // modal
            if (payload.presentMethod == null) {
                payload.presentMethod = PresentMethod.push;
            }

            // Default status-bar color: black for fullscreen pages whose path passes
            // RouteManager.v().C, white for other fullscreen pages, and black for non-fullscreen
            // pages.
            if (payload.statusBarColor == null) {
                if (payload.fullscreen) {
                    if (RouteManager.v().C(currentPath)) {
                        payload.statusBarColor = BarColor.black;
                    } else {
                        payload.statusBarColor = BarColor.white;
                    }
                } else {
                    payload.statusBarColor = BarColor.black;
                }
            }

        } else if (savedInstanceState != null)
        {
            // Saved flags are read back only when the fragment has no arguments; the keys match
            // onSaveInstanceState.
            isNavTitleCalled = savedInstanceState.getBoolean("RexxarNavTitleCalled", false);
            isFirstVisible = savedInstanceState.getBoolean("IsFirstVisible", false);
        }

        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentCreate " + this.currentPath);
        // The blank-screen check runs once, one second after creation, unless onDestroy removes it
        // first.
        handler.postDelayed(blankScreenCheck, 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentCreateView " + currentPath);
        View rootView;
        // Fullscreen payloads inflate their own layout; everything else uses the standard webview
        // layout.
        if (payload.fullscreen) {
            rootView = inflater.inflate(R.layout.fragment_fullscreen_webview, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        }

        // The webview is attached first, because initToolbar reads webviewContainer; isOnReplace
        // becomes the fromPop argument.
        this.attachWebview(rootView, this.isOnReplace);
        this.initToolbar(rootView);

        if (isRootFragment) {
            LogManager.getInstance().reportStartupTime(AliyunLogConstants.HOME_FRAGMENT_SHOWED, "HomeFragmentShowedTime");
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(blankScreenCheck);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentDestroyView " + currentPath);
        // The webview goes back to the pool through WebviewManager.recycleWebview, inside a
        // runnable given to z.
        z(new Runnable() {
            @Override
            public void run() {
                WebviewManager.getInstance().recycleWebview(dejavuWebview);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pay and scan results that came in while the fragment was in the background are delivered
        // here.
        this.runPendingCallbacks();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys are the ones onCreate restores when it has no arguments.
        outState.putBoolean("RexxarNavTitleCalled", isNavTitleCalled);
        outState.putBoolean("IsFirstVisible", isFirstVisible);
    }

    public void setTitle(String title) {
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
        // Marking the title as set stops blankScreenCheck from logging a blank screen.
        isNavTitleCalled = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (dejavuWebview != null) {
            SentryManager.getInstance().logBreadcrumb(String.format("WebviewFragment onStart invokeWidgetCallback %s", currentPath));
            // Runs the webview's widget callback each time the fragment starts, if a webview is
            // bound.
            dejavuWebview.invokeWidgetCallback();
        }
    }

    public void updateStatusBar(StatusBarState statusBarState) {
        final StatusBarState _statusBarState = statusBarState;
        // White sets light status-bar text and makes white the icon color, and black does the
        // reverse. Other colors fall back to updateImmersionBar. The new currentBarColor is the
        // tint used once the page scrolls back to the top.
        z(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ((WebviewActivity)getActivity()).applyStatusBarState(_statusBarState);
                    if (!_statusBarState.statusBarHidden) {
                        if (_statusBarState.statusBarColor == BarColor.white) {
                            ImmersionBar.with(WebviewFragment.this).statusBarDarkFont(false).init();
                            currentBarColor = whiteColor;
                        } else if (_statusBarState.statusBarColor == BarColor.black) {
                            ImmersionBar.with(WebviewFragment.this).statusBarDarkFont(true).init();
                            currentBarColor = blackColor;
                        } else {
                            updateImmersionBar();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void updateImmersionBar() {
        // On fullscreen pages the light mode is used when icons are black or the toolbar has gone
        // opaque from scrolling; non-fullscreen pages always use it.
        if (payload.fullscreen) {
            boolean light = currentBarColor == blackColor || isToolbarOpaque;
            setupImmersionBar(toolbar, light);
        } else {
            setupImmersionBarLight(toolbar);
        }
    }

    public void sendImageResult(Bundle bundle) {
        // Sends {"data": <parsed object>, "result": ...} to the callback tag from ImageManager.
        // data is left out when empty. If the data is not valid JSON, the error goes to Sentry and
        // no callback is made.
        String tag = ImageManager.getInstance().getCallbackTag();
        if (TextUtils.isEmpty(tag) || bundle == null) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            String result = bundle.getString("result");
            String data = bundle.getString("data");

            if (!TextUtils.isEmpty(data)) {
                object.put("data", new JSONObject(data));
            }

            object.put("result", result);
        } catch (Exception e) {
            SentryManager.getInstance().captureException(e);
            return;
        }

        final String str = object.toString();
        rexxarWebView.callFunction(tag, str);

        return;
    }

    public void sendLocationResult(boolean isSuccess, Bundle bundle) {
        String tag = NativeLocationManager.getInstance().getCallbackTag();
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        String errorMsg = "";
        // A failure with error ONLY_LAST_LOCATION still carries coordinates. Example:
        // {"result":"CURRENT_LOCATION_FAILURE","data":{latitude,longitude,accuracy},"error":"ONLY_LAST_LOCATION"}.
        // JSON errors are swallowed, and whatever was built is still sent.
        String resultMsg = isSuccess ? "CURRENT_LOCATION_DONE" : "CURRENT_LOCATION_FAILURE";
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            if (isSuccess) {
                data.put("latitude", bundle.getDouble("latitude"));
                data.put("longitude", bundle.getDouble("longitude"));
                data.put("accuracy", bundle.getDouble("accuracy"));

            } else {
                errorMsg = bundle.getString("error");
                if (TextUtils.equals(errorMsg, "ONLY_LAST_LOCATION")) {
                    data.put("latitude", bundle.getDouble("latitude"));
                    data.put("longitude", bundle.getDouble("longitude"));
                    data.put("accuracy", bundle.getDouble("accuracy"));
                }
            }
        } catch (JSONException e) {

        }

        try {
            result.put("result", resultMsg);
            result.put("data", data);

            if (!TextUtils.isEmpty(errorMsg)) {
                result.put("error", errorMsg);
            }
        } catch (JSONException e) {

        }

        final String str = result.toString();
        LogUtils.logTagged(NativeLocationManager.TAG, "callOnLocation result:" + str);
        rexxarWebView.callFunction(tag, str);

        return;
    }

    @Override
    public void g(Bundle savedInstanceState) {
        super.g(savedInstanceState);
        SentryManager.getInstance().logBreadcrumb("onEnterAnimationEnd");
        // After the base call, another webview is preloaded through WebviewManager so a later page
        // can take it.
        WebviewManager.getInstance().preloadWebview();
    }

    public void registerPayCallback(final boolean success, final String type) {
        // The pending tag is read and then cleared on its manager, so a second run finds it empty
        // and sends nothing. The page gets {"result":"PAY_DONE"} or {"result":"PAY_FAILURE"}.
        final Runnable payCallback = new Runnable() {
            @Override
            public void run() {
                String sPendingTag = "";
                if (TextUtils.equals(type, "wechat")) {
                    sPendingTag = WechatManager.getInstance().getPendingTag();
                    WechatManager.getInstance().setPendingTag("");
                } else if (TextUtils.equals(type, "alipay")) {
                    sPendingTag = AlipayManager.getInstance().getOrderInfo();
                    AlipayManager.getInstance().setOrderInfo("");
                }
                if (!TextUtils.isEmpty(sPendingTag)) {
                    JSONObject json = new JSONObject();
                    String resultString = success ? "PAY_DONE" : "PAY_FAILURE";
                    try {
                        json.put("result", resultString);
                    } catch (JSONException e) {
                    }
                    String str = json.toString();
                    if (rexxarWebView != null) {
                        rexxarWebView.callFunction(sPendingTag, str);
                    } else {
                        SentryManager.getInstance().captureMessage("webview not exists when invoke pay callback");
                    }
                }
            }
        };

        // Alipay results are sent at once. Every other type waits for onResume, and a second
        // registration before then replaces the first.
        if (TextUtils.equals(type, "alipay")) {
            payCallback.run();
        } else {
            pendingPayCallback = payCallback;
        }
    }

    Runnable blankScreenCheck = new Runnable() {
        @Override
        public void run() {
            // Runs only if no title has been set and NetworkUtils.a returns true, and it sets the
            // flag so it fires once. It logs a blank screen only when the fragment is visible, b()
            // is true, it is resumed, and a webview reference is null.
            if (!isNavTitleCalled && NetworkUtils.a(getActivity())) {
                isNavTitleCalled = true;
                boolean res = isVisible() && b() && getLifecycle().getCurrentState() == Lifecycle.State.RESUMED;
                if (res && (dejavuWebview == null || rexxarWebView == null)) {
                    LogManager.getInstance().logEvent("blank_screen", "nativeUnknownError", "WebviewNotBinding\n" + Rexxar.n(30));
                }
            }
        }
    };


    // Rexxar
    private boolean isNavTitleCalled = false;

    @Override
    public void h() {
        super.h();
        LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentSupportInvisible " + currentPath);
        if (dejavuWebview != null) {
            // Tells the bound webview its fragment is no longer visible.
            dejavuWebview.setFragmentVisible(false);
        }
    }

    /**
     * Starts true and is set false after the first visibility that does not take the forced-update
     * path.
     */
    boolean isFirstVisible = true;

    @Override
    public void p() {
        // Re-attaches the webview through restorePage(true) if it was taken away, then marks it
        // visible.
        super.p();
        ISupportFragment preFragment = w();
        if (dejavuWebview != null) {
            LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentSupportVisible " + currentPath + " mDejavuWebview != null " + dejavuWebview.getPreloadState());
            dejavuWebview.setFragmentVisible(true);
        } else {
            LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentSupportVisible " + currentPath + " mDejavuWebview == null");
            restorePage(true);
            if (dejavuWebview != null) {
                LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentSupportVisible " + currentPath + " restorePage completed " + dejavuWebview.getPreloadState());
                dejavuWebview.setFragmentVisible(true);
            }
        }

        boolean localIsRootPath = this.isRootPath();
        boolean shouldUpdateWebview = UpdateManager.getInstance().isForceUpdate();
        boolean fromHomeFragment = (preFragment == v(HomeFragment.class));
        // When the current path passes RouteManager.v().C, the fragment from w() equals
        // v(HomeFragment.class), and a forced update is pending, the flag is cleared and every
        // webview is reloaded. This fragment is then refreshed and nothing else runs.
        if (localIsRootPath && fromHomeFragment && shouldUpdateWebview) {
            z(new Runnable() {
                @Override
                public void run() {
                    UpdateManager.getInstance().setForceUpdate(false);
                    SentryManager.getInstance().logBreadcrumb("ShouldUpdateWebviewLater");
                    WebviewManager.getInstance().reloadAllWebviews();
                    refreshPage();
                    UpdateManager.getInstance().reloadWebviews();
                }
            });
            return;
        } else {
            // After the first visibility, a WebviewFragment returned by w() gets restorePage(true)
            // 200 ms later, so it can take back a webview if it has lost one.
            if (!isFirstVisible && preFragment instanceof WebviewFragment) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (preFragment != null && ((WebviewFragment)preFragment).getActivity() != null) {
                            LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentSupportVisible prevFragment restorePage");
                            ((WebviewFragment) preFragment).restorePage(true);
                        }
                    }
                }, 200);
            }
            isFirstVisible = false;
        }
    }

    @Override
    public FragmentAnimator k() {
        FragmentAnimator fragmentAnimator;
        // Modal pages use the vertical animator, and all others the horizontal one. Home pages and
        // paths that pass RouteManager.v().C also get g(0) on the animator.
        if (payload != null && payload.presentMethod == PresentMethod.modal) {
            fragmentAnimator = new DefaultVerticalAnimator();
        } else {
            fragmentAnimator = new DefaultHorizontalAnimator();
            if (payload.isHomePage || RouteManager.v().C(payload.path)) {
                fragmentAnimator.g(0);
            }
        }

        return fragmentAnimator;
    }

    public ForwardPayload getPayload() {
        return payload;
    }

    public void hideKeyboard() {
        ISupportFragment prevFragment = x();
        LogUtils.logTagged("hideKeyboard", "isTopFragment:" + (prevFragment == this) +
                " isAdded:" + this.isAdded() + " isDetached:" + this.isDetached() +
                " isSupportVisible:" + this.b() + " isVisible:" + this.isVisible());
        // Acts only when x() returns null or this fragment, and then hides the soft keyboard using
        // the webview's window token.
        if (prevFragment == null || prevFragment == this) {
            WebviewActivity activity = (WebviewActivity)getActivity();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (rexxarWebView != null) {
                imm.hideSoftInputFromWindow(rexxarWebView.getWindowToken(), 0);
            }
        }
    }

    public void showKeyboard() {
        ISupportFragment prevFragment = x();
        LogUtils.logTagged("showKeyboard", "isTopFragment:" + (prevFragment == this) +
                " isAdded:" + this.isAdded() + " isDetached:" + this.isDetached() +
                " isSupportVisible:" + this.b() + " isVisible:" + this.isVisible());
        if (prevFragment == null || prevFragment == this) {
            final WebviewActivity activity = (WebviewActivity)getActivity();
            // The keyboard is forced open 300 ms later, and only if the webview accepted focus.
            if (rexxarWebView != null && rexxarWebView.requestFocus()) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }, 300);
            }
         }
    }

    public void injectStatusBarHeight() {
        if (getActivity() == null) {
            return;
        }

        int height = ((WebviewActivity)getActivity()).getStatusBarHeight();

        // Keeps any existing window.Dejavu object. Example: a height of 72 runs
        // "window.Dejavu.statusBarHeight = 72;", in whatever unit getStatusBarHeight returns.
        String js = String.format("window.Dejavu = window.Dejavu || {}; " +
                "window.Dejavu.statusBarHeight = %d;", height);

        if (dejavuWebview != null) {
            dejavuWebview.executeJs(js);
        }
    }

    public void callWebFunction(String tag, String data) {
        // Calls into the page only while a webview is bound.
        if (rexxarWebView != null) {
            rexxarWebView.callFunction(tag, data);
        }
    }

    public boolean isCurrentPath(String path) {
        // An exact string match including any query, so "/a?x=1" does not equal "/a", unlike
        // isInHistory.
        if (TextUtils.equals(path, currentPath)) {
            return true;
        }
        return false;
    }

    public boolean isInHistory(String path) {
        // Matches on the URI path part alone, ignoring queries; an empty history returns false.
        String pathPart = Uri.parse(path).getPath();
        for (ForwardPayload forwardPayload : history) {
            if (TextUtils.equals(pathPart, Uri.parse(forwardPayload.path).getPath())) {
                return true;
            }
        }
        return false;
    }

    public void navigateWebview(String targetPath, String action) {
        // No null check here; callers must have a bound dejavuWebview.
        dejavuWebview.navigate(targetPath, action);
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public DejavuWebview getDejavuWebview() {
        return dejavuWebview;
    }

    public void showShareButton() {
        // Only adds a share button when no right button exists. It also sets payload.rightButton
        // to share, so the click listener's switch calls share().
        if (rightButtonView == null) {
            View rootView = getView();
            if (rootView != null) {
                rightButtonView = rootView.findViewById(R.id.toolbar_share_btn);
                payload.rightButton = RightButton.share;
                setupRightButtonListener();
                tintRightButton(currentBarColor);
            } else {
                SentryManager.getInstance().captureMessage("WebviewFragment getView null result");
            }

        }
    }

    public void showToast(Bundle bundle) {
        // Shows nothing natively; it sends {"message","duration"} to the page callback.
        // Bundle.getInt gives 0 for a missing duration, and without a callback nothing happens.
        String msg = bundle.getString("message");
        Integer duration = bundle.getInt("duration");
        String jsCallback = bundle.getString("callback");
        if (TextUtils.isEmpty(jsCallback)) {
            return;
        }

        JSONObject json = new JSONObject();
        String str;
        try {
            json.put("message", msg);
            json.put("duration", duration);
        } catch (JSONException e) {
        }
        str = json.toString();
        rexxarWebView.callFunction(jsCallback, str);
    }

    @Override
    public boolean j() {
        // Modal页面，屏蔽返回事件
        if (payload != null && payload.presentMethod == PresentMethod.modal) {
            return true;
        } else {
            // A non-modal back first pops inside the webview when history has more pages.
            // Otherwise it runs closeModalWebview and returns the base result.
            if (history.size() > 1) {
                popInWebview();
                return true;
            } else {
                // 关闭Modal页面
                closeModalWebview();
                return super.j();
            }
        }
    }

    public void setScanCallback(final String msg, final String code, final String tag) {
        // Replaces any earlier pending scan result. When it runs in onResume, it sends {"type":
        // msg, "code": code} to the tag, and does nothing if the tag is empty.
        pendingScanCallback = new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(tag)) {
                    JSONObject json = new JSONObject();
                    String str;
                    try {
                        json.put("type", msg);
                        json.put("code", code);
                    } catch (JSONException e) {
                    }
                    str = json.toString();
                    if (rexxarWebView != null) {
                        rexxarWebView.callFunction(tag, str);
                    } else {
                        SentryManager.getInstance().captureMessage("webview not exists when invoke scan callback");
                    }
                }
            }
        };
    }
}

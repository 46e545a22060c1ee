/*
 * Hosts a pooled webview page inside a fragment and drives navigation within it. A webview is
 * taken from WebViewPool in onCreateView through attachWebview, loaded once its init status
 * allows, and given back through the pool's reset callback; later visibility callbacks reattach
 * one through restorePage. payloadStack records the payloads of pages pushed inside the same
 * webview, and pushPage, popWebviewPage, popToPath and updatePage keep it, url and payload in
 * step, while other navigation goes through the HomeFragment found by tag. Native results such as
 * payment, scan, location and picker data reach the page as JSON passed to a named JavaScript
 * function, and the toolbar, right button and status bar follow the current payload.
 */
package app.fragment;

import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.DefaultVerticalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;
import com.talderex.rexxar.utils.ActivityUtils;
import app.base.BaseFragment;
import app.util.AlipayManager;
import app.util.AnalyticsEvents;
import app.util.ChannelManager;
import app.util.CrashReporter;
import com.mivotra.dejavu.util.PageConfigCallback;
import app.util.ImagePickerBridge;
import com.mivotra.dejavu.util.LogConstants;
import com.mivotra.dejavu.util.LogManager;
import app.util.ScreenUtils;
import com.mivotra.dejavu.util.LogUtils;
import app.util.WebViewPool;
import app.util.WechatShareManager;
import app.location.LocationHelper;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.model.BackwardPayload;
import com.mivotra.dejavu.model.BarColor;
import com.mivotra.dejavu.model.ForwardPayload;
import com.mivotra.dejavu.model.PresentMethod;
import com.mivotra.dejavu.model.RightButton;
import com.mivotra.dejavu.model.StatusBarState;
import com.mivotra.dejavu.model.qiyu.QiyuPayload;
import com.mivotra.dejavu.view.DejavuWebview;
import com.gyf.immersionbar.ImmersionBar;

import io.sentry.Sentry;

import java.util.Iterator;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment-based WebView subcontroller
 */
public class WebviewFragment extends ImmersiveFragment {

    /**
     * Toolbar views are looked up only in setupToolbar's visible-bar branch, so on the root home
     * page they stay null; setBackIconColor and setTitle check for null before use.
     */
    private View appBarWrap;
    private FrameLayout toolbarBackBtnLayout;
    private ImageView toolbarBackBtn;
    private FrameLayout toolbarTitleIconLayout;
    private ImageView toolbarTitleIcon;
    private TextView toolbarTitle;
    /**
     * Holds whichever of the share, cancel or done views matches payload.rightButton, or null when
     * the page has no right button; it may be an ImageView or a TextView, and setRightButtonColor
     * tints each kind differently.
     */
    private View rightButtonView;
    private View appBarHolder;
    private Toolbar toolbar;

    // webview & rexxar
    private DejavuWebview webview;
    /**
     * Deferred result deliveries, run once and then cleared by runPendingCallbacks in onResume;
     * each field holds at most one, so a newer result replaces an older one that has not run yet.
     */
    private Runnable pendingPayCallback;
    private Runnable pendingScanCallback;
    private com.talderex.rexxar.view.RexxarWebView rexxarView;
    /**
     * Created only when the payload asks the bar to fade in on scroll; reset to null when the pool
     * takes the webview back.
     */
    private ScrollListener scrollListener;
    private ViewGroup webviewContainer;
    /**
     * Resolved once in onCreate; barColor is always one of these two, and ScrollListener and
     * initImmersionBar compare against blackColor to pick dark or light status bar content.
     */
    private int blackColor;
    private int whiteColor;
    private int barColor;

    /**
     * Set from outside through setModalShown; notifyParentModalDismissed reloads the page beneath
     * only while this is true.
     */
    private boolean isModalShown = false;
    /**
     * Tracks whether ScrollListener has already switched to the title-bar style, so setupTitleBar
     * runs once per scroll away from the top rather than on every scroll event.
     */
    private boolean isToolbarVisible = false;
    private boolean isRootFragment = false;
    /**
     * When true, the first attach takes the webview with pool type -1 and loads it in the "POP"
     * position instead of "PUSH".
     */
    private boolean isOnReplace = false;

    /**
     * The route currently shown in the webview; loadPage always navigates to this value, so
     * callers must update it before calling loadPage.
     */
    private String url;
    private String fragmentTag;
    private ForwardPayload payload;
    // Top of the stack holds the webview's current page state
    private Stack payloadStack = new Stack();

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by setTitle, by the blank-screen check itself, or restored from saved state; once true
     * the blank-screen check does nothing.
     */
    private boolean navTitleCalled = false;

    /**
     * Packs the construction options into fragment arguments; onCreate reads them back under the
     * same four keys, and a null payload is replaced with defaults there.
     */
    public static WebviewFragment newInstance(String url, ForwardPayload payload, boolean isRootFragment, boolean isOnReplace) {
        WebviewFragment fragment = new WebviewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putSerializable("fragment_options", payload);
        args.putBoolean("is_root_fragment", isRootFragment);
        args.putBoolean("is_on_replace", isOnReplace);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posted one second after onCreate; it logs a blank-screen event only when the page has not
     * set its title yet, the activity is alive, the fragment is visible and resumed, and no
     * webview or inner view is bound. It marks navTitleCalled first, so it reports at most once.
     */
    Runnable blankScreenCheck = new Runnable() {
        @Override
        public void run() {
            if (! navTitleCalled && ActivityUtils.isAlive(getActivity())) {
                navTitleCalled = true;
                if (isVisible() && isSupportVisible()
                        && getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                    if (webview == null || rexxarView == null) {
                        LogManager.getInstance().logEvent(
                                "blank_screen",
                                "nativeUnknownError",
                                "WebviewNotBinding");
                    }
                }
            }
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {

        // Colors are read before anything else because setupToolbar, applyStatusBar and the scroll
        // listener compare barColor against them.
        blackColor = getContext().getResources().getColor(R.color.black);
        whiteColor = getContext().getResources().getColor(R.color.white);
        // Arguments take priority; the saved-state branch is only used when no arguments were set,
        // and then restores just the two flags.
        if (getArguments() != null) {
            // 以 new 为主
            url = getArguments().getString("url");
            payload = (ForwardPayload) getArguments().getSerializable("fragment_options");
            isRootFragment = getArguments().getBoolean("is_root_fragment");
            isOnReplace = getArguments().getBoolean("is_on_replace");

            // An empty route falls back to "/" so later route matching and navigation always have
            // a path.
            if (url.isEmpty()) {
                url = "/";
            }

            if (payload == null) {
                payload = new ForwardPayload();
            }
            // An unset home-page flag follows the root flag: the root fragment counts as the home
            // page, every other fragment does not.
            if (payload.isHomePage == null) {
                if (isRootFragment) {
                    payload.isHomePage = true;
                } else {
                    payload.isHomePage = false;
                }
            }
            if (payload.fullscreen == null) {
                payload.fullscreen = false;
            }

            // A root route always shows edge to edge with no navigator, no back icon and no scroll
            // fade, whatever the caller passed.
            if (com.talderex.rexxar.route.RouteManager.getInstance().isRootPathMatch(url)) {
                payload.fullscreen = true;
                payload.hideNavigator = true;
                payload.changeBarBgWhenScrolling = false;
                payload.hideNavigatorIcon = true;
            }

            if (payload.presentMethod == null) {
                payload.presentMethod = PresentMethod.push;
            }

            // Default status bar color: a root route ends up black (it is fullscreen after the
            // step above), any other fullscreen page gets white, and a non-fullscreen page gets
            // black. For example a non-root fullscreen page with no color resolves to white.
            if (payload.statusBarColor == null) {
                if (payload.fullscreen) {
                    if (com.talderex.rexxar.route.RouteManager.getInstance().isRootPathMatch(url)) {
                        payload.statusBarColor = BarColor.black;
                    } else {
                        payload.statusBarColor = BarColor.white;
                    }
                } else {
                    payload.statusBarColor = BarColor.black;
                }
            }
        } else if (savedInstanceState != null) {
            // 否则 恢复
            navTitleCalled = savedInstanceState.getBoolean("RexxarNavTitleCalled", false);
            isFirstVisible = savedInstanceState.getBoolean("IsFirstVisible", false);
        }

        // Payload and flags are filled before super.onCreate so that any base-class work reading
        // them sees resolved values.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentCreate " + url);

        // Starts the one-shot blank-screen check; onDestroy removes it if the fragment goes away
        // first.
        handler.postDelayed(blankScreenCheck, 1000);
    }

    @Override
    public boolean immersionBarEnabled() {
        return true;
    }

    /**
     * Binds a webview to this fragment's layout: the pop case uses position "POP" and pool type
     * -1, otherwise "PUSH" and 1. It reuses a webview made earlier by initFragment, or acquires
     * one now, then adds its inner view to the container and starts loading.
     */
    private void attachWebview(View view, boolean fromPop) {
        String position = "PUSH";
        int poolType = 1;
        if (fromPop) {
            position = "POP";
            poolType = -1;
        }
        if (webview == null) {
            createWebview(poolType, payload);
        }
        LogUtils.logTagged(LogConstants.pageFlowTag, "onWebviewGetInFragment " + url + webview.getWebviewId());

        webview.attachFragment(this);
        rexxarView = webview.getRexxarView();
        // A missing inner view is only reported; later calls that touch rexxarView check for null
        // or can fail.
        if (rexxarView == null) {
            CrashReporter.getInstance().captureMessage("can't get rexxar webview in fragment");
        }

        webviewContainer = (ViewGroup) view.findViewById(R.id.webview_fragment_root);
        ViewGroup.LayoutParams defaultLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // A fullscreen page uses CoordinatorLayout parameters and every other page uses
        // FrameLayout parameters, each filling the container.
        ViewGroup.LayoutParams lp = payload.fullscreen ?
                new CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT) :
                defaultLp;
        // addView throws if the view already has a parent, for example when a previous container
        // still holds it; the error is reported and loading continues.
        try {
            webviewContainer.addView(rexxarView, lp);
            LogUtils.logTagged(LogConstants.pageFlowTag, "onWebviewAttachFragment " + url + webview.getWebviewId());
        } catch (Exception e) {
            Sentry.captureException(e);
        }

        // Loading, height sync and the scroll listener come after the view is in the container so
        // the page is attached when it starts rendering.
        loadWhenReady(position);
        syncStatusBarHeight();
        setScrollListener(payload);
    }

    /**
     * Installs a fresh listener when the payload asks the bar to fade on scroll, and clears it
     * otherwise, so a page pushed later without the flag stops changing the bar.
     */
    private void setScrollListener(ForwardPayload payload) {
        if (rexxarView == null) {
            return;
        }
        if (payload.changeBarBgWhenScrolling) {
            scrollListener = new ScrollListener();
            rexxarView.setWebViewScrollListener(scrollListener);
        } else {
            rexxarView.setWebViewScrollListener(null);
        }
    }

    /**
     * Runs each deferred result once and clears it; called from onResume so JavaScript callbacks
     * reach a resumed page with a bound webview.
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
     * Chooses when to navigate from the webview's init status: NONE loads the default URL and
     * waits for the ready callback, START only waits, DONE navigates at once, and any other status
     * does nothing. The waiting branches also resend the status bar height, since the page's
     * window may have been reset while loading.
     */
    private void loadWhenReady(final String position) {
        switch (webview.getInitStatus()) {
            case NONE:
                CrashReporter.getInstance().setUserTag("OpenWebPage webviewPreload");
                webview.loadDefaultUrl();
                webview.setReadyCallback(new Runnable() {
                    @Override
                    public void run() {
                        syncStatusBarHeight();
                        loadPage(position, true);
                    }
                });
                break;
            case DONE:
                loadPage(position, true);
                break;
            case START:
                webview.setReadyCallback(new Runnable() {
                    @Override
                    public void run() {
                        syncStatusBarHeight();
                        loadPage(position, true);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Only a root fragment on a root route asks the pool for a root webview; every other case
     * passes false. The IM flag from the payload is passed through as given.
     */
    private void createWebview(int poolType, ForwardPayload payload) {
        CrashReporter.getInstance().setUserTag("setupDejavuWebview isRoot: " + isRootFragment + " mUrl: " + url);
        boolean isRootPath;
        if (isRootFragment) {
            isRootPath = com.talderex.rexxar.route.RouteManager.getInstance().isRootPathMatch(url);
            CrashReporter.getInstance().setUserTag("RootPathState: " + isRootPath);
        } else {
            isRootPath = false;
        }
        webview = WebViewPool.getInstance().acquireWebview(poolType, isRootPath, payload.isImRelatedPath);
        // Called when the pool takes the webview back from this fragment
        webview.setResetCallback(new Runnable() {
            @Override
            public void run() {
                navigateWebview("/blank", "PUSH");
                scrollListener = null;
                if (webviewContainer != null) {
                    try {
                        webviewContainer.removeView(rexxarView);
                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                }
                LogUtils.logTagged(LogConstants.pageFlowTag, "onWebviewDetachFromFragment " + url + webview.getWebviewId());
                rexxarView = null;
                webview = null;
            }
        });
    }

    /**
     * The fullscreen flag picks the layout. attachWebview runs before setupToolbar because
     * setupToolbar can set padding on webviewContainer, which only attachWebview assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentCreateView " + url);

        View view;
        if (payload.fullscreen) {
            view = inflater.inflate(R.layout.fragment_fullscreen_webview, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_webview, container, false);
        }
        attachWebview(view, isOnReplace);

        setupToolbar(view, payload);

        // The root fragment reports the startup-time event once its view exists.
        if (isRootFragment) {
            LogManager.getInstance().reportStartupTime(
                    AnalyticsEvents.homeFragmentShowed,
                    "HomeFragmentShowedTime"
            );
        }
        return view;
    }

    /**
     * Rebuilds the toolbar for the given payload; it runs at view creation and again when an
     * IM-related page is pushed or popped. The app bar is hidden outright for the root fragment on
     * the home route; otherwise the toolbar becomes the activity's support action bar and its back
     * button, visibility, background alpha and icon colors follow the payload.
     */
    private void setupToolbar(View view, final ForwardPayload payload) {
        appBarWrap = view.findViewById(R.id.appbar_wrap);
        appBarHolder = view.findViewById(R.id.appbar_holder);

        if (payload.isHomePage && isHomePath() && isRootFragment) {
            appBarWrap.setVisibility(View.GONE);
        } else {
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            toolbar = view.findViewById(R.id.my_toolbar);
            toolbar.setVisibility(View.VISIBLE);
            activity.setSupportActionBar(toolbar);
            toolbarBackBtnLayout = view.findViewById(R.id.toolbar_back_btn_layout);
            toolbarBackBtn = view.findViewById(R.id.toolbar_back_btn);
            toolbarTitle = view.findViewById(R.id.toolbar_title);
            toolbarTitleIconLayout = view.findViewById(R.id.toolbar_title_icon_layout);
            toolbarTitleIcon = view.findViewById(R.id.toolbar_title_icon);
            // The back button is hidden, but still takes space, for payloads that ask for it and
            // for root routes.
            if (payload.hideNavigatorIcon
                    || com.talderex.rexxar.route.RouteManager.getInstance().isRootPathMatch(payload.path)) {
                toolbarBackBtnLayout.setVisibility(View.INVISIBLE);
            } else {
                toolbarBackBtnLayout.setVisibility(View.VISIBLE);
                toolbarBackBtnLayout.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        hideKeyboard();
                        // Back goes to the previous page inside this webview when more than one
                        // payload is stacked and the top page shows its back icon; otherwise it
                        // falls through to the activity.
                        if (payloadStack.size() > 1 && shouldConfirmExit()) {
                            popWebviewPage();
                        } else {
                            activity.onBackPressed();
                        }
                    }
                });
            }
            if (!payload.isHomePage && !payload.hideNavigator) {
                appBarWrap.setVisibility(View.VISIBLE);
            } else {
                appBarWrap.setVisibility(View.GONE);
                // A hidden navigator on a non-fullscreen page would put content under the status
                // bar, so the container is padded down by the status bar height.
                if (payload.hideNavigator && !payload.fullscreen) {
                    WebviewActivity webviewActivity = (WebviewActivity) getActivity();
                    if (webviewActivity != null) {
                        int statusBarHeight = webviewActivity.getStatusBarHeight();
                        webviewContainer.setPadding(0, statusBarHeight, 0, 0);
                    }
                }
            }
            // Removing the outline provider drops the shadow the app bar would cast.
            appBarWrap.setOutlineProvider(null);

            // barColor follows the payload's status bar color (black maps to black, anything else
            // to white); with no color set, fullscreen pages use white and others black.
            if (payload.statusBarColor != null) {
                if (payload.statusBarColor == BarColor.black) {
                    barColor = blackColor;
                } else {
                    barColor = whiteColor;
                }
            } else {
                if (payload.fullscreen) {
                    barColor = whiteColor;
                } else {
                    barColor = blackColor;
                }
            }
            // A fading bar starts fully transparent with its title hidden, and ScrollListener
            // raises both as the page scrolls; otherwise the bar is opaque from the start.
            if (payload.changeBarBgWhenScrolling) {
                setToolbarAlpha(0);
                toolbarTitle.setVisibility(View.INVISIBLE);
            } else {
                setToolbarAlpha(255);
                toolbarTitle.setVisibility(View.VISIBLE);
            }
            setBackIconColor(barColor);
        }

        // The right button is looked up even when the app bar was hidden above; its views come
        // from the same layout.
        if (payload.rightButton != null) {
            switch(payload.rightButton) {
                case share:
                    rightButtonView = view.findViewById(R.id.toolbar_share_btn);
                    break;
                case cancel:
                    rightButtonView = view.findViewById(R.id.toolbar_cancel_btn);
                    break;
                case done:
                    rightButtonView = view.findViewById(R.id.toolbar_done_btn);
                    break;
            }
        }
        if (rightButtonView != null) {
            setupRightButton();
        }
    }

    private boolean isHomePath() {
        return com.talderex.rexxar.route.RouteManager.getInstance().isRootPathMatch(url);
    }

    /**
     * mutate() gives this view its own drawable state, so changing alpha does not change other
     * views that share the same background drawable.
     */
    private void setToolbarAlpha(int alpha) {
        appBarWrap.getBackground().mutate().setAlpha(alpha);
    }

    /**
     * The right button is tinted together with the back icon so both follow the same foreground
     * color.
     */
    private void setBackIconColor(int color) {
        if (toolbarBackBtn != null) {
            toolbarBackBtn.setColorFilter(color);
        }
        setRightButtonColor(color);
    }

    private void setRightButtonColor(int color) {
        if (rightButtonView != null) {
            // Image buttons are tinted with a color filter; any other right button is treated as a
            // TextView and gets the color as text color.
            if (rightButtonView instanceof ImageView) {
                ((ImageView) rightButtonView).setColorFilter(color);
            } else {
                ((TextView) rightButtonView).setTextColor(color);
            }
        }
    }

    /**
     * Makes the right button visible and wires its click: share asks the page to share, while
     * cancel and done both tell a reloading parent and then go back.
     */
    private void setupRightButton() {
        rightButtonView.setVisibility(View.VISIBLE);
        rightButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (payload.rightButton) {
                    case share:
                        shareWebview();
                        break;
                    case cancel:
                        notifyParentModalDismissed();
                        popOrBack(null);
                        break;
                    case done:
                        notifyParentModalDismissed();
                        popOrBack(null);
                        break;
                }
            }
        });
    }

    /**
     * Only a modal page that is currently shown reloads the webview fragment beneath it, so that
     * page can pick up changes made in the modal; pushed pages and other fragment types are left
     * alone.
     */
    private void notifyParentModalDismissed() {
        if (payload.presentMethod == PresentMethod.modal) {
            BaseFragment prevFragment = getPreFragment();
            if (prevFragment != null && prevFragment instanceof WebviewFragment) {
                WebviewFragment webviewFragment = (WebviewFragment) prevFragment;
                if (webviewFragment.webview != null && isModalShown()) {
                    webviewFragment.webview.reloadPage(true);
                }
            }
        }
    }

    /**
     * Once this page has finished animating in, the pool prepares a spare webview so the next push
     * can take it without waiting.
     */
    @Override public void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
        CrashReporter.getInstance().setUserTag("onEnterAnimationEnd");
        WebViewPool.getInstance().preloadWebview();
    }

    /**
     * The home fragment is looked up by the tag "HOME"; if it is missing, this is reported and
     * null returned, and every caller then gives up quietly.
     */
    private HomeFragment getHomeFragment() {
        HomeFragment homeFragment = (HomeFragment) getFragmentManager().findFragmentByTag("HOME");
        if (homeFragment == null) {
            CrashReporter.getInstance().captureMessage("HomeFragment not found");
        }
        return homeFragment;
    }

    /**
     * The pool turns the bare path into a full payload through configPage; a null result means
     * nothing is opened, otherwise it goes through forward like any other navigation.
     */
    private void onNavTitleClick(String path) {
        ForwardPayload forwardPayload = new ForwardPayload();
        forwardPayload.path = path;
        WebViewPool.getInstance().configPage(forwardPayload, new PageConfigCallback() {
            @Override
            public void onForwardPayload(ForwardPayload payload) {
                if (payload == null) {
                    return;
                }
                forward(payload);
            }
        });
    }

    /**
     * Echoes the message and duration back to the named JavaScript function as JSON, for example
     * {"message":"Saved","duration":2000}; without a callback name nothing is sent. A missing
     * duration reads as 0.
     */
    public void showToast(Bundle bundle) {
        String text = bundle.getString("message");
        Integer duration = bundle.getInt("duration");
        String callback = bundle.getString("callback");

        if (TextUtils.isEmpty(callback)) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("message", text);
            result.put("duration", duration);
        } catch (JSONException e) {
        }
        String js = result.toString();
        rexxarView.callFunction(callback, js);
    }

    public void showKeyboard() {
        final BaseFragment topFragment = getTopFragment();
        LogUtils.logTagged("showKeyboard", "isTopFragment:" + (topFragment == this)
                + " isAdded:" + isAdded()
                + " isDetached:" + isDetached()
                + " isSupportVisible:" + isSupportVisible()
                + " isVisible:" + isVisible());
        // Only the top fragment, or any fragment when no top is known, acts; keyboard requests
        // from pages further down the stack are ignored.
        if (topFragment == null || topFragment == this) {
            final WebviewActivity activity = (WebviewActivity)getActivity();
            // The keyboard is shown only if the webview actually took focus, and after a 300 ms
            // delay so focus has settled before the input method is toggled.
            if (rexxarView != null && rexxarView.requestFocus()) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }, 300);
            }
        }
    }

    public void hideKeyboard() {
        final BaseFragment topFragment = getTopFragment();
        LogUtils.logTagged("hideKeyboard", "isTopFragment:" + (topFragment == this)
                + " isAdded:" + isAdded()
                + " isDetached:" + isDetached()
                + " isSupportVisible:" + isSupportVisible()
                + " isVisible:" + isVisible());
        // The window token comes from the webview's inner view; without that view nothing is
        // hidden.
        if (topFragment == null || topFragment == this) {
            WebviewActivity activity = (WebviewActivity)getActivity();
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
            if (rexxarView != null) {
                inputMethodManager.hideSoftInputFromWindow(rexxarView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Sends the picker result to the function named by ImagePickerBridge's pending value. The
     * "data" text is parsed as JSON and nested, so {"result":"ok","data":"{\"a\":1}"} becomes
     * {"data":{"a":1},"result":"ok"}; text that fails to parse is reported and nothing is sent.
     */
    public void callbackResult(Bundle bundle) {
        String callback = ImagePickerBridge.getInstance().getPendingPath();
        if (TextUtils.isEmpty(callback) || bundle == null) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            String resultCode = bundle.getString("result");
            String text = bundle.getString("data");
            if (!TextUtils.isEmpty(text)) {
                result.put("data", new JSONObject(text));
            }
            result.put("result", resultCode);
        } catch (Exception e) {
            CrashReporter.getInstance().captureException(e);
            return;
        }
        String js = result.toString();
        rexxarView.callFunction(callback, js);
    }

    /**
     * Builds the location reply for the callback kept by LocationHelper. Success sends
     * CURRENT_LOCATION_DONE with latitude, longitude and accuracy; failure sends
     * CURRENT_LOCATION_FAILURE with the error text, and includes the last known coordinates only
     * when the error is ONLY_LAST_LOCATION.
     */
    public void sendLocation(boolean success, Bundle bundle) {
        String callbackName = LocationHelper.getInstance().getCallbackName();
        if (TextUtils.isEmpty(callbackName)) {
            return;
        }
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        String errMessage = "";
        String callResult = "CURRENT_LOCATION_FAILURE";
        if (success) {
            callResult = "CURRENT_LOCATION_DONE";
            try {
                data.put("latitude", bundle.getDouble("latitude"));
                data.put("longitude", bundle.getDouble("longitude"));
                data.put("accuracy", bundle.getDouble("accuracy"));
            } catch (JSONException e) {
            }
        } else {
            try {
                errMessage = bundle.getString("error");
                if (TextUtils.equals(errMessage, "ONLY_LAST_LOCATION")) {
                    data.put("latitude", bundle.getDouble("latitude"));
                    data.put("longitude", bundle.getDouble("longitude"));
                    data.put("accuracy", bundle.getDouble("accuracy"));
                }
            } catch (JSONException e) {
            }
        }
        try {
            result.put("result", callResult);
            result.put("data", data);
            if (!TextUtils.isEmpty(errMessage)) {
                result.put("error", errMessage);
            }
        } catch (JSONException e) {
        }
        String js = result.toString();
        LogUtils.logTagged(LocationHelper.TAG, "callOnLocation result:" + js);
        rexxarView.callFunction(callbackName, js);
    }

    /**
     * This runs on the UI thread. A hidden status bar only updates the activity state. A color
     * that is neither white nor black falls back to initImmersionBar.
     */
    public void applyStatusBar(final StatusBarState statusBarState) {
        post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                ((WebviewActivity) getActivity()).applyStatusBarState(statusBarState);

                // Besides the status bar font, barColor is updated so later icon tinting and
                // initImmersionBar use the new color.
                if (!statusBarState.statusBarHidden) {
                    if (statusBarState.statusBarColor == BarColor.white) {
                        //根据前景颜色设置状态栏颜色
                        ImmersionBar.with(WebviewFragment.this)
                                .statusBarDarkFont(false)
                                .init();
                        barColor = whiteColor;
                    } else if (statusBarState.statusBarColor == BarColor.black) {
                        //根据前景颜色设置状态栏颜色
                        ImmersionBar.with(WebviewFragment.this)
                                .statusBarDarkFont(true)
                                .init();
                        barColor = blackColor;
                    } else {
                        initImmersionBar();
                    }
                }
            }
        });
    }

    /**
     * Builds the payment reply for the JavaScript function whose name was stored by the matching
     * pay manager; the stored name is cleared as soon as it is read, so a second result for the
     * same payment finds no callback and sends nothing. Unless invokePayImmediately is set, the
     * reply waits in pendingPayCallback until onResume.
     */
    public void handlePayResult(final boolean result, final String method,
                                boolean invokePayImmediately, final int errCode) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String callback = "";
                if (TextUtils.equals(method, "wechat")) {
                    callback = WechatShareManager.getInstance().getPayTag();
                    WechatShareManager.getInstance().setPayTag("");
                } else if (TextUtils.equals(method, "alipay")) {
                    callback = AlipayManager.getInstance().getCallbackName();
                    AlipayManager.getInstance().setCallbackName("");
                }
                if (TextUtils.isEmpty(callback)) {
                    return;
                }
                JSONObject json = new JSONObject();
                // The reply looks like {"result":"PAY_DONE","code":0,"method":"..."} with the
                // given error code and method, or PAY_FAILURE when result is false.
                String text = result ? "PAY_DONE" : "PAY_FAILURE";
                try {
                    json.put("result", text);
                    json.put("code", errCode);
                    json.put("method", method);
                } catch (JSONException e) {
                }
                String js = json.toString();
                if (rexxarView == null) {
                    CrashReporter.getInstance().captureMessage("webview not exists when invoke pay callback");
                    return;
                }
                rexxarView.callFunction(callback, js);
            }
        };

        if (invokePayImmediately) {
            runnable.run();
        } else {
            pendingPayCallback = runnable;
        }
    }

    /**
     * Scan results are always deferred to the next onResume, so the reply is sent once the page is
     * back in front; an empty callback name sends nothing.
     */
    public void handleScanResult(final String type, final String code, final String callback) {
        pendingScanCallback = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(callback)) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("type", type);
                    json.put("code", code);
                } catch (JSONException e) {
                }
                String js = json.toString();
                if (rexxarView == null) {
                    CrashReporter.getInstance().captureMessage("webview not exists when invoke scan callback");
                    return;
                }
                rexxarView.callFunction(callback, js);
            }
        };
    }

    public boolean isModalShown() {
        return isModalShown;
    }

    /**
     * Replaces what this fragment shows without pushing. Home pages are handed to
     * HomeFragment.replacePage. A root route with stacked pages clears the stack and loads as
     * "POP"; any other route rewrites the top stack entry's path, copying over a status bar color
     * or right button when given, and loads as "REPLACE".
     */
    public void updatePage(String url, boolean isHomePage, ForwardPayload payload) {
        if (isHomePage) {
            HomeFragment homeFragment = getHomeFragment();
            if (homeFragment == null) {
                return;
            }
            homeFragment.replacePage(payload);
        } else {
            boolean isPop = false;
            if (com.talderex.rexxar.route.RouteManager.getInstance().isRootPathMatch(url) && payloadStack.size() > 0) {
                payloadStack.clear();
                isPop = true;
            } else {
                if (payloadStack.size() > 0) {
                    ForwardPayload forwardPayload = (ForwardPayload) payloadStack.pop();
                    forwardPayload.path = url;
                    if (payload.statusBarColor != null) {
                        forwardPayload.statusBarColor = payload.statusBarColor;
                    }
                    if (payload.rightButton != null) {
                        forwardPayload.rightButton = payload.rightButton;
                    }
                    payloadStack.push(forwardPayload);
                    LogUtils.logTagged(LogConstants.pageFlowTag, String.format("WebviewFragment updateInWebview %s", url));
                }
            }
            // url is set before loadPage because loadPage navigates to this field rather than to
            // the argument.
            this.url = url;
            this.payload.path = url;
            if (isPop) {
                loadPage("POP", true);
            } else {
                loadPage("REPLACE", true);
            }
            if (payload != null) {
                if (payload.statusBarColor != null) {
                    StatusBarState statusBarState = new StatusBarState();
                    statusBarState.statusBarHidden = false;
                    statusBarState.statusBarColor = payload.statusBarColor;
                    applyStatusBar(statusBarState);
                }
                this.payload.rightButton = payload.rightButton;
                updateRightButton();
            }
        }
    }

    /**
     * Reattaches a webview after the pool took the previous one back; it does nothing while one is
     * bound. Without a view nothing can be attached, and that case is reported for only part of
     * the calls: values 0 to 20 out of 0 to 99 report, about 21 in 100.
     */
    public void restorePage(boolean fromPop) {
        if (webview == null) {
            View view = getView();
            if (view != null) {
                LogUtils.logTagged(LogConstants.pageFlowTag, "restorePage getView() != null");
                attachWebview(view, fromPop);
            } else {
                LogUtils.logTagged(LogConstants.pageFlowTag, "restorePage getView() == null");
                if ((int)(Math.random() * 100) > 20) {
                    return;
                }
                CrashReporter.getInstance().captureMessage(
                        "WebviewFragment getView null result fromPop: " + fromPop
                );
            }
        }
    }

    public void setFragmentTag(String fragmentTag) {
        this.fragmentTag = fragmentTag;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    /**
     * Showing a modal page switches a text right button to the done label.
     */
    public void setModalShown(boolean modalShown) {
        isModalShown = modalShown;

        if (modalShown && payload.presentMethod == PresentMethod.modal) {
            setDoneTitle();
        }
    }

    private void setDoneTitle() {
        if (getView() != null) {
            if (rightButtonView instanceof TextView) {
                ((TextView) rightButtonView).setText(R.string.toolbar_done);
            }
        }
    }

    /**
     * Acquires the webview ahead of view creation, so attachWebview later reuses it instead of
     * asking the pool itself; url is taken from the payload path here.
     */
    public void initFragment(int poolType, boolean isRootFragment, ForwardPayload payload) {
        this.isRootFragment = isRootFragment;
        this.url = payload.path;
        createWebview(poolType, payload);
    }

    /**
     * Sets the toolbar title and an optional round icon loaded with Glide; when a URL is given,
     * tapping the title or icon opens it through onNavTitleClick. Any call also marks the title as
     * set, which turns off the blank-screen check.
     */
    public void setTitle(String text, final String iconImageUrl, final String url) {
        final String iconUrl = iconImageUrl;

        if (toolbarTitle != null) {
            toolbarTitle.setText(text);
        }

        if (toolbarTitleIconLayout != null) {
            if (TextUtils.isEmpty(iconUrl)) {
                toolbarTitleIconLayout.setVisibility(View.GONE);
            } else {
                toolbarTitleIconLayout.setVisibility(View.VISIBLE);
                ((RequestBuilder) Glide.with(getActivity())
                        .load(iconUrl)
                        .circleCrop())
                        .into(toolbarTitleIcon);
            }

            if (TextUtils.isEmpty(url)) {
                toolbarTitleIconLayout.setOnClickListener(null);
                toolbarTitle.setOnClickListener(null);
            } else {
                toolbarTitleIconLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNavTitleClick(url);
                    }
                });
                toolbarTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNavTitleClick(url);
                    }
                });
            }
        }
        navTitleCalled = true;
    }

    /**
     * A modal page swallows back presses except on the channel the check names. Otherwise back
     * first pops inside the webview when possible, and only then dismisses the page through the
     * parent.
     */
    @Override public boolean onBackPressed() {
        if (payload != null
                && payload.presentMethod == PresentMethod.modal
                && !ChannelManager.getInstance().isHuaweiChannel()) {
            return true;
        }
        if (payloadStack.size() > 1 && shouldConfirmExit()) {
            popWebviewPage();
            return true;
        }

        notifyParentModalDismissed();
        return super.onBackPressed();
    }

    /**
     * Modal pages slide vertically, animated pages slide horizontally, and home or root pages drop
     * the enter animation so they appear without sliding in; a null animator is returned when
     * neither applies.
     */
    @Override public FragmentAnimator onCreateFragmentAnimator() {
        if (payload.presentMethod != null && payload.presentMethod == PresentMethod.modal) {
            return new DefaultVerticalAnimator();
        } else if (payload.animated) {
            FragmentAnimator animator = new DefaultHorizontalAnimator();
            if (payload.isHomePage || com.talderex.rexxar.route.RouteManager.getInstance().isRootPathMatch(payload.path)) {
                animator.setEnter(0);
            }
            return animator;
        }
        return null;
    }

    /**
     * Merges the status bar color and right button from a newly shown page into the current
     * payload. A set color is also applied to the status bar, while the right button is copied
     * even when null, which removes the button.
     */
    private void updatePayload(ForwardPayload payload) {
        if (this.payload == null) {
            this.payload = new ForwardPayload();
        }
        if (this.payload.isHomePage == null) {
            if (isRootFragment) {
                this.payload.isHomePage = true;
            } else {
                this.payload.isHomePage = false;
            }
        }
        if (payload.statusBarColor != null) {
            this.payload.statusBarColor = payload.statusBarColor;
            StatusBarState statusBarState = new StatusBarState();
            statusBarState.statusBarHidden = false;
            statusBarState.statusBarColor = payload.statusBarColor;
            applyStatusBar(statusBarState);
        }
        this.payload.rightButton = payload.rightButton;
        updateRightButton();
    }

    /**
     * A fullscreen page keeps the immersive bar while its content color is black or the scrolled
     * title bar is showing; non-fullscreen pages always use the title bar setup.
     */
    @Override
    public void initImmersionBar() {
        if (payload.fullscreen) {
            boolean isImmerseBar = barColor == blackColor || isToolbarVisible;
            setupImmersionBar(toolbar, isImmerseBar);
        } else {
            setupTitleBar(toolbar);
        }
    }

    /**
     * Keeps the right button in step with payload.rightButton: an existing view is hidden before
     * the new one is looked up, a null value hides and forgets the view, and whatever view remains
     * is wired and tinted with the current barColor.
     */
    private void updateRightButton() {
        if (payload.rightButton != null && rightButtonView != null) {
            // 先去掉右上角按钮
            rightButtonView.setVisibility(View.GONE);
            findRightButtonView();
        } else if (payload.rightButton != null && rightButtonView == null) {
            findRightButtonView();
        } else if (payload.rightButton == null) {
            if (rightButtonView != null) {
                rightButtonView.setVisibility(View.GONE);
            }
            rightButtonView = null;
        }
        if (rightButtonView != null) {
            setupRightButton();
            setRightButtonColor(barColor);
        }
    }

    /**
     * Without a view the lookup is skipped, leaving rightButtonView as it was.
     */
    private void findRightButtonView() {
        View view = getView();
        if (view == null) {
            return;
        }
        switch (payload.rightButton) {
            case share:
                rightButtonView = view.findViewById(R.id.toolbar_share_btn);
                break;
            case cancel:
                rightButtonView = view.findViewById(R.id.toolbar_cancel_btn);
                break;
            case done:
                rightButtonView = view.findViewById(R.id.toolbar_done_btn);
                break;
        }
    }

    public void shareWebview() {
        rexxarView.callFunction("Dejavu.share");
    }

    /**
     * With no target path, back pops one page inside the webview when more than one is stacked,
     * else asks HomeFragment to go back. With a target path, it pops inside the webview only if
     * the path is stacked, and otherwise hands the payload to HomeFragment.
     */
    public void popOrBack(BackwardPayload backwardPayload) {
        if (backwardPayload == null || TextUtils.isEmpty(backwardPayload.popToPath)) {
            if (payloadStack.size() > 1) {
                popWebviewPage();
            } else {
                HomeFragment homeFragment = getHomeFragment();
                if (homeFragment == null) {
                    return;
                }
                homeFragment.popBack(backwardPayload);
            }
        } else {
            if (payloadStack.size() > 1 && containsPath(backwardPayload.popToPath)) {
                popToPath(backwardPayload.popToPath);
            } else {
                HomeFragment homeFragment = getHomeFragment();
                if (homeFragment == null) {
                    return;
                }
                homeFragment.popBack(backwardPayload);
            }
        }
    }

    /**
     * Callers check that at least two payloads are stacked, since the second peek needs an entry
     * left after the pop. Leaving an IM-related page rebuilds the toolbar and scroll listener for
     * the page below and replaces the whole payload with a copy of it; leaving any other page only
     * updates the path.
     */
    public void popWebviewPage() {
        // With no webview bound there is nothing to navigate back in, so the whole fragment is
        // popped instead.
        if (webview == null) {
            CrashReporter.getInstance().captureMessage("HomeWebViewCompete");
            pop();
        } else {
            ForwardPayload preForwardPayload = (ForwardPayload) payloadStack.peek();
            payloadStack.pop();
            ForwardPayload forwardPayload = (ForwardPayload) payloadStack.peek();

            if (preForwardPayload.isImRelatedPath) {
                View view = getView();
                if (view != null) {
                    setupToolbar(view, forwardPayload);
                }
                setScrollListener(forwardPayload);
            }
            if (forwardPayload != null) {
                LogUtils.logTagged(LogConstants.pageFlowTag, String.format("WebviewFragment popInWebview %s", forwardPayload.path));

                url = forwardPayload.path;
                if (preForwardPayload.isImRelatedPath) {
                    payload = forwardPayload.copy();
                } else {
                    payload.path = url;
                }
                navigateWebview(url, "POP");

                updatePayload(forwardPayload);
            }
        }
    }

    /**
     * The first push inside this webview stacks a copy of the current payload so popping can
     * return to it. IM-related pages also take over the payload: they keep the current fullscreen
     * and navigator flags, count as home page only on a root route, and get a rebuilt toolbar,
     * action bar height and scroll listener.
     */
    public void pushPage(ForwardPayload forwardPayload) {
        LogUtils.logTagged(LogConstants.pageFlowTag, String.format("WebviewFragment pushInWebview %s", forwardPayload.path));
        if (payloadStack.size() == 0) {
            payloadStack.push(payload.copy());
        }
        url = forwardPayload.path;
        payload.path = url;
        if (forwardPayload.isImRelatedPath) {
            ForwardPayload imForwardPayload = forwardPayload.copy();
            imForwardPayload.fullscreen = payload.fullscreen;
            imForwardPayload.hideNavigator = payload.hideNavigator;
            imForwardPayload.isHomePage = com.talderex.rexxar.route.RouteManager.getInstance().isRootPathMatch(imForwardPayload.path);
            payloadStack.push(imForwardPayload);
            payload = imForwardPayload.copy();
            View view = getView();
            if (view != null) {
                setupToolbar(view, imForwardPayload);
            }
            setActionBarHeight(ScreenUtils.getActionBarHeight(getActivity()));
            setScrollListener(imForwardPayload);
        } else {
            payloadStack.push(forwardPayload.copy());
        }
        navigateWebview(forwardPayload.path, "PUSH");

        updatePayload(forwardPayload);
    }

    /**
     * Navigation to the route already shown, or while this fragment is inactive, is ignored; for
     * the login route that case is still logged with its reason. Pages marked useSameWebView are
     * pushed inside this webview; others deactivate this fragment and ask HomeFragment to push a
     * new one, which blocks repeated forwards until this fragment becomes active again.
     */
    public void forward(ForwardPayload forwardPayload) {
        if (isCurrentPath(forwardPayload.path) || !isActive()) {
            if (TextUtils.equals(Uri.parse(forwardPayload.path).getPath(), "/app-login")
                    && webview != null) {
                String status = "currentPath";
                if (!isActive()) {
                    status = "inActive";
                }
                LogManager.getInstance().logEvent(
                        "forward_app_login",
                        status,
                        String.valueOf(webview.getWebviewId()));
            }
            return;
        }
        if (TextUtils.equals(Uri.parse(forwardPayload.path).getPath(), "/app-login")
                && webview != null) {
            LogManager.getInstance().logEvent(
                    "forward_app_login",
                    "normal",
                    String.valueOf(webview.getWebviewId())
            );
        }

        if (forwardPayload.useSameWebView) {
            pushPage(forwardPayload);
        } else {
            HomeFragment homeFragment = getHomeFragment();
            if (homeFragment == null) {
                return;
            }
            setActive(false);
            homeFragment.pushPage(forwardPayload);
        }
    }

    /**
     * Opens a consult page through HomeFragment and deactivates this fragment, so a second request
     * is ignored until it is active again.
     */
    public void forwardQiyu(QiyuPayload qiyuPayload) {
        if (!isActive()) {
            return;
        }
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment == null) {
            return;
        }
        setActive(false);
        homeFragment.showConsult(qiyuPayload);
    }

    /**
     * Compares the full string, query included, so "/a?x=1" and "/a" count as different routes.
     */
    public boolean isCurrentPath(String url) {
        if (TextUtils.equals(url, this.url)) {
            return true;
        }
        return false;
    }

    /**
     * Pops stacked payloads until one whose path, with the query ignored, matches the target. For
     * example, with a stack of /a, /b?x=1, /c and target "/b", /c is popped and /b?x=1 becomes
     * url. popOrBack checks containsPath first; without a match the loop would empty the stack and
     * peek would throw.
     */
    public void popToPath(String backPath) {
        if (webview == null) {
            LogManager.getInstance().logEvent(
                    "blank_screen",
                    "nativeUnknownError",
                    "WebviewNotBinding");
            pop();
        } else {
            ForwardPayload forwardPayload = (ForwardPayload) payloadStack.peek();
            boolean isImRelatedPath = forwardPayload.isImRelatedPath;
            Uri targetUri = Uri.parse(backPath);
            String targetPath = targetUri.getPath();
            while (!TextUtils.equals(targetPath, Uri.parse(forwardPayload.path).getPath())) {
                payloadStack.pop();
                forwardPayload = (ForwardPayload) payloadStack.peek();
                isImRelatedPath = forwardPayload.isImRelatedPath;
            }
            url = forwardPayload.path;
            if (isImRelatedPath) {
                payload = forwardPayload.copy();
            } else {
                payload.path = url;
            }
            navigateWebview(url, "POP");

            updatePayload(forwardPayload);
        }
    }

    /**
     * Matches on the path part only, so "/b?x=1" on the stack matches a target of "/b"; every
     * stacked entry, including the starting page, is checked.
     */
    public boolean containsPath(String backPath) {
        Uri targetUri = Uri.parse(backPath);
        String targetPath = targetUri.getPath();
        Iterator iterator = payloadStack.iterator();
        while (iterator.hasNext()) {
            ForwardPayload forwardPayload = (ForwardPayload) iterator.next();
            if (TextUtils.equals(targetPath, Uri.parse(forwardPayload.path).getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Navigates to the current url and shows the inner view; passing false would hide it, though
     * each call in this class passes true.
     */
    public void loadPage(String position, boolean useCache) {
        navigateWebview(url, position);
        int visibility = useCache ? View.VISIBLE : View.GONE;
        if (rexxarView != null) {
            rexxarView.setVisibility(visibility);
        }
    }

    public void requestHomeData(String path, NativeWebViewFragment.Config webConfig) {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment == null) {
            return;
        }
        homeFragment.pushPath(path, webConfig);
    }

    /**
     * Only registers a ready callback; the page is reloaded as "PUSH" when the webview next
     * reports it is ready, and nothing happens with no webview bound.
     */
    public void refreshPage() {
        LogUtils.logTagged(LogConstants.pageFlowTag, "refreshPage " + url + " mDejavuWebview == null : " + (webview == null));
        if (webview != null) {
            webview.setReadyCallback(new Runnable() {
                @Override
                public void run() {
                    syncStatusBarHeight();
                    loadPage("PUSH", true);
                }
            });
        }
    }

    public void reloadWebview() {
        if (webview != null) {
            webview.reloadPage(true);
        } else {
            CrashReporter.getInstance().captureMessage("mDejavuWebview is null");
        }
    }

    /**
     * Adds a share button only when no right button exists yet, and records share in the payload
     * so the click handler takes the share branch.
     */
    public void showRightButton() {
        if (rightButtonView != null) {
            return;
        }
        View view = getView();
        if (view != null) {
            rightButtonView = view.findViewById(R.id.toolbar_share_btn);
            payload.rightButton = RightButton.share;
            setupRightButton();
            setRightButtonColor(barColor);
        } else {
            CrashReporter.getInstance().captureMessage("WebviewFragment getView null result");
        }
    }

    /**
     * Requires a bound webview; callers either check for one or run where attachWebview has just
     * set it.
     */
    public void navigateWebview(String path, String position) {
        webview.navigateRoute(path, position);
    }

    public String getUrl() {
        return url;
    }

    public DejavuWebview getWebview() {
        return webview;
    }

    public ForwardPayload getPayload() {
        return payload;
    }

    /**
     * Publishes the height to the page as a global, for example height 56 runs
     * "window.Dejavu.actionBarHeight = 56;" after making sure window.Dejavu exists.
     */
    public void setActionBarHeight(int height) {
        if (webview != null) {
            webview.evaluateJavascript(
                String.format(
                    "window.Dejavu = window.Dejavu || {}; window.Dejavu.actionBarHeight = %d;",
                    height)
            );
        }
    }

    /**
     * The status bar height comes from the hosting activity and is published to the page the same
     * way as the action bar height.
     */
    public void syncStatusBarHeight() {
        if (getActivity() == null) {
            return;
        }
        int statusBarHeight = ((WebviewActivity) getActivity()).getStatusBarHeight();
        setStatusBarHeight(statusBarHeight);
    }

    public void setStatusBarHeight(int height) {
        if (webview != null) {
            webview.evaluateJavascript(
                    String.format(
                            "window.Dejavu = window.Dejavu || {}; window.Dejavu.statusBarHeight = %d;",
                            height)
            );
        }
    }

    /**
     * Reads the back icon flag of the top stacked page, or of the current payload before any push;
     * false tells the back handlers not to pop inside the webview.
     */
    @Override
    public boolean shouldConfirmExit() {
        if (payloadStack.size() >= 1) {
            ForwardPayload forwardPayload = (ForwardPayload) payloadStack.peek();
            return ! forwardPayload.hideNavigatorIcon;
        } else {
            return !payload.hideNavigatorIcon;
        }
    }

    public void evaluateJs(String functionName, String data) {
        if (rexxarView != null) {
            rexxarView.callFunction(functionName, data);
        }
    }

    /**
     * Fades the app bar in as the page scrolls down: alpha grows linearly up to distanceOfOpaque,
     * which defaults to the toolbar's measured height. For example, with a height of 168 and y of
     * 84, 84 * 255 / 168 gives 127 by integer division before Math.round, and any y above 168
     * gives 255.
     */
    private class ScrollListener implements com.talderex.rexxar.view.RexxarWebViewCore.WebViewScrollListener {
        @Override
        public void onScrollChanged(int x, int y, int oldX, int oldY) {
            if (!isAdded()
                    || isDetached()) {
                return;
            }
            int distanceOfOpaque;
            if (payload.distanceOfOpaque == 0) {
                distanceOfOpaque = toolbar.getMeasuredHeight();
            } else {
                distanceOfOpaque = payload.distanceOfOpaque;
            }
            if (y > distanceOfOpaque) {
                setToolbarAlpha(255);
            } else {
                // A zero distance, such as an unmeasured toolbar, leaves the alpha unchanged
                // instead of dividing by zero.
                if (distanceOfOpaque != 0) {
                    int alpha = Math.round(y * 255 / distanceOfOpaque);
                    setToolbarAlpha(alpha);
                }
            }
            // Past the top the title shows and icons turn black; back at the top the title hides,
            // icons return to barColor, the immersive bar is restored, and a page that hides its
            // navigator hides the bar again.
            if (y > 0) {
                toolbarTitle.setVisibility(View.VISIBLE);
                setBackIconColor(blackColor);
                if (!isToolbarVisible) {
                    setupTitleBar(toolbar);
                    isToolbarVisible = true;
                }
                appBarWrap.setVisibility(View.VISIBLE);
            } else {
                toolbarTitle.setVisibility(View.GONE);
                setBackIconColor(barColor);
                boolean darkBar = barColor == blackColor;
                setupImmersionBar(toolbar, darkBar);
                isToolbarVisible = false;
                if (payload.hideNavigator) {
                    appBarWrap.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Stops the blank-screen check so it cannot run for a destroyed fragment.
        handler.removeCallbacks(blankScreenCheck);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentDestroyView " + url);

        // The webview goes back to the pool on a later pass rather than during view teardown; the
        // pool's reset callback then clears this fragment's references.
        post(new Runnable() {
            @Override
            public void run() {
                WebViewPool.getInstance().releaseWebview(webview);
            }
        });
    }

    @Override public void onResume() {
        super.onResume();
        // Deferred payment and scan replies are delivered here, once the fragment is resumed.
        runPendingCallbacks();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both flags are restored in onCreate only when no arguments are present.
        outState.putBoolean("RexxarNavTitleCalled", navTitleCalled);
        outState.putBoolean("IsFirstVisible", isFirstVisible);
    }

    @Override public void onStart() {
        super.onStart();
        // Each start lets the bound webview run its widget callback.
        if (webview != null) {
            CrashReporter.getInstance().setUserTag(String.format("WebviewFragment onStart invokeWidgetCallback %s", url));
            webview.invokeWidgetCallback();
        }
    }

    /**
     * True until the first visibility callback, or restored from saved state; it keeps the
     * fragment below from being touched on the first show.
     */
    boolean isFirstVisible = true;

    /**
     * Marks the bound webview visible, or first reattaches one through restorePage when the pool
     * has taken it back. On later shows, a webview fragment beneath this one is also asked, 200 ms
     * later, to restore its webview; restorePage does nothing if it still has one.
     */
    @Override public void onFragmentSupportVisible() {
        super.onFragmentSupportVisible();
        final BaseFragment prevFragment = getPreFragment();

        if (webview != null) {
            LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentSupportVisible " + url + " mDejavuWebview != null " + webview.getInitStatus());
            webview.setVisible(true);
        } else {
            LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentSupportVisible " + url + " mDejavuWebview == null");

            restorePage(true);
            if (webview != null) {
                LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentSupportVisible " + url + " restorePage completed " + webview.getInitStatus());

                webview.setVisible(true);
            }
        }
        if (!isFirstVisible &&
                prevFragment != null &&
                prevFragment instanceof WebviewFragment) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (prevFragment != null
                            && ((WebviewFragment)prevFragment).getActivity() != null) {
                        LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentSupportVisible prevFragment restorePage");
                        ((WebviewFragment)prevFragment).restorePage(true);
                    }
                }
            }, 200);
        }
        isFirstVisible = false;
    }

    /**
     * Only tells the webview it is hidden; the webview stays bound until onDestroyView releases it
     * or the pool takes it back.
     */
    @Override public void onFragmentSupportInvisible() {
        super.onFragmentSupportInvisible();

        LogUtils.logTagged(LogConstants.pageFlowTag, "onFragmentSupportInvisible " + url);
        if (webview != null) {
            webview.setVisible(false);
        }
    }
}

/*
 * Hosts and steers the app's stack of web view pages. On first creation it opens the root page at
 * "/" and, 500 ms later, routes the launch JSON kept in its arguments. routePayload chooses one of
 * four routes: a full-URL page, the customer-service consult, a direct push or replace, or a click
 * log followed by WebViewPool configuration. pushPage and replacePage finish through loadAndRun,
 * which prepares the page's web view before the fragment transaction runs. Backward moves find a
 * target in the stack and pop to it, then finish in that page or through a queued
 * DeferredNavigation.
 */
package app.fragment;

import app.base.FragmentTransactor;
import app.base.BaseFragment;
import app.util.AnalyticsEvents;
import app.util.AuthManager;
import app.util.CrashReporter;
import com.mivotra.dejavu.util.PageConfigCallback;
import com.mivotra.dejavu.util.LogConstants;
import app.util.LogUploader;
import com.mivotra.dejavu.util.LogManager;
import app.util.PathStamper;
import com.mivotra.dejavu.util.LogUtils;
import app.util.WebViewPool;

import com.talderex.rexxar.route.RouteManager;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.model.BackwardPayload;
import com.mivotra.dejavu.model.ForwardPayload;
import com.mivotra.dejavu.model.PresentMethod;
import com.mivotra.dejavu.model.qiyu.QiyuPayload;
import com.mivotra.dejavu.model.qiyu.QiyuPayloadConfig;
import com.mivotra.dejavu.model.qiyu.QiyuPayloadSource;
import com.mivotra.dejavu.qiyu.QiyuHelper;
import com.mivotra.dejavu.view.DejavuWebview;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class HomeFragment extends BaseFragment {

    /**
     * 首页关于推送&应用启动相关的变量
     */
    private static final String NAVIGATE_DATA = "NAVIGATE_DATA";

    /**
     * Argument key for the launch source; routePayload compares its value with "push", "applink",
     * "deeplink" and "openinstall" to decide whether the click is logged and configured first.
     */
    private static final String navigate_source = "navigate_source";

    /**
     * These three static forwarders reach the private open and backward methods; the anonymous
     * runnables below call them with HomeFragment.this, and other classes in the package can call
     * them too.
     */
    static void openPathInternal(HomeFragment home, String path, boolean force) {
        home.openWebPage(path, force);
    }

    static void openHomeInternal(HomeFragment home, boolean force) {
        home.openHomePage(force);
    }

    static void navigateBackInternal(HomeFragment home, WebviewFragment fragment, BackwardPayload payload) {
        home.applyBackward(fragment, payload);
    }

    /**
     * @param navigateData         push data in json format
     * @param navigateDataSource   source of the app launch
     */
    public static HomeFragment newInstance(String navigateData, String navigateDataSource) {
        HomeFragment fragment = new HomeFragment();

        // Null or empty launch data becomes "", which navigateFromJson treats as no payload, so
        // routePayload then returns at once on a null payload.
        if (TextUtils.isEmpty(navigateData)) {
            navigateData = "";
        }

        Bundle bundle = new Bundle();
        bundle.putString(NAVIGATE_DATA, navigateData);
        bundle.putString(navigate_source, navigateDataSource);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Builds a root WebviewFragment for path and passes force to loadAndRun as needLoad, so the
     * root fragment is started with the WEBVIEW_ROOT tag only after the web view has been
     * prepared. isWebRootAttached, replacePage and the popTo calls all look the root up by that
     * tag. For example, openHomePage(true) gives path "/" with needLoad true, so loadAndRun skips
     * navigateRoute and starts the fragment with no delay.
     */
    private void openWebPage(String path, boolean force) {
        CrashReporter.getInstance().setUserTag("OpenHomeWebPage");
        final WebviewFragment fragment = WebviewFragment.newInstance(path, null, true, false);
        ForwardPayload payload = new ForwardPayload();
        payload.path = path;
        payload.isImRelatedPath = false;
        loadAndRun(fragment, payload, force, new Runnable() {
            @Override
            public void run() {
                getTransactor().setTag("WEBVIEW_ROOT").start(fragment);
            }
        });
    }

    private void openHomePage(boolean force) {
        openWebPage("/", force);
    }

    /**
     * Used for paths starting with "http": the page opens in a NativeWebViewFragment 1000 ms
     * later, on the main looper, with appendUserAgent off.
     */
    private void pushFullUrlPage(ForwardPayload payload) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        CrashReporter.getInstance().setUserTag(String.format("HomeFragment push to full url notification page: %s", payload.path));
        NativeWebViewFragment.Config config = new NativeWebViewFragment.Config();
        config.appendUserAgent = false;
        final String url = payload.path;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeFragment.this.pushPath(url, config);
            }
        }, 1000);
    }

    /**
     * After 1000 ms the start event is logged, then the method returns when the user is not logged
     * in, so the event is logged even when no consult opens. Otherwise the staffId, groupId and
     * robotFirst query values fill the config.
     */
    private void pushQiyuConsult(ForwardPayload payload) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final String url = payload.path;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 启动客服成功埋点
                LogManager.getInstance().logEvent(
                        AnalyticsEvents.startQiyuService,
                        "push",
                        url
                );
                QiyuPayload qiyuPayload = new QiyuPayload();
                // 没有登录不能打开客服
                if (!AuthManager.getInstance().isLogin()) {
                    return;
                }

                try {
                    QiyuPayloadSource source = new QiyuPayloadSource();
                    source.title = "push";
                    source.url = url;
                    source.custom = "custom";
                    qiyuPayload.source = source;

                    QiyuPayloadConfig qiyuPayloadConfig = new QiyuPayloadConfig();
                    Uri uri = Uri.parse(url);
                    String staffId = uri.getQueryParameter("staffId");
                    String groupId = uri.getQueryParameter("groupId");
                    String robotFirst = uri.getQueryParameter("robotFirst");

                    // staffId and groupId are set only when present and made of digits. For
                    // example, "?staffId=12&groupId=g7&robotFirst=true" gives staffId 12, leaves
                    // groupId unset and sets robotFirst to true.
                    if (!TextUtils.isEmpty(staffId) && TextUtils.isDigitsOnly(staffId)) {
                        qiyuPayloadConfig.staffId = Long.parseLong(staffId);
                    }
                    if (!TextUtils.isEmpty(groupId) && TextUtils.isDigitsOnly(groupId)) {
                        qiyuPayloadConfig.groupId = Long.parseLong(groupId);
                    }
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other non-empty value sets robotFirst to false.
                    if (!TextUtils.isEmpty(robotFirst)) {
                        qiyuPayloadConfig.robotFirst = Boolean.parseBoolean(robotFirst);
                    }
                    qiyuPayload.config = qiyuPayloadConfig;
                } catch (Exception e) {
                    // 极少数异常场景解析失败的埋点
                    LogManager.getInstance().logEvent(
                            AnalyticsEvents.appException,
                            "qiyuPush",
                            url
                    );
                    // When parsing throws, the partly filled payload is dropped for an empty one,
                    // so the consult still opens, but without source or config.
                    qiyuPayload = new QiyuPayload();
                }

                HomeFragment.this.showConsult(qiyuPayload);
            }
        }, 1000);
    }

    /**
     * Reads the three fields now and queues a DeferredNavigation through post. fragment may be
     * null, for example when popBack's previous page is not a WebviewFragment; in that case
     * RetryNavigation does nothing.
     */
    private void applyBackward(final WebviewFragment fragment, BackwardPayload payload) {
        final String path = payload.path;
        final String callback = payload.callback;
        final boolean refresh = payload.refresh;

        post(new DeferredNavigation(this, fragment, path, callback, refresh));
    }

    /**
     * True only when a fragment manager exists and the WEBVIEW_ROOT tag resolves to a
     * WebviewFragment.
     */
    private boolean isWebRootAttached() {
        if (getFragmentManager() != null) {
            return getFragmentManager().findFragmentByTag("WEBVIEW_ROOT") instanceof WebviewFragment;
        }
        return false;
    }

    public void pushOrReplacePage(final ForwardPayload payload) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // A page that is neither marked as home nor matched as a root route is pushed 1000 ms
        // later. Every other page replaces the root.
        if (!payload.isHomePage && !RouteManager.getInstance().isRootPathMatch(payload.path)) {
            CrashReporter.getInstance().setUserTag(String.format("HomeFragment push to normal notification page: %s", payload.path));
            final ForwardPayload copy = payload.copy();

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // For IM-related paths, a usable web view on the top page is reused: the page
                    // is forwarded inside it with useSameWebView set, so no new fragment is
                    // pushed. Without one, it falls back to pushPage.
                    if (copy.isImRelatedPath) {
                        WebviewFragment topView = (WebviewFragment) getTopFragment();

                        if (topView != null) {
                            DejavuWebview rootWebView = topView.getWebview();
                            if (rootWebView != null && rootWebView.isUsable()) {
                                copy.useSameWebView = true;
                                topView.forward(copy);
                                return;
                            }
                        }
                        pushPage(copy);
                    } else {
                        pushPage(copy);
                    }

                }
            }, 1000);

        } else {
            CrashReporter.getInstance().setUserTag(String.format("HomeFragment replace to normal notification page: %s", payload.path));
            // isHomePage is set before copying, so the deferred replace also sees the page as
            // home.
            payload.isHomePage = true;
            // If the root fragment is not attached yet, the replace waits 500 ms. Otherwise it
            // runs at once on the original payload.
            if (!isWebRootAttached()) {
                final ForwardPayload copy = payload.copy();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        replacePage(copy);
                    }
                }, 500);
            } else {
                replacePage(payload);
            }
        }
    }

    // ========================== 点击事件重定向开始=======================================

    public void routePayload(final ForwardPayload payload, final boolean isWarmStart, final String source) {
        // Returns early when there is no payload, the path is empty, or the fragment has no
        // activity. The branches below are tried in order, so an "http" or "https" path always
        // opens as a full URL, even for a customer-service message.
        if (payload == null || TextUtils.isEmpty(payload.path) || getActivity() == null) {
            return;
        }

        // Only the path part is compared, so query parameters such as staffId do not stop a match
        // with the chat route.
        boolean isCustomerService = TextUtils.equals(QiyuHelper.chatRoutePath, Uri.parse(payload.path).getPath()) || payload.isCustomerServiceMessage;

        if (payload.path.startsWith("http")) {
            pushFullUrlPage(payload);
        } else if (isCustomerService) {
            pushQiyuConsult(payload);
        } else if (!TextUtils.equals(source, "push") && !TextUtils.equals(source, "applink")
                && !TextUtils.equals(source, "deeplink") && !TextUtils.equals(source, "openinstall")
                && payload.isHomePage != null) {
            pushOrReplacePage(payload);
        } else {

            // Logs the click as a warm or cold start, then lets WebViewPool configure the page. A
            // null payload from the callback ends the navigation, and any other payload is pushed
            // or replaced. For example, source "push" with path "/order/1" ends up here.
            LogManager.getInstance().buildLog(
                    AnalyticsEvents.pushMessageClicked,
                    isWarmStart ? "warmStart" : "coldStart",
                    payload.path,
                    "native",
                    null,
                    isCustomerService ? "customer_service" : null,
                    null,
                    LogUploader.getInstance().isEnabled()
            );

            WebViewPool.getInstance().configPage(payload, new PageConfigCallback() {
                @Override
                public void onForwardPayload(ForwardPayload payload) {
                    if (payload == null) {
                        return;
                    }

                    pushOrReplacePage(payload);

                }
            });
        }
    }

    public void navigateFromJson(final String navigateDataJson, final boolean isWarmStart, final String source) {

        // Empty JSON leaves payload null, so routePayload returns without navigating. Malformed
        // JSON is logged as an app exception and dropped before routing.
        ForwardPayload payload = null;
        if (!TextUtils.isEmpty(navigateDataJson)) {
            try {
                Gson gson = new Gson();
                payload = gson.fromJson(navigateDataJson, ForwardPayload.class);
            } catch (JsonSyntaxException jse) {
                LogManager.getInstance().logEvent(
                        AnalyticsEvents.appException,
                        "navigate_json",
                        navigateDataJson
                );

                return;
            }
        }

        routePayload(payload, isWarmStart, source);

    }

    public void pushPath(String path, NativeWebViewFragment.Config config) {
        startFragment(NativeWebViewFragment.newInstance(path, config));
    }

    /**
     * Missing fields become refresh false, callback "" and path "", so later code can use them
     * without null checks.
     */
    public void popBack(BackwardPayload payload) {
        if (payload == null) {
            payload = new BackwardPayload();
        }

        if (payload.refresh == null) {
            payload.refresh = false;
        }

        if (payload.callback == null) {
            payload.callback = "";
        }

        if (payload.path == null) {
            payload.path = "";
        }

        LogUtils.logTagged(LogConstants.pageFlowTag, String.format("HomeFragment onPop %s, %b", payload.path, payload.refresh));
        final WebviewFragment topView = (WebviewFragment) getTopFragment();
        WebviewFragment preView = null;
        BaseFragment preFragment = topView.getPreFragment();
        if (preFragment instanceof WebviewFragment) {
            preView = (WebviewFragment) preFragment;
        }
        // Without popToPath only one page is popped, and the backward data goes to the page below.
        // preView is that page, or null when it is not a WebviewFragment.
        if (TextUtils.isEmpty(payload.popToPath)) {
            pop();
            applyBackward(preView, payload);
            return;
        }

        if (getActivity() == null) {
            return;
        }
        List<BaseFragment> fragments = ((WebviewActivity) getActivity()).collectWebviewFragments();
        String targetTag = null;
        // For example, popToPath "/order/detail?id=3" gives path "/order/detail". The first pass
        // needs a page whose URL is exactly "/order/detail?id=3", and the second pass compares
        // "/order/detail" with each page's URL path.
        String path = Uri.parse(payload.popToPath).getPath();
        // whether the top page already contains the target path
        boolean isPathContained = false;
        if (!RouteManager.getInstance().isRootPathMatch(path)) {
            for (BaseFragment fragment : fragments) {
                if (fragment instanceof WebviewFragment) {
                    final WebviewFragment webviewFragment = (WebviewFragment) fragment;
                    final String curUrl = webviewFragment.getUrl();
                    boolean isRealWebViewPath = TextUtils.equals(payload.popToPath, curUrl);
                    // containsPath is asked of the top page, not of the page in the loop, so when
                    // it is true the first WebviewFragment in the collected list becomes the
                    // target.
                    boolean isUrlContained = topView.containsPath(payload.popToPath);
                    if (isRealWebViewPath || isUrlContained) {
                        targetTag = webviewFragment.getFragmentTag();
                        isPathContained = isUrlContained;
                        break;
                    }
                }
            }

            // The second pass runs only when the full-URL pass found no target.
            if (TextUtils.isEmpty(targetTag)) {
                for (BaseFragment fragment : fragments) {
                    if (fragment instanceof WebviewFragment) {
                        final WebviewFragment webviewFragment = (WebviewFragment) fragment;
                        final String curUrl = Uri.parse(webviewFragment.getUrl()).getPath();
                        boolean isRealWebViewPath = TextUtils.equals(path, curUrl);
                        boolean isUrlContained = topView.containsPath(path);
                        if (isRealWebViewPath || isUrlContained) {
                            targetTag = webviewFragment.getFragmentTag();
                            if (isUrlContained) {
                                isPathContained = true;
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            // A root-route target matches only the WEBVIEW_ROOT page whose URL path equals path,
            // and it never counts as contained in the top page.
            WebviewFragment rootFragment = (WebviewFragment) getFragmentManager().findFragmentByTag("WEBVIEW_ROOT");
            if (rootFragment != null && TextUtils.equals(path, Uri.parse(rootFragment.getUrl()).getPath())) {
                targetTag = "WEBVIEW_ROOT";
            }
            isPathContained = false;
        }

        // With no target tag nothing is popped and the payload is dropped.
        if (!TextUtils.isEmpty(targetTag)) {
            final BackwardPayload copy = payload.copy();
            final boolean finalIsPathContained = isPathContained;
            // Once popTo has run, the payload goes to the new top page: popOrBack handles it when
            // the path lives inside that page; otherwise a DeferredNavigation delivers the
            // callback or the refresh.
            getTransactor().popTo(targetTag, false, new Runnable() {
                @Override
                public void run() {
                    BaseFragment fragment = getTopFragment();
                    if (fragment instanceof WebviewFragment) {
                        if (finalIsPathContained) {
                            ((WebviewFragment) fragment).popOrBack(copy);
                        } else {
                            HomeFragment.navigateBackInternal(HomeFragment.this, (WebviewFragment) fragment, copy);
                        }
                    }
                }
            }, R.anim.exit_no_anim);
        }
    }

    // ========================== 点击事件重定向结束=======================================


    public void pushPage(ForwardPayload payload) {
        final WebviewFragment fragment = WebviewFragment.newInstance(payload.path, payload, false, false);
        final String tag = PathStamper.getInstance().stamp(payload.path);
        fragment.setFragmentTag(tag);
        FragmentTransactor transactor = getTransactor();
        LogUtils.logTagged(LogConstants.pageFlowTag, String.format("HomeFragment onPush %s", payload.path));
        PresentMethod method = payload.presentMethod;

        Runnable stepRunnable;
        // Modal pages start with the library's enter and exit animations, animated pages use the
        // transactor defaults, and all other pages start with all four animations at 0.
        if (method != null && method == PresentMethod.modal) {
            stepRunnable = new Runnable() {
                @Override
                public void run() {
                    transactor.setCustomAnimations(me.yokeyword.fragmentation.R.anim.v_fragment_enter, 0, 0,
                                    me.yokeyword.fragmentation.R.anim.v_fragment_exit)
                            .setTag(tag).start(fragment);
                }
            };
        } else if (payload.animated) {
            stepRunnable = new Runnable() {
                @Override
                public void run() {
                    transactor.setTag(tag).start(fragment);
                }
            };
        } else {
            stepRunnable = new Runnable() {
                @Override
                public void run() {
                    transactor.setCustomAnimations(0, 0, 0, 0).setTag(tag).start(fragment);
                }
            };
        }

        // needLoad is false, so when the web view has finished initialising, navigateRoute always
        // runs and the transaction waits 200 ms.
        loadAndRun(fragment, payload, false, stepRunnable);
    }

    public void replacePage(ForwardPayload payload) {
        LogUtils.logTagged(LogConstants.pageFlowTag, String.format("HomeFragment onReplace %s", payload.path));
        WebviewFragment rootFragment = (WebviewFragment) getFragmentManager().findFragmentByTag("WEBVIEW_ROOT");
        final WebviewFragment fragment;
        // With no root, a new root fragment is created and started with the WEBVIEW_ROOT tag in
        // popTo's runnable. With a root, that page is updated in place and the stack pops back to
        // it.
        if (rootFragment == null) {
            fragment = WebviewFragment.newInstance(payload.path, payload, true, true);
            getTransactor().popTo("WEBVIEW_ROOT", true, new Runnable() {
                @Override
                public void run() {
                    getTransactor().setTag("WEBVIEW_ROOT").start(fragment);
                }
            }, R.anim.exit_no_anim);
        } else {
            rootFragment.updatePage(payload.path, false, payload);
            getTransactor().popTo("WEBVIEW_ROOT", false, null, R.anim.exit_no_anim);
        }
    }

    public void showConsult(final QiyuPayload payload) {
        BaseFragment topFragment = getTopFragment();
        // A consult already on top is kept as it is. A consult deeper in the stack is popped to
        // with WEBVIEW_CONSULT and replaced by a fresh one, and with none a consult is started
        // directly.
        if (topFragment instanceof ConsultFragment) {
            return;
        }
        ConsultFragment cachedFragment = findFragment(ConsultFragment.class);
        if (cachedFragment != null) {
            getTransactor().popTo("WEBVIEW_CONSULT", true, new Runnable() {
                @Override
                public void run() {
                    ConsultFragment fragment = ConsultFragment.newInstance(payload);
                    getTransactor().setTag("WEBVIEW_CONSULT").start(fragment);
                }
            }, R.anim.exit_no_anim);
        } else {
            final ConsultFragment fragment = ConsultFragment.newInstance(payload);
            getTransactor().setTag("WEBVIEW_CONSULT").start(fragment);
        }
    }

    /**
     * After popping to the root, openWebPage opens path with force false, so a web view that has
     * finished initialising navigates first and the new root starts 200 ms later.
     */
    public void popToHomeWithPath(final String path) {
        CrashReporter.getInstance().setUserTag("HomeFragment popToHomeAndReopenHome");

        getTransactor().popTo("WEBVIEW_ROOT", true, new Runnable() {
            @Override
            public void run() {
                HomeFragment.openPathInternal(HomeFragment.this, path, false);
            }
        }, R.anim.exit_no_anim);
    }

    public void popToHomeAndReload() {
        CrashReporter.getInstance().setUserTag("HomeFragment popToHomeAndReload");
        // After the pop, and only when the top page is a WebviewFragment, every pooled web view is
        // reloaded, then refreshPage is called on each collected WebviewFragment.
        getTransactor().popTo("WEBVIEW_ROOT", false, new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                BaseFragment fragment = getTopFragment();
                if (fragment instanceof WebviewFragment) {
                    if (getActivity() == null) {
                        return;
                    }
                    List<BaseFragment> fragments = ((WebviewActivity) getActivity()).collectWebviewFragments();
                    CrashReporter.getInstance().setUserTag("popToHomeReloadAllWebViews size:" + fragments.size());
                    // reload all the webViews
                    WebViewPool.getInstance().reloadAllWebviews();

                    for (BaseFragment webviewFragment : fragments) {
                        if (webviewFragment instanceof WebviewFragment) {
                            ((WebviewFragment) webviewFragment).refreshPage();
                        }
                    }
                }
            }
        }, R.anim.exit_no_anim);
    }

    /**
     * Same as popToHomeWithPath("/"): pop to the root, then open "/" with force false.
     */
    public void popToHomeAndReopen() {
        CrashReporter.getInstance().setUserTag("HomeFragment popToHomeAndReopenHome");
        getTransactor().popTo("WEBVIEW_ROOT", true, new Runnable() {
            @Override
            public void run() {
                HomeFragment.openHomeInternal(HomeFragment.this, false);
            }
        }, R.anim.exit_no_anim);
    }

    public void loadAndRun(final WebviewFragment rootFragment, final ForwardPayload fromPayload, boolean needLoad, final Runnable runnable) {
        // The page counts as a root page when its path matches a root route. The flag is passed to
        // initFragment before the web view is read.
        rootFragment.initFragment(1, RouteManager.getInstance().isRootPathMatch(fromPayload.path), fromPayload);
        DejavuWebview dejavuWebview = rootFragment.getWebview();

        int delay = 0;
        // A web view that is not fully initialised is not navigated here, and the runnable runs
        // with no delay. An initialised one navigates at once with "PUSH", and the transaction
        // waits 200 ms. Only needLoad with path "/" skips both.
        boolean isWebViewInitDone = dejavuWebview.getInitStatus() == DejavuWebview.InitStatus.DONE;
        if (isWebViewInitDone) {
            if (!(needLoad && TextUtils.equals(fromPayload.path, "/"))) {
                dejavuWebview.navigateRoute(fromPayload.path, "PUSH");
                delay = 200;
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The transaction is skipped when this fragment is no longer added or has been
                // detached during the delay.
                if (!isAdded() || isDetached()) {
                    return;
                }

                if (runnable != null) {
                    runnable.run();
                }
            }
        }, delay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance returns here, so a recreated fragment neither reopens the root nor
        // replays the launch data.
        if (savedInstanceState != null) {
            return;
        }

        final String navigateDataJson = getArguments().getString(NAVIGATE_DATA);
        final String source = getArguments().getString(navigate_source);


        // The root page opens first, with force true. The launch data is routed 500 ms later as a
        // cold start, once the root has had time to attach.
        openHomePage(true);
        CrashReporter.getInstance().setUserTag("HomeFragment onCreate");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || isDetached()) {
                    return;
                }

                navigateFromJson(navigateDataJson, false, source);
            }
        }, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }
}

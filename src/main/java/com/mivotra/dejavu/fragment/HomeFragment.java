/*
 * Hosts a stack of web-view pages. On a fresh creation it opens the root page at "/" and, half a
 * second later, parses the launch JSON from its arguments into a ForwardPayload and routes it.
 * handleNavigate picks one of four routes: a path starting with "http" goes to a
 * NativeWebviewFragment, and a customer-service path or flag goes to the consult fragment.
 * External launch sources, or a null isHomePage, go through WebviewManager.configPage, and the
 * rest go straight to handleForward. handleForward then either reloads the root WebviewFragment
 * kept under the WEBVIEW_ROOT key (onReplace) or stacks a new WebviewFragment (onPush). onPop and
 * the popToHome methods act on those keyed fragments and hand pop results back through
 * NavigateTask.
 */
package com.mivotra.dejavu.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.mivotra.dejavu.util.AliyunLogConstants;
import com.mivotra.dejavu.util.AliyunLogProducerManager;
import com.mivotra.dejavu.util.AuthManager;
import com.mivotra.dejavu.util.FragmentTagManager;
import com.mivotra.dejavu.util.LogConstants;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.PageConfigCallback;
import com.mivotra.dejavu.util.SentryManager;
import com.mivotra.dejavu.util.WebviewManager;
import com.mivotra.dejavu.view.DejavuWebview;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import me.yokeyword.fragmentation.ExtraTransaction;
import me.yokeyword.fragmentation.ISupportFragment;

public class HomeFragment extends BaseFragment {
    /**
     * Stores the launch JSON under NAVIGATE_DATA, with null or empty normalized to "", and the
     * source under navigate_source, for onCreate to read back. The source is stored as given, so
     * it may be null.
     */
    public static HomeFragment newInstance(String navigateData, String navigateSource) {
        HomeFragment fragment = new HomeFragment();
        navigateData = TextUtils.isEmpty(navigateData) ? "" : navigateData;

        Bundle args = new Bundle();
        args.putString("NAVIGATE_DATA", navigateData);
        args.putString("navigate_source", navigateSource);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Opening the root and routing the launch data happen only on a fresh creation. When a
     * saved-state bundle exists the method returns right after super, so a restored fragment
     * neither reopens home nor replays the launch navigation.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (bundle != null) {
            return;
        }

        final String navigateData = getArguments().getString("NAVIGATE_DATA");
        final String navigateSource = getArguments().getString("navigate_source");

        openHome(true);
        SentryManager.getInstance().logBreadcrumb("HomeFragment onCreate");

        // The 500 ms delay lets openHome's root page get started before the launch payload is
        // routed, and the body skips routing if the fragment was removed meanwhile. An empty
        // NAVIGATE_DATA yields a null payload, which handleNavigate ignores. Handler() binds to
        // the looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || isDetached()) {
                    return;
                }
                navigateFromJson(navigateData, false, navigateSource);
            }
        }, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Builds a WebviewFragment for path with the third newInstance flag true and prepares it
     * through showWebviewThen. After that method's delay, it passes the WEBVIEW_ROOT key and the
     * fragment to the call chain on u(). isFromColdStart is only passed through.
     */
    private void openWebviewRoot(final String path, boolean isFromColdStart) {
        SentryManager.getInstance().logBreadcrumb("OpenHomeWebPage");
        final WebviewFragment webviewFragment = WebviewFragment.newInstance(path, null, true, false);
        showWebviewThen(webviewFragment, path, isFromColdStart, new Runnable() {
            @Override
            public void run() {
                ExtraTransaction transaction = u();
                transaction.d("WEBVIEW_ROOT").e(webviewFragment);
            }
        });
    }
    /**
     * The root path "/" combined with isFromColdStart true makes showWebviewThen skip navigateTo,
     * so the cold-start home runs its transaction with delay 0 instead of 200 ms.
     */
    private void openHome(boolean isFromColdStart) {
        String url = "/";
        openWebviewRoot(url, isFromColdStart);
    }

    /**
     * Opens the page in a NativeWebviewFragment with useAppUserAgent off, 1000 ms later on the
     * main looper. path is read into a local before posting, so the runnable never reads the
     * payload.
     */
    private void pushFullUrlPage(ForwardPayload forwardPayload) {
        final Handler handler = new Handler(Looper.getMainLooper());
        SentryManager.getInstance().logBreadcrumb(String.format("HomeFragment push to full url notification page: %s", forwardPayload.path));
        NativeWebviewFragment.NativeWebviewConfig config = new NativeWebviewFragment.NativeWebviewConfig();
        config.useAppUserAgent = false;
        final String path = forwardPayload.path;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pushNativePage(path, config);
            }
        }, 1000);
    }

    /**
     * Opens the customer-service consult page 1000 ms later on the main looper. The start event is
     * logged before the login check, so it is recorded even when a logged-out user gets no page.
     * The query of path fills the config: staffId and groupId are kept only when non-empty and all
     * digits. robotFirst goes through Boolean.parseBoolean, so only a case-insensitive "true"
     * gives true. Example: "?staffId=12&groupId=x&robotFirst=TRUE" sets staffId 12, leaves groupId
     * unset and sets robotFirst true.
     */
    private void pushQiyuPage(ForwardPayload forwardPayload) {

        final Handler handler = new Handler(Looper.getMainLooper());
        final String path = forwardPayload.path;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogManager.getInstance().logEvent(AliyunLogConstants.START_QIYU_SERVICE, "push", path);
                QiyuPayload qiyuPayload = new QiyuPayload();
                if (!AuthManager.getInstance().isLogin()) {
                    return;
                }
                try {
                    QiyuPayloadSource source = new QiyuPayloadSource();
                    source.title = "push";
                    source.url = path;
                    source.custom = "custom";
                    qiyuPayload.source = source;

                    QiyuPayloadConfig config = new QiyuPayloadConfig();
                    Uri uri = Uri.parse(path);
                    String staffId = uri.getQueryParameter("staffId");
                    String groupId = uri.getQueryParameter("groupId");
                    String robotFirst = uri.getQueryParameter("robotFirst");

                    if (!TextUtils.isEmpty(staffId) && TextUtils.isDigitsOnly(staffId)) {
                        config.staffId = Long.parseLong(staffId);
                    }
                    if (!TextUtils.isEmpty(groupId) && TextUtils.isDigitsOnly(groupId)) {
                        config.groupId = Long.parseLong(groupId);
                    }
                    if (!TextUtils.isEmpty(robotFirst)) {
                        config.robotFirst = Boolean.parseBoolean(robotFirst);
                    }
                    qiyuPayload.config = config;
                }
                catch (Exception ex) {
                    // Any exception while building source or config, such as Long.parseLong
                    // overflowing on a digit string too long for a long, is logged with the path.
                    // It is then replaced by a fresh QiyuPayload with none of these values set,
                    // and the consult page still opens.
                    LogManager.getInstance().logEvent(AliyunLogConstants.APP_EXCEPTION, "qiyuPush", path);
                    qiyuPayload = new QiyuPayload();
                }

                openConsultFragment(qiyuPayload);
            }
        }, 1000);
    }

    /**
     * Payloads flagged isHomePage, or whose path passes RouteManager.v().C, go to onReplace, with
     * isHomePage set to true on the caller's object. All others go to onPush after 1000 ms. Each
     * deferred call receives forwardPayload.copy() instead of the caller's object.
     */
    public void handleForward(ForwardPayload forwardPayload) {
        final Handler handler = new Handler(Looper.getMainLooper());
        if (forwardPayload.isHomePage || RouteManager.v().C(forwardPayload.path)) {
            SentryManager.getInstance().logBreadcrumb(String.format("HomeFragment replace to normal notification page: %s", forwardPayload.path));
            forwardPayload.isHomePage = true;
            // When getFragmentManager().d("WEBVIEW_ROOT") is not a WebviewFragment yet, onReplace
            // is deferred by 500 ms; otherwise it runs at once. onReplace itself builds a new root
            // if none is found.
            if (!isWebviewRootShowing()) {
                final ForwardPayload tempPayload = forwardPayload.copy();
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onReplace(tempPayload);
                    }
                }, 500);
            } else {
                onReplace(forwardPayload);
            }
        } else {
            SentryManager.getInstance().logBreadcrumb(String.format("HomeFragment push to normal notification page: %s", forwardPayload.path));
            final ForwardPayload tempPayload = forwardPayload.copy();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPush(tempPayload);
                }
            }, 1000);
        }
    }
    /**
     * Returns without action when the payload or its path is empty, or when there is no activity.
     * The checks run in order, so a path starting with "http" goes to pushFullUrlPage even when
     * isCustomerServiceMessage is true. That prefix test is case-sensitive.
     */
    public void handleNavigate(ForwardPayload forwardPayload, boolean isWarmStart, final String navigateSource) {
        if (forwardPayload == null || TextUtils.isEmpty(forwardPayload.path)) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        // Only the URI path part is compared with QiyuHelper.chatPath, so query parameters such as
        // staffId do not stop the match.
        boolean isQiyuActivity = TextUtils.equals(QiyuHelper.chatPath, Uri.parse(forwardPayload.path).getPath()) || forwardPayload.isCustomerServiceMessage;

        if (forwardPayload.path.startsWith("http")) {
            pushFullUrlPage(forwardPayload);
        }
        else if (isQiyuActivity) {
            pushQiyuPage(forwardPayload);
        }
        else if (TextUtils.equals(navigateSource,"push") || TextUtils.equals(navigateSource, "applink") || TextUtils.equals(navigateSource, "deeplink") || TextUtils.equals(navigateSource, "openinstall") || forwardPayload.isHomePage == null) {
            LogManager.getInstance().logEventWithDetails(AliyunLogConstants.PUSH_MESSAGE_CLICKED, isWarmStart ? "warmStart" : "coldStart", forwardPayload.path, "native", null, isQiyuActivity ? "customer_service" : null, null, AliyunLogProducerManager.getInstance().isKeyValid());

            WebviewManager.getInstance().configPage(forwardPayload, new PageConfigCallback() {
                @Override
                public void onForwardPayload(ForwardPayload forwardPayload) {
                    if (forwardPayload == null) {
                        return;
                    }
                    handleForward(forwardPayload);
                }
            });
        }
        else {
            // In-app navigations that already carry isHomePage skip the click log and configPage.
            handleForward(forwardPayload);
        }
    }

    /**
     * Null or empty json leaves the payload null, which handleNavigate then ignores. Malformed
     * JSON is logged with the raw text and dropped. Only JsonSyntaxException is caught here.
     */
    public void navigateFromJson(String json, boolean isWarmStart, String navigateSource) {
        ForwardPayload forwardPayload = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                forwardPayload = new Gson().fromJson(json, ForwardPayload.class);
            } catch (JsonSyntaxException e) {
                LogManager.getInstance().logEvent(AliyunLogConstants.APP_EXCEPTION, "navigate_json", json);
                return;
            }
        }

        handleNavigate(forwardPayload, isWarmStart, navigateSource);
    }

    public void pushNativePage(String path, NativeWebviewFragment.NativeWebviewConfig config) {
        A(NativeWebviewFragment.newInstance(path, config));
    }

    /**
     * Replaces a null payload, and its null refresh, callback and path, with false and empty
     * strings, so the log and performPop never see nulls. Without popToPath, the target is
     * topFragment.w(), taken before y() is called and kept only if it is a WebviewFragment. With
     * popToPath, the activity's fragment stack is searched, and nothing happens unless a target is
     * found.
     */
    public void onPop(BackwardPayload backwardPayload) {
        BackwardPayload payload = backwardPayload == null ? new BackwardPayload() : backwardPayload;
        payload.refresh = payload.refresh == null ? false : payload.refresh;
        payload.callback = payload.callback == null ? "" : payload.callback;
        payload.path = payload.path == null ? "" : payload.path;

        LogUtils.logTagged(LogConstants.pageFlowTag, String.format("HomeFragment onPop %s, %b", payload.path, payload.refresh));
        // The result of x() is cast without a check, so this method requires a WebviewFragment
        // there.
        final WebviewFragment topFragment = (WebviewFragment) x();
        ISupportFragment activeFragment = topFragment.w();

        // The copy is taken after the defaults are filled in, so deferred steps see them.
        final BackwardPayload backPayload = payload.copy();

        if (TextUtils.isEmpty(payload.popToPath)) {
            final WebviewFragment toWebviewFragment = activeFragment instanceof WebviewFragment ? (WebviewFragment) activeFragment : null;

            y();

            performPop(toWebviewFragment, backPayload);
            return;
        }

        if (getActivity() == null) {
            return;
        }

        final List<ISupportFragment> fragmentStack = ((WebviewActivity) getActivity()).getFragmentStack();
        // popToPath is matched first as the full string and, failing that, by URI path only.
        // Example: "/a?id=3" first looks for a fragment whose current path is exactly "/a?id=3",
        // then for one whose path part is "/a". isBackPath always asks topFragment.isInHistory,
        // not the loop's fragment, so a history hit takes the first WebviewFragment in the stack
        // and marks inCurrentWebview.
        String popToPath  = Uri.parse(payload.popToPath).getPath();
        String toTag = null;
        boolean inCurrentWebview = false;
        // Paths that pass RouteManager.v().C skip the stack search. They use WEBVIEW_ROOT as toTag
        // only when the root's current URI path equals popToPath, and inCurrentWebview stays
        // false.
        if (!RouteManager.v().C(popToPath)) {
            for (ISupportFragment fragment : fragmentStack) {
                if (fragment instanceof WebviewFragment) {
                    WebviewFragment webviewFragment = (WebviewFragment) fragment;
                    String path = webviewFragment.getCurrentPath();
                    boolean isCurrentPath = TextUtils.equals(payload.popToPath, path);
                    boolean isBackPath = topFragment.isInHistory(payload.popToPath);
                    if (isCurrentPath || isBackPath) {
                        toTag = webviewFragment.getPageTitle();
                        if (isBackPath) {
                            inCurrentWebview = true;
                        }
                        break;
                    }
                }
            }
            if (TextUtils.isEmpty(toTag)) {
                for (ISupportFragment fragment : fragmentStack) {
                    if (fragment instanceof WebviewFragment) {
                        WebviewFragment webviewFragment = (WebviewFragment) fragment;
                        String originalPath = webviewFragment.getCurrentPath();
                        String path = Uri.parse(originalPath).getPath();
                        boolean isCurrentPath = TextUtils.equals(popToPath, path);
                        boolean isBackPath = topFragment.isInHistory(popToPath);
                        if (isCurrentPath || isBackPath) {
                            toTag = webviewFragment.getPageTitle();
                            if (isBackPath) {
                                inCurrentWebview = true;
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            //pop to root if we are returning home
            WebviewFragment webviewFragment = (WebviewFragment) getFragmentManager().d("WEBVIEW_ROOT");
            if (webviewFragment != null) {
                String raptorUrl = webviewFragment.getCurrentPath();
                String homePath = Uri.parse(raptorUrl).getPath();
                if (TextUtils.equals(popToPath, homePath)) {
                    toTag = "WEBVIEW_ROOT";
                }
            }
            inCurrentWebview = false;
        }

        // With no toTag the pop request is dropped. Otherwise toTag goes to u().b with
        // exit_no_anim. Its runnable takes x() and, if that is a WebviewFragment, calls
        // popWithPayload for a history target or performPop for any other.
        if (!TextUtils.isEmpty(toTag)) {
            // inCurrentWebview is reassigned above, so a final copy is needed for the anonymous
            // Runnable to capture it.
            final boolean inCurrent = inCurrentWebview;
            u().b(toTag, false, new Runnable() {
                @Override
                public void run() {
                    ISupportFragment f = x();
                    if (f instanceof WebviewFragment) {
                        WebviewFragment toWebviewFragment = (WebviewFragment) f;
                        if (inCurrent) {
                            toWebviewFragment.popWithPayload(backPayload);
                        } else {
                            performPop(toWebviewFragment, backPayload);
                        }
                    }
                }
            }, R.anim.exit_no_anim);
        }
    }

    /**
     * The tag from FragmentTagManager.createTag serves both as page title and as the argument to
     * d(). onPop later matches that title through getPageTitle. Modal payloads also pass the
     * v_fragment_enter and v_fragment_exit resources to c(). The transaction from u() is taken now
     * but used only after showWebviewThen's delay.
     */
    public void onPush(ForwardPayload payload) {
        final WebviewFragment webviewFragment = WebviewFragment.newInstance(payload.path, payload, false, false);

        final String pageTag = FragmentTagManager.getInstance().createTag(payload.path);
        webviewFragment.setPageTitle(pageTag);
        final ExtraTransaction transaction = u();
        LogUtils.logTagged(LogConstants.pageFlowTag, String.format("HomeFragment onPush %s", payload.path));

        Runnable task;
        if (payload.presentMethod != null && payload.presentMethod == PresentMethod.modal) {
            task = new Runnable() {
                @Override
                public void run() {
                    transaction.c(R.anim.v_fragment_enter, 0, 0, R.anim.v_fragment_exit)
                            .d(pageTag).e(webviewFragment);
                }
            };

        } else {
            task = new Runnable() {
                @Override
                public void run() {
                    transaction.d(pageTag).e(webviewFragment);
                }
            };
        }
        showWebviewThen(webviewFragment, payload.path, false, task);
    }

    /**
     * If getFragmentManager().d("WEBVIEW_ROOT") returns null, a new root WebviewFragment is built
     * with both newInstance flags true. It is handed to u().d("WEBVIEW_ROOT").e inside the
     * runnable given to u().b with true. Otherwise the existing root keeps its web view, loads
     * payload.path through updateInWebview, and u().b then runs with false and no runnable.
     */
    public void onReplace(ForwardPayload payload) {
        LogUtils.logTagged(LogConstants.pageFlowTag, String.format("HomeFragment onReplace %s", payload.path));
        final WebviewFragment rootWebviewFragment = (WebviewFragment) getFragmentManager().d("WEBVIEW_ROOT");
        if (rootWebviewFragment == null) {
            final WebviewFragment newRootWebviewFragment = WebviewFragment.newInstance(payload.path, payload, true, true);
            u().b("WEBVIEW_ROOT", true,
                    new Runnable() {
                        @Override
                        public void run() {
                            u().d("WEBVIEW_ROOT").e(newRootWebviewFragment);
                        }
                    }, R.anim.exit_no_anim);
        } else {
            rootWebviewFragment.updateInWebview(payload.path, false, payload);
            u().b("WEBVIEW_ROOT", false, null, R.anim.exit_no_anim);
        }
    }

    /**
     * Does nothing when x() is already a DeajvuConsultFragment. If v(DeajvuConsultFragment.class)
     * returns one, the new consult fragment is created inside the runnable of
     * u().b("WEBVIEW_CONSULT", true, ...). Otherwise it goes to u().d("WEBVIEW_CONSULT").e at
     * once.
     */
    public void openConsultFragment(QiyuPayload qiyuPayload) {
        ISupportFragment topFragment = x();
        if (topFragment instanceof DeajvuConsultFragment) {
            return;
        }
        DeajvuConsultFragment consultFragment = (DeajvuConsultFragment) v(DeajvuConsultFragment.class);
        if (consultFragment != null) {
            u().b("WEBVIEW_CONSULT", true, new Runnable() {
                @Override
                public void run() {
                    DeajvuConsultFragment newConsultFragment = DeajvuConsultFragment.newInstance(qiyuPayload);
                    u().d("WEBVIEW_CONSULT").e(newConsultFragment);
                }
            }, R.anim.exit_no_anim);
        } else {
            DeajvuConsultFragment newConsultFragment = DeajvuConsultFragment.newInstance(qiyuPayload);
            u().d("WEBVIEW_CONSULT").e(newConsultFragment);
        }
    }

    /**
     * Like popToHomeAndReopenHome but opens url instead of "/". Because isFromColdStart is false,
     * an already initialized root web view is navigated to url, and the transaction waits 200 ms.
     */
    public void popToHomeAndOpenUrl(final String url) {
        SentryManager.getInstance().logBreadcrumb("HomeFragment popToHomeAndReopenHome");
        u().b("WEBVIEW_ROOT", true, new Runnable() {
            @Override
            public void run() {
                openWebviewRoot(url, false);
            }
        }, R.anim.exit_no_anim);
    }

    /**
     * Passes false to u().b, and its runnable goes on only if an activity exists and x() is a
     * WebviewFragment. It then calls WebviewManager.reloadAllWebviews and refreshPage on every
     * WebviewFragment in the activity's stack.
     */
    public void popToHomeAndReload() {
        SentryManager.getInstance().logBreadcrumb("HomeFragment popToHomeAndReload");
        u().b("WEBVIEW_ROOT", false, new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (!(x() instanceof WebviewFragment)) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                List<ISupportFragment> fragmentList = ((WebviewActivity) getActivity()).getFragmentStack();
                SentryManager.getInstance().logBreadcrumb("popToHomeReloadAllWebViews size:" + fragmentList.size());

                WebviewManager.getInstance().reloadAllWebviews();
                for (ISupportFragment fragment : fragmentList) {
                    if (fragment instanceof WebviewFragment) {
                        ((WebviewFragment) fragment).refreshPage();
                    }
                }
            }
        }, R.anim.exit_no_anim);
    }

    /**
     * The runnable calls openHome(false), so a new root fragment is built for "/". If its web view
     * is already initialized, it is navigated there explicitly with the 200 ms delay.
     */
    public void popToHomeAndReopenHome() {
        SentryManager.getInstance().logBreadcrumb("HomeFragment popToHomeAndReopenHome");
        u().b("WEBVIEW_ROOT", true, new Runnable() {
            @Override
            public void run() {
                openHome(false);
            }
        }, R.anim.exit_no_anim);
    }

    /**
     * Sets up the fragment's web view, then runs runnable after delayTime on the calling thread's
     * looper, skipping it if the fragment is no longer added. A web view already at
     * InitStatus.DONE is navigated to path with "PUSH" and delayTime becomes 200, except for the
     * cold-start "/". Example: a warm push to "/a" on a ready web view navigates first and runs
     * the runnable 200 ms later. A web view not yet DONE keeps delay 0.
     */
    public void showWebviewThen(WebviewFragment webviewFragment, String path, boolean isFromColdStart, final Runnable runnable) {
        boolean isHomePath = RouteManager.v().C(path);
        webviewFragment.setupWebview(1, isHomePath, path);
        DejavuWebview dejavuWebview = webviewFragment.getDejavuWebview();
        int delayTime = 0;
        boolean webviewReady = dejavuWebview.getInitStatus() == DejavuWebview.InitStatus.DONE;
        if (webviewReady) {
            if (!isFromColdStart || (isFromColdStart && !TextUtils.equals(path, "/"))) {
                delayTime = 200;
                dejavuWebview.navigateTo(path, "PUSH");
            }
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || isDetached()) {
                    return;
                }
                if (runnable != null) {
                    runnable.run();
                }
            }
        }, delayTime);
    }

    /**
     * payload.refresh is unboxed here, which relies on onPop having replaced a null refresh with
     * false. from may be null; NavigateWhenReadyTask ends early in that case.
     */
    private void performPop(WebviewFragment from, BackwardPayload payload) {
        final WebviewFragment toFragment = from;
        final String path = payload.path;
        final String callback = payload.callback;
        final boolean refresh = payload.refresh;
        z(new NavigateTask(this, toFragment, path, callback, refresh));
    }

    /**
     * Returns false when getFragmentManager() is null. Otherwise it checks that
     * getFragmentManager().d("WEBVIEW_ROOT") is a WebviewFragment, which also gives false for a
     * null result.
     */
    private boolean isWebviewRootShowing() {
        if (getFragmentManager() == null) {
            return false;
        }
        return getFragmentManager().d("WEBVIEW_ROOT") instanceof WebviewFragment;
    }
}

/*
 * Refreshes route definitions on each launch and decides whether and how to reload web views
 * afterwards. onLaunchEvent starts the refresh; the listener built in updateRoutes handles success
 * and failure, timing everything against lastStartTime, then calls reloadRoutesOnStart, which
 * reports the update and either reloads pooled web views or posts sticky EventBus events.
 * needsReload is the shared flag: cleared before each refresh, set when routes change, and exposed
 * through needsReload() and cancelPendingReload(). Retry counters limit repeat refreshes.
 */
package app.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.talderex.rexxar.DebugLogger;
import com.talderex.rexxar.route.RouteFetchMonitor;
import com.talderex.rexxar.route.RouteManager;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.google.gson.Gson;

import java.util.Date;

import com.mivotra.dejavu.interceptor.RequestEventListener;

import org.greenrobot.eventbus.EventBus;

public class RouteUpdateManager {
    private static volatile RouteUpdateManager instance = null;
    private long lastStartTime;
    private boolean needsReload;
    private String abTestGroup;
    private String triggerEvent;
    /**
     * Starts at 2; each staging_force refresh takes one, and onFail retries only while it stays
     * above zero.
     */
    private int stagingRetries;
    /**
     * Allows one extra refresh after a certificate failure for the instance's lifetime; nothing in
     * this class restores it.
     */
    private int failRetries;

    public RouteUpdateManager() {
        this.needsReload = false;
        this.stagingRetries = 2;
        this.failRetries = 1;
    }

    public static RouteUpdateManager getInstance() {
        if (instance == null) {
            synchronized (RouteUpdateManager.class) {
                if (instance == null) {
                    instance = new RouteUpdateManager();
                }
            }
        }
        return instance;
    }

    private boolean isWarmStartTrigger(String event) {
        return TextUtils.equals(event, "warmStart") || TextUtils.equals(event, "warmStart_force");
    }

    /**
     * Posts the sticky close-splash event only within 2900 ms of the last launch; sticky delivery
     * lets a subscriber that registers later still receive it.
     */
    private void closeSplashOnWarmStart() {
        long now = new Date().getTime();
        long timeDiff = now - this.lastStartTime;
        DebugLogger.log("onWarmStartCloseSplash:" + timeDiff);
        if (timeDiff <= 2900L) {
            EventBus.getDefault().postSticky(new NamedBundle("warm_start_close_splash", null));
        }
    }

    private void postStagingForceChanged(boolean start) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("show", start);
        EventBus.getDefault().postSticky(new NamedBundle("staging_force_state_changed", bundle));
    }

    private void updateRoutes(final String event) {
        if (TextUtils.equals(event, "staging_force")) {
            --this.stagingRetries;
        }
        this.needsReload = false;
        RouteManager.RouteListener routeListener = new RouteManager.RouteListener() {
            @Override
            public void onRoutesReady(String content, boolean changed) {
                if (DebugLogger.isUpdateSuppressed()) {
                    return;
                }
                long now = new Date().getTime();
                long timeDiff = now - RouteUpdateManager.this.lastStartTime;
                if (RouteUpdateManager.this.isWarmStartTrigger(event)) {
                    RouteUpdateManager.this.closeSplashOnWarmStart();
                    if (changed) {
                        RouteUpdateManager.this.needsReload = true;
                        // A changed warm-start result arriving too late is only reported as
                        // homeReloadLater; needsReload stays true so a caller can reload later,
                        // e.g. at 3500 ms nothing else in this callback runs.
                        if (timeDiff > 2900L) {
                            DebugLogger.log("warmStartUpdateTimeExceedLimit:" + timeDiff);
                            RouteUpdateManager.this.reportRoutesUpdateSuccess(timeDiff, "homeReloadLater", event);
                            return;
                        }
                    }
                }
                RouteUpdateManager.this.postStagingForceChanged(false);
                // A forced event or changed routes mark a reload and run reloadRoutesOnStart now;
                // unchanged, non-forced routes only clear the staging indicator.
                if (RouteManager.getInstance().isForceUpdate(event) || changed) {
                    DebugLogger.log("RefreshRexxarRoutes changed onSuccess ");
                    RouteUpdateManager.this.needsReload = true;
                    RouteUpdateManager.this.reloadRoutesOnStart(event);
                }
                if (RouteUpdateManager.this.isWarmStartTrigger(event) && timeDiff <= 2900L) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().postSticky(new PendingPushEvent("warm_start_check_pending_push", null));
                        }
                    }, 200);
                }
            }

            @Override
            public void onFail() {
                RouteUpdateManager.this.needsReload = false;
                // On failure a warm start still closes the splash and, within 2900 ms, posts the
                // pending-push check at once rather than after 200 ms.
                if (RouteUpdateManager.this.isWarmStartTrigger(event)) {
                    RouteUpdateManager.this.closeSplashOnWarmStart();
                    long now = new Date().getTime();
                    if (now - RouteUpdateManager.this.lastStartTime <= 2900) {
                        EventBus.getDefault().postSticky(new PendingPushEvent("warm_start_check_pending_push", null));
                    }
                }
                if (TextUtils.equals(event, "staging_force")) {
                    // Trace from the initial 2: the first attempt leaves 1, so one failure
                    // retries; that retry leaves 0, and its failure posts show=false without
                    // reaching the certificate check.
                    if (RouteUpdateManager.this.stagingRetries > 0) {
                        RouteUpdateManager.this.updateRoutes(event);
                        return;
                    } else {
                        RouteUpdateManager.this.postStagingForceChanged(false);
                    }
                } else {
                    RouteUpdateManager.this.postStagingForceChanged(false);
                }
                // EventLogger marks certificate failures in NetworkConfig on app_network_error
                // events; this check reads that state.
                if (NetworkConfig.isCertificateFailed() && RouteUpdateManager.this.failRetries > 0) {
                    --RouteUpdateManager.this.failRetries;
                    RouteUpdateManager.this.updateRoutes(event);
                }
            }
        };
        RouteManager.getInstance().refreshRoutes(routeListener, event);
    }

    private void reportRoutesUpdateSuccess(long totalDiff, String top, String event) {
        String summary = RouteFetchMonitor.getInstance().getSummary();
        // Builds a query-string payload, e.g. total=1800 for a 1.8 s update, followed by the
        // previous and current route versions, the top label and the fetch-monitor summary.
        String message = String.format("deploy=%s&total=%d&preVersion=%s&curVersion=%s&top=%s&%s", RouteManager.getInstance().getCurrentRoutes().deployTime, totalDiff, RouteManager.getInstance().getCurrentVersion(), RouteManager.getInstance().getRoutesVersion(), top, summary);
        if (TextUtils.equals(top, "homeReloadLater")) {
            Gson gson = new Gson();
            String metricsString;
            // The network event log is serialized and later cleared under the list's own monitor,
            // and it is cleared after every report whether or not it was sent.
            synchronized (RequestEventListener.eventLogs) {
                metricsString = gson.toJson(RequestEventListener.eventLogs);
            }
            LogManager.getInstance().trackNativeWithMetrics("routes_update_success", event, message, metricsString, null);
        } else {
            LogManager.getInstance().logEvent("routes_update_success", event, message);
        }
        synchronized (RequestEventListener.eventLogs) {
            RequestEventListener.eventLogs.clear();
        }
    }

    private void reloadRoutesOnStart(String event) {
        if (!this.needsReload) {
            return;
        }
        long now = new Date().getTime();
        long timeDiff = now - this.lastStartTime;
        boolean isDebug = TextUtils.equals("release", "debug");
        if (this.needsReload || isDebug) {
            boolean isColdStart = TextUtils.equals(event, "coldStart_force") || TextUtils.equals(event, "coldStart");
            String top = "";
            // Cold start: within 5000 ms the label is homeReloadNow, later homeReloadLater, and
            // before WebviewActivity exists splash; warm start is always splash; other events
            // report an empty top.
            if (isColdStart) {
                if (timeDiff <= 5000L) {
                    top = "homeReloadNow";
                } else {
                    top = "homeReloadLater";
                }
                if (!WebviewActivity.hasCreated) {
                    top = "splash";
                }
            } else if (this.isWarmStartTrigger(event)) {
                top = "splash";
            }
            reportRoutesUpdateSuccess(timeDiff, top, event);
            boolean inRootWebview = false;
            boolean useFastRoute = TextUtils.equals(event, "coldStart");
            // Only a plain coldStart within 5000 ms consults the A/B group: A uses the root web
            // view when it is usable and not showing, B never, C always.
            if (useFastRoute && timeDiff <= 5000L) {
                if (TextUtils.equals(abTestGroup, "test_A_fast_mode")) {
                    inRootWebview = (WebViewPool.getInstance().isRootWebviewUsable()) && !WebViewPool.getInstance().isRootPageShowing();
                } else if (TextUtils.equals(abTestGroup, "test_B_only_download")) {
                    inRootWebview = false;
                } else if (TextUtils.equals(abTestGroup, "test_C_download_reload")) {
                    inRootWebview = true;
                }
                LogUtils.log("DebugWhite", "isUsingFastRouteInRootWebview:" + !inRootWebview);
            }
            // From here useFastRoute means proceed with the reload: always true for events other
            // than coldStart, and for coldStart equal to inRootWebview, e.g. group C at 3000 ms
            // proceeds while any cold start at 7000 ms returns below.
            useFastRoute = !useFastRoute || inRootWebview;
            // Warm start never reloads in place: it refreshes web view IDs, logs them, asks the UI
            // to pop to home and refreshes the user agent.
            if (this.isWarmStartTrigger(event)) {
                WebViewPool.getInstance().refreshWebviewIds();
                String webviewIds = String.format("top=splash&webviewIds=%s", WebViewPool.getInstance().getWebviewIds());
                LogManager.getInstance().logEvent("routes_reload_happen", event, webviewIds);
                EventBus.getDefault().postSticky(new NamedBundle("warm_start_pop_to_home_page", null));
                applyUserAgent();
                return;
            } else if (TextUtils.equals(event, "coldStart") && !useFastRoute) {
                return;
            }
            DebugLogger.log("TryUpdateRoutes now");
            // With WebviewActivity created, the update is handed to it through a sticky
            // FORCE_UPDATE_ROUTES event carrying the trigger; otherwise every pooled web view is
            // reloaded directly.
            if (WebviewActivity.hasCreated) {
                Bundle bundle = new Bundle();
                bundle.putString("updateMode", event);
                EventBus.getDefault().postSticky(new NamedBundle("FORCE_UPDATE_ROUTES", bundle));
            } else {
                CrashReporter.getInstance().setUserTag("ForceReloadAllWebviews");
                WebViewPool.getInstance().refreshWebviewIds();
                String webviewIds = String.format("top=splash&webviewIds=%s", WebViewPool.getInstance().getWebviewIds());
                LogManager.getInstance().logEvent("routes_reload_happen", event, webviewIds);
                WebViewPool.getInstance().reloadAllWebviews();
            }
            // Runs after the reload so the user agent carries the version of the routes now
            // loaded.
            applyUserAgent();
        }
    }

    public void onLaunchEvent(String event) {
        if (TextUtils.equals(event, "coldStart")) {
            // The group is fixed to test_C_download_reload here, so the B and D checks below do
            // not match.
            this.abTestGroup = "test_C_download_reload";
            DebugLogger.markColdStart();
            if (TextUtils.equals(this.abTestGroup, "test_B_only_download") || TextUtils.equals(this.abTestGroup, "test_D_only_delay_download")) {
                DebugLogger.setReloadEnabled(false);
                if (TextUtils.equals(this.abTestGroup, "test_D_only_delay_download")) {
                    DebugLogger.setDelayDownload(true);
                }
            }
            LogManager.getInstance().logEvent("cold_start_test_ab", event, this.abTestGroup);
        }
        // lastStartTime is stamped after the refresh is requested; the listener reads it when its
        // callbacks run, measuring the 2900 ms and 5000 ms windows from it.
        updateRoutes(event);
        this.triggerEvent = event;
        this.lastStartTime = new Date().getTime();
    }

    public String getTriggerEvent() {
        return TextUtils.isEmpty(this.triggerEvent) ? "" : this.triggerEvent;
    }

    public long getLastStartTimeValue() {
        return this.lastStartTime;
    }

    public boolean needsReload() {
        return this.needsReload;
    }

    public void cancelPendingReload() {
        this.needsReload = false;
    }

    public void applyUserAgent() {
        String userAgent = UserAgentUtils.getWebViewUserAgent();
        DebugLogger.setUserAgent(userAgent);
    }
}

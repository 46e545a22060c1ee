/*
 * Runs a route refresh through RouteManager and reacts to its result according to the trigger
 * string: coldStart, coldStart_force, warmStart, warmStart_force or staging_force. startUpdate
 * records the trigger and start time. The refresh callback measures elapsed time from that start,
 * sets routesChanged and calls tryUpdateRoutes. tryUpdateRoutes reports through LogManager, then
 * either schedules webview reloads on the main looper or sets forceUpdate for later. Warm starts
 * use a 2900 ms window, cold starts 5000 ms. Splash, push-check, home and staging-force signals go
 * out as BusEvent objects handed to the default EventBus.
 */
package com.mivotra.dejavu.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.talderex.rexxar.Rexxar;
import com.talderex.rexxar.route.RouteManager;
import com.talderex.rexxar.route.StatisticsManager;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.interceptor.RequestEventListener;
import com.google.gson.Gson;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class UpdateManager {
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile UpdateManager instance;

    /**
     * Set true when a refresh reports a change or a first load. It is cleared at the start of each
     * refresh, on failure and by clearRoutesChanged. tryUpdateRoutes does nothing while it is
     * false.
     */
    private boolean routesChanged = false;
    /**
     * Set true in this class only by tryUpdateRoutes, for a plain coldStart past 5000 ms. It is
     * read through isForceUpdate and changed through setForceUpdate.
     */
    private boolean forceUpdate = false;
    /**
     * Never restored here. Traced for repeated failures: the first staging_force drops it to 1,
     * the retry drops it to 0, and then show=false is sent. Any later staging_force update drops
     * it below zero and gets a single attempt.
     */
    private int stagingForceRetries = 2;
    /**
     * Epoch milliseconds. Every elapsed-time check subtracts it from the current time.
     */
    private long updateStartTime;
    private String updateTrigger;


    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    private boolean isWarmStart(String trigger) {
        // Both the plain and the "_force" variants count as warm starts.
        return TextUtils.equals(trigger, "warmStart") || TextUtils.equals(trigger, "warmStart_force");
    }

    private void sendWarmStartCloseSplash() {
        long passed = new Date().getTime() - updateStartTime;
        Rexxar.u("onWarmStartCloseSplash:" + passed);
        // Example: started 2000 ms ago, the splash-close event is sent. Started 3500 ms ago, only
        // Rexxar.u is called.
        if (passed <= 2900) {
            EventBus.getDefault().n(new BusEvent.MessageEvent("warm_start_close_splash", null));
        }
    }

    private void postStagingForceState(boolean show) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("show", show);
        EventBus.getDefault().n(new BusEvent.MessageEvent("staging_force_state_changed", bundle));
    }

    private void refreshRoutes(String trigger) {

        // Each staging_force attempt, whether the first or a retry from onFail, spends one retry
        // before the refresh starts.
        if (TextUtils.equals(trigger, "staging_force")) {
            --stagingForceRetries;
        }
        // Reset before refreshing so that a true left from an earlier run cannot make this run's
        // tryUpdateRoutes act.
        this.routesChanged = false;

        RouteManager.v().I(new RouteManager.RouteRefreshCallback() {
            @Override
            public void a(String data, boolean firstLoad) {
                // When Rexxar.r() returns true, nothing below runs, not even the staging-force
                // reset.
                if (Rexxar.r()) {
                    return;
                }
                long passed = new Date().getTime() - updateStartTime;
                if (isWarmStart(trigger)) {
                    sendWarmStartCloseSplash();
                    // A warm-start first load past 2900 ms keeps routesChanged true but reports
                    // homeReloadLater and returns. That skips tryUpdateRoutes and the
                    // staging-force reset. Example: at 3100 ms it returns here; at 2000 ms it
                    // falls through, and firstLoad alone then triggers tryUpdateRoutes.
                    if (firstLoad) {
                        routesChanged = true;
                        // Too late to reload during the splash; report and reload later
                        if (passed > 2900) {
                            Rexxar.u("warmStartUpdateTimeExceedLimit:" + passed);
                            reportUpdateSuccess(passed, "homeReloadLater", trigger);
                            return;
                        }
                    }
                }
                if (RouteManager.v().B(trigger) || firstLoad) {
                    Rexxar.u("RefreshRexxarRoutes changed onSuccess ");
                    routesChanged = true;
                    tryUpdateRoutes(trigger);
                }
                // Only warm starts within 2900 ms check for pending pushes, 200 ms later on the
                // main looper. onFail sends the same event without the delay.
                if (isWarmStart(trigger) && passed <= 2900) {
                    (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().n(new BusEvent.CheckPendingPushMessageEvent("warm_start_check_pending_push", null));
                        }
                    }, 200L);
                }
                // Reached on every success path except the late warm-start return and the
                // Rexxar.r() return.
                postStagingForceState(false);
            }

            @Override
            public void onFail() {
                routesChanged = false;
                if (isWarmStart(trigger)) {
                    sendWarmStartCloseSplash();
                    long stopWatchTimeSpan = new Date().getTime() - updateStartTime;
                    if (stopWatchTimeSpan <= 2900) {
                        EventBus.getDefault().n(new BusEvent.CheckPendingPushMessageEvent("warm_start_check_pending_push", null));
                    }
                }
                // Only staging_force retries, and only while its budget is above zero. Every other
                // trigger, or an exhausted budget, sends show=false at once.
                if (TextUtils.equals(trigger, "staging_force")) {
                    if (stagingForceRetries > 0) {
                        refreshRoutes(trigger);
                    } else {
                        postStagingForceState(false);
                    }
                } else {
                    postStagingForceState(false);
                }
            }
        }, trigger);
    }

    private void reportUpdateSuccess(long passed, String method, String trigger) {
        // The values come from the deploy time of RouteManager.v().y(), the elapsed milliseconds,
        // RouteManager.v().x() and z(), the chosen method as "top", and StatisticsManager.b().d().
        String message = String.format("deploy=%s&total=%d&preVersion=%s&curVersion=%s&top=%s&%s", RouteManager.v().y().deployTime, passed, RouteManager.v().x(), RouteManager.v().z(), method, StatisticsManager.b().d());
        // Only homeReloadLater attaches RequestEventListener.eventLogs as JSON metrics. Both
        // branches then clear that shared list, so the next report starts empty.
        if (TextUtils.equals(method, "homeReloadLater")) {
            Gson gson = new Gson();
            LogManager.getInstance().logNativeEventWithMetrics("routes_update_success", trigger, message, gson.toJson(RequestEventListener.eventLogs), null);
        } else {
            LogManager.getInstance().logEvent("routes_update_success", trigger, message);
        }

        RequestEventListener.eventLogs.clear();
    }


    private void tryUpdateRoutes(String trigger) {
        if (!routesChanged) {
            return;
        }

        final long passed = (new Date()).getTime() - updateStartTime;

        boolean debugOutput = TextUtils.equals("release", "debug");

        if (routesChanged || debugOutput) {
            String method = "";
            // Cold start with WebviewActivity active within 5000 ms gives homeReloadNow, later
            // gives homeReloadLater, and inactive gives splash. Warm start gives splash. Other
            // triggers such as staging_force report an empty method. Example: coldStart, active,
            // at 6200 ms gives homeReloadLater.
            if (TextUtils.equals(trigger, "coldStart_force") || TextUtils.equals(trigger, "coldStart")) {
                if (WebviewActivity.isActive) {
                    if (passed <= 5000) {
                        method = "homeReloadNow";
                    } else {
                        method = "homeReloadLater";
                    }
                } else {
                    method = "splash";
                }
            } else if (isWarmStart(trigger)) {
                method = "splash";
            }

            reportUpdateSuccess(passed, method, trigger);
            // Warm start: reloadWebviews runs right away. After 50 ms the main thread refreshes
            // the webview ids, logs routes_reload_happen and sends the pop-to-home event.
            if (isWarmStart(trigger)) {
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WebviewManager.getInstance().refreshWebviewIds();
                        String message = String.format("top=splash&webviewIds=%s", WebviewManager.getInstance().getWebviewIdsString());
                        LogManager.getInstance().logEvent("routes_reload_happen", trigger, message);
                        EventBus.getDefault().n(new BusEvent.MessageEvent("warm_start_pop_to_home_page", null));
                    }
                }, 50L);
                reloadWebviews();
            } else {
                // Only a plain coldStart past 5000 ms defers through forceUpdate. coldStart_force
                // and staging_force always take the immediate branch. Example: coldStart at 6000
                // ms sets forceUpdate, while coldStart_force at 6000 ms reloads now.
                if (TextUtils.equals(trigger, "coldStart") && passed > 5000) {
                    Rexxar.u("TryUpdateRoutes later");
                    setForceUpdate(true);
                } else {
                    Rexxar.u("TryUpdateRoutes now");
                    (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // WebviewActivity.isActive is read when the runnable runs, 50 ms after
                            // scheduling. An active activity gets FORCE_UPDATE_ROUTES with the
                            // trigger as updateMode; otherwise every webview is reloaded directly.
                            if (WebviewActivity.isActive) {
                                Bundle bundle = new Bundle();
                                bundle.putString("updateMode", trigger);
                                EventBus.getDefault().n(new BusEvent.MessageEvent("FORCE_UPDATE_ROUTES", bundle));
                            } else {
                                SentryManager.getInstance().logBreadcrumb("ForceReloadAllWebviews");
                                WebviewManager.getInstance().refreshWebviewIds();
                                String message = String.format("top=splash&webviewIds=%s", WebviewManager.getInstance().getWebviewIdsString());
                                LogManager.getInstance().logEvent("routes_reload_happen", trigger, message);
                                WebviewManager.getInstance().reloadAllWebviews();

                            }
                        }
                    }, 50L);
                    // Runs synchronously, before the runnable posted above.
                    reloadWebviews();
                }
            }
        }
    }

    public void startUpdate(String trigger) {
        refreshRoutes(trigger);
        updateTrigger = trigger;
        updateStartTime = (new Date()).getTime();
    }

    public String getUpdateTrigger() {
        // Gives "" instead of null before any startUpdate.
        return TextUtils.isEmpty(updateTrigger) ? "" : updateTrigger;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public long getUpdateStartTime() {
        return updateStartTime;
    }

    public boolean isRoutesChanged() {
        return routesChanged;
    }

    public void clearRoutesChanged() {
        routesChanged = false;
    }

    public void reloadWebviews() {
        // Takes the user agent from RexxarHelper, passes it to Rexxar.x, then has WebviewManager
        // reset user agents. tryUpdateRoutes calls this on both of its reload paths.
        String userAgent = RexxarHelper.getWebUserAgent();
        Rexxar.x(userAgent);
        WebviewManager.getInstance().resetUserAgents();
    }

    public void setForceUpdate(boolean needForce) {
        forceUpdate = needForce;
    }

}

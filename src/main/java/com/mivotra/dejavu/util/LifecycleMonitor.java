/*
 * Tracks whether the app is in the foreground by counting activities started minus stopped; the
 * change from 0 to 1 calls onEnterForeground and the change from 1 to 0 calls onEnterBackground.
 * Those methods record timestamps and log foreground and background stays of 5 s or more. After a
 * background stay of 10 min or more, the app restarts SplashActivity as a warm start and calls
 * RouteUpdateManager.onLaunchEvent. None of this runs until register is called with the
 * Application. The monitor also keeps the current page name, the page start time and the time a
 * WebviewActivity last resumed.
 */
package com.mivotra.dejavu.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.RouteUpdateManager;
import app.util.WechatShareManager;

import com.mivotra.dejavu.activity.SplashActivity;
import com.mivotra.dejavu.activity.WebviewActivity;

/**
 * Counts started-minus-stopped activities to detect app foreground and background changes.
 */
public class LifecycleMonitor {
    private static LifecycleMonitor instance;
    /**
     * Activities started minus activities stopped; it is 0 while the app is in the background.
     */
    private int activityCount = 0;
    /**
     * The time the app last went to the background, or 0 once the next foreground entry has been
     * handled; the checks that require a value above 0 treat 0 as no known background start.
     */
    private long backgroundStartTime = 0;
    /**
     * Set on foreground entry and reset to 0 on background entry, so each stay is measured only
     * once.
     */
    private long foregroundStartTime = 0;
    private boolean isForeground = false;
    public static final String TAG = LifecycleMonitor.class.getSimpleName();
    /**
     * The time in milliseconds that a WebviewActivity last resumed, or 0 until the first resume.
     */
    private long webviewResumeTime = 0;
    // 页面启动时间
    private long pageStartTime = -1L;
    // 页面名
    private String currentPageName = "";

    public static LifecycleMonitor getInstance() {
        if (instance == null) {
            instance = new LifecycleMonitor();
        }
        return instance;
    }

    /**
     * True only while the app is in the background and at least 10 min (600000 ms) have passed
     * since backgroundStartTime. Because onEnterForeground resets that time to 0, this reads false
     * once the app is back in the foreground; 9 min in the background also gives false.
     */
    public boolean isBackgroundedLongEnough() {

        long currentTime = System.currentTimeMillis();
        long elapsedTimeBack = currentTime - backgroundStartTime;
        LogUtils.logTagged("WarmStart", "isStayingForeground: " + isForeground);
        return !isForeground && backgroundStartTime > 0 && elapsedTimeBack >= 10 * 60 * 1000L;
    }

    public String getCurrentPageName() {
        return currentPageName;
    }

    public long getPageStartTime() {
        return pageStartTime;
    }

    public long getWebviewResumeTime() {
        return webviewResumeTime;
    }

    /**
     * Registers one set of callbacks, and a null application registers nothing. Calling it twice
     * would count each start and stop twice.
     */
    public void register(Application application) {
        if (application != null) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                    activityCount++;
                    // Only the first started activity marks a foreground entry, and
                    // onEnterForeground runs while isForeground is still false.
                    if (activityCount == 1) {
                        onEnterForeground(activity);
                        isForeground = true;
                    }
                    LogUtils.logTagged(TAG, "onActivityStarted:" + activityCount + " " + activity.getClass().getSimpleName());
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    // Matches by simple class name, so only a class whose simple name equals
                    // WebviewActivity's updates the time.
                    if (TextUtils.equals(activity.getClass().getSimpleName(), WebviewActivity.class.getSimpleName())) {
                        webviewResumeTime = System.currentTimeMillis();
                    }
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {

                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                    activityCount--;
                    // Reaching 0 marks the move to the background. Switching between activities
                    // keeps the count above 0, because the next activity starts before the
                    // previous one stops.
                    if (activityCount == 0) {
                        onEnterBackground(activity);
                        isForeground = false;
                    }
                    LogUtils.logTagged(TAG, "onActivityStopped:" + activityCount + " " + activity.getClass().getSimpleName());
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {

                }
            });
        }
    }

    /**
     * Records the background start and logs app_enter_background with the foreground stay in whole
     * seconds when it lasted at least 5 s; 7400 ms logs foregroundTime=7. It also resets the page
     * info unless a WeChat login is pending.
     */
    private void onEnterBackground(@NonNull Activity activity) {
        backgroundStartTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        long elapsedTimeFront = currentTime - foregroundStartTime;
        // foregroundStartTime is 0 when no foreground entry was recorded, and that skips the log.
        if (foregroundStartTime > 0 && elapsedTimeFront >= 5000L) {
            elapsedTimeFront /= 1000L;
            LogUtils.logTagged("WarmStart", "appEnterBackground: " + elapsedTimeFront);
            String message = String.format("foregroundTime=%s", elapsedTimeFront);
            LogManager.getInstance().logEvent("app_enter_background", null, message);
        }
        foregroundStartTime = 0;
        // Page info is kept while a WeChat login is pending.
        if (!WechatShareManager.getInstance().isLoginPending()) {
            resetPageInfo();
        }
    }

    /**
     * A background stay of 5 s or more is logged as app_warm_start, tagged byPush or normal, and
     * triggers a notification-permission sync. A stay of 10 min or more also restarts
     * SplashActivity with isWarmStart set. backgroundStartTime is reset last, so the next entry
     * measures from a fresh background start.
     */
    private void onEnterForeground(@NonNull Activity activity) {
        foregroundStartTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        long elapsedTimeBack = currentTime - backgroundStartTime;
        if (backgroundStartTime > 0 && elapsedTimeBack >= 5000L) {
            long elapsedSeconds = elapsedTimeBack / 1000L;
            LogUtils.logTagged("WarmStart", "appEnterForeground: " + elapsedSeconds);
            String message = String.format("backgroundTime=%s", elapsedSeconds);
            boolean isByPush = false;
            // A warm start counts as from push only when a notification click reached
            // WebviewActivity under 3 s before.
            if (WebviewActivity.pendingPushTime > 0 && currentTime - WebviewActivity.pendingPushTime < 3000) {
                isByPush = true;
            }
            LogManager.getInstance().logEvent("app_warm_start", isByPush?"byPush":"normal", message);
            NotificationManager.getInstance().syncIfPermissionChanged();
        }
        // For example, 12 min in the background is 720000 ms, past 600000, so both the warm-start
        // log and the splash restart run; 6 min runs only the log.
        if (backgroundStartTime > 0 && elapsedTimeBack >= 10 * 60 * 1000L) {
            LogUtils.logTagged("WarmStart", "appEnterForegroundRexxarUpdate: " + elapsedTimeBack / 1000L);
            Intent intent = new Intent(activity, SplashActivity.class);
            intent.putExtra("isWarmStart", true);
            activity.startActivity(intent);
            // The launch event is posted to the main looper to run 100 ms later rather than being
            // sent at once.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    RouteUpdateManager.getInstance().onLaunchEvent("warmStart");
                }
            }, 100L);
        }
        backgroundStartTime = 0;
    }

    /**
     * An empty name and -1 mark that no page is current.
     */
    public void resetPageInfo() {
        currentPageName = "";
        pageStartTime = -1L;
    }

    /**
     * Stamps the page start with the current time; onEnterBackground clears both values unless a
     * WeChat login is pending.
     */
    public void setCurrentPage(String pageName) {
        currentPageName = pageName;
        pageStartTime = System.currentTimeMillis();
    }
}

/*
 * Launch screen that waits splashDuration and then either opens WebviewActivity, forwarding the
 * launch intent's data (cold start), or posts a sticky PendingPushEvent (warm start), and finishes
 * in both cases. onCreate picks the mode from the "isWarmStart" extra and checks whether the
 * privacy intro must be shown; if it must, only the license dialog is shown, and no theme, wake-up
 * handling or timeout is started. Otherwise it applies the optional anniversary theme, hands the
 * intent to the wake-up handler and schedules the timeout. In warm-start mode the activity listens
 * on EventBus from onStart to onStop, and a "warm_start_close_splash" event can close it early.
 */
package com.mivotra.dejavu.activity;

import app.callback.ResultHandler;
import com.fm.openinstall.model.Result;
import com.gyf.immersionbar.ImmersionBar;
import com.mivotra.dejavu.util.LogManager;
import app.util.AnalyticsEvents;
import com.mivotra.dejavu.util.LifecycleMonitor;
import app.util.CrashReporter;
import app.util.DateUtils;
import app.util.NamedBundle;
import app.util.PendingPushEvent;
import com.mivotra.dejavu.util.PermissionAndLicenseHelper;
import app.util.ScreenUtils;
import com.mivotra.dejavu.util.LogUtils;
import app.util.WebViewPool;
import com.fm.openinstall.PushIntentHandler;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.alipay.mobile.framework.quinoxless.QuinoxlessPrivacyUtil;
import com.mivotra.dejavu.MainApplication;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.model.AppTracking;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Default is 500 ms, set again by each onCreate, which raises it to 3000 for warm starts;
     * applyAnniversaryTheme raises it to 3800. Those changes must happen before scheduleTimeout
     * reads it.
     */
    private static int splashDuration = 500;
    /**
     * Set only by applyAnniversaryTheme; onMessageEvent uses it to choose the minimum display
     * time.
     */
    private boolean isAnniversaryMode = false;
    /**
     * Read from the launching intent; it selects the next screen, EventBus registration and
     * startup-time reporting.
     */
    private boolean isWarmStart = false;
    /**
     * Set when onCreate runs; onMessageEvent measures display time from it.
     */
    private long startTime = 0;
    FrameLayout splashLayout;
    ImageView splashBg;
    LottieAnimationView splashLottie;
    ImageView titleBg;
    /**
     * Bound to the main looper so the timeout and delayed close run on the UI thread and can be
     * cancelled with removeCallbacks.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds a wakeup tracking record from the channel and the JSON data. Example: data
     * {"clickTime":"t","path":"p"} yields clickTime "t" and path "p"; data that is not JSON leaves
     * clickTime "" and path "". Nothing is reported when the channel is empty.
     */
    ResultHandler wakeUpListener = new ResultHandler() {
        @Override
        public void handleValid(Result result) {
            if (result == null)
                return;

             LogUtils.logTagged("OpenInstallDebug","onWakeUp AppData = " + result.toString());

            String channelCode = result.getChannel();
            String resultData = result.getData();
            String path = "";

            AppTracking tracking = new AppTracking();
            tracking.channelCode = channelCode;
            tracking.type = "wakeup";
            tracking.clickTime = "";

            try {
                JSONObject jsonObj = new JSONObject(resultData);
                String clickTime = jsonObj.optString("clickTime");
                tracking.clickTime = clickTime;
                path = jsonObj.optString("path");
                tracking.path = path;
            } catch (JSONException e) {

            }

            if (!TextUtils.isEmpty(tracking.channelCode)) {
                LogManager.getInstance().reportAppLaunch(tracking);

                // 带页面的渠道投放url中加入path参数
                if (!TextUtils.isEmpty(path)) {
                    // A non-empty path from the install link is registered as the current page.
                    LifecycleMonitor.getInstance().setCurrentPage(path);
                }

                LogManager.getInstance().logEvent(AnalyticsEvents.appLaunchTracks, "wakeup", result.toString());
            }
        }
    };

    private void proceedToNextScreen() {
        if (!isWarmStart) {
            LogUtils.logTagged("ColdStart","openWebviewActivity");
            Intent intent = new Intent(this, WebviewActivity.class);
            // Forwards the launch URI so the web screen can open the deep-linked content.
            intent.setData(getIntent().getData());
            startActivity(intent);
        } else {
            LogUtils.logTagged("WarmStart", "FinishSplashActivity:3s");
            // Posted sticky so a subscriber that registers after this moment still receives it.
            EventBus.getDefault().postSticky(new PendingPushEvent("warm_start_check_pending_push", null));
        }
        finish();
        // Must follow finish to apply the fade to this activity's exit.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Kept as one instance so onDestroy and onMessageEvent can cancel the exact Runnable that was
     * posted.
     */
    Runnable splashTimeoutTask = new Runnable() {
        @Override
        public void run() {
            proceedToNextScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 初始化视图
        splashLayout = findViewById(R.id.anniversary_splash_layout);
        splashBg = findViewById(R.id.anniversary_splash_bg);
        splashLottie = findViewById(R.id.splash_lottie);
        titleBg = findViewById(R.id.title_bg);

        ImmersionBar.with(this).statusBarColorInt(getResources().getColor(R.color.white)).init();
        startTime = System.currentTimeMillis();
        // The field is static and outlives instances, so it is reset here; otherwise a previous
        // warm start's 3000 or the theme's 3800 would carry over.
        splashDuration = 500;
        Intent intent = getIntent();
        if (intent != null) {
            isWarmStart = intent.getBooleanExtra("isWarmStart", false);
            if (isWarmStart) {
                splashDuration = 3000;
            }
        }

        // 判断是否需要展示隐私协议弹框
        boolean showIntro = PermissionAndLicenseHelper.shouldShowPermissionIntro(this);
        // On a cold start with consent already given, the WebView is preloaded and mPaaS started
        // before the splash ends.
        if (!isWarmStart && !showIntro) {
            // 已经弹过隐私协议，预热WebView并初始化mPaaS
            WebViewPool.getInstance().prepareRootWebview();

            Application context = getApplication();
            if (context != null && context instanceof MainApplication) {
                MainApplication mainApplication = (MainApplication) context;
                mainApplication.initMpaas(true,false);
            }
        }

        // When the intro is shown, no timeout is scheduled here, so the screen stays until
        // something else moves it on.
        if (showIntro) {
            PermissionAndLicenseHelper.showLicenseDialog(this);
        } else {
            // 尚未同意隐私协议时发送同意广播
            if (!QuinoxlessPrivacyUtil.isUserAgreed(this)) {
                QuinoxlessPrivacyUtil.sendPrivacyAgreedBroadcast(this);
            }

            applyAnniversaryTheme();
            // Called on every non-intro start; the listener returns early on a null result.
            PushIntentHandler.handleWakeUp(getIntent(), wakeUpListener);
            scheduleTimeout();
        }
    }

    private void applyAnniversaryTheme() {
        long currentTimeMillis = System.currentTimeMillis();
        try {
            // An exception anywhere in this block goes to CrashReporter, leaving splashDuration
            // and the overlay as they were.
            boolean isAnniversaryPeriod = DateUtils.isTimeInRange(currentTimeMillis, "2026-05-08 00:00:00", "2026-05-14 23:59:59");

            if (isAnniversaryPeriod) {
                // 设置状态栏沉浸
                Window window = getWindow();
                // Clearing the translucent flags and drawing bar backgrounds lets the content
                // extend behind fully transparent status and navigation bars.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);

                isAnniversaryMode = true;
                ImmersionBar.with(this).statusBarColorInt(getResources().getColor(R.color.transparent)).init();
                // 总时长
                splashDuration = 3800;

                // 布局调整
                layoutSplashViews();

                splashLottie.playAnimation();
            } else {
                // Outside the period the anniversary overlay is hidden and the duration stays at
                // its earlier value.
                splashLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            CrashReporter.getInstance().captureException(e);
        }
    }

    private void layoutSplashViews() {
        // 显示周年庆View
        splashLayout.setVisibility(View.VISIBLE);
        // 动态根据展示的图片原始宽高比计算显示区域的大小
        int screenWidth = ScreenUtils.getScreenWidth(this);
        // Example with a 1000 px screen: bgWidth is 800, the title gets 800 × 1546 px (800 /
        // (450/870)) and the animation 800 × 1333 px (800 / 0.6), all centered.
        int bgWidth = (int)(screenWidth * 0.8);
        FrameLayout.LayoutParams bgLp = new FrameLayout.LayoutParams(screenWidth,
                (int) (screenWidth / 0.561377245508982));
        bgLp.gravity = Gravity.CENTER;
        splashBg.setLayoutParams(bgLp);

        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(bgWidth,
        (int) (bgWidth / (450d / 870d)));
        titleLp.gravity = Gravity.CENTER;
        titleBg.setLayoutParams(titleLp);

        FrameLayout.LayoutParams lottieLp = new FrameLayout.LayoutParams(bgWidth,
                (int) (bgWidth / (3d / 5d)));
        lottieLp.gravity = Gravity.CENTER;
        splashLottie.setLayoutParams(lottieLp);
        // Must be set before applyAnniversaryTheme calls playAnimation.
        splashLottie.setAnimation("anniversary_splash.json"); // 此处读取路径为assets目录下
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a pending timeout so proceedToNextScreen cannot run after destruction.
        handler.removeCallbacks(splashTimeoutTask);
        wakeUpListener = null;
    }

    /**
     * Sticky delivery means a close event posted before onStart registered this activity is still
     * received.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NamedBundle namedBundle) {
        switch (namedBundle.name) {
            case "warm_start_close_splash":
                // Removed first so the same event is not redelivered on a later registration.
                EventBus.getDefault().removeStickyEvent(namedBundle);
                // 取消定时器
                handler.removeCallbacks(splashTimeoutTask);

                long endTime = System.currentTimeMillis();
                LogUtils.logTagged("WarmStart", "SplashAlreadyShowTime:" + (endTime - startTime));

                int splashCloseDealy = 500;
                if (isAnniversaryMode) {
                    splashCloseDealy = 3800;
                }
                // Example in normal mode: after 200 ms the close is delayed by another 300 ms;
                // after 600 ms it happens at once. Themed mode uses 3800 ms instead.
                if (endTime - startTime < splashCloseDealy) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            long endTime = System.currentTimeMillis();
                            LogUtils.logTagged("WarmStart", "FinishSplashActivity:" + (endTime - getStartTime(SplashActivity.this)));
                            finish();
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                    }, splashCloseDealy - (endTime - startTime));
                } else {
                    LogUtils.logTagged("WarmStart", "FinishSplashActivity:" + (endTime - startTime));
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lets the anonymous Runnable in onMessageEvent read startTime for its log line.
     */
    static long getStartTime(SplashActivity splashActivity) {
        return splashActivity.startTime;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Reported on every resume of a cold start once the intro is no longer needed.
        if (!PermissionAndLicenseHelper.shouldShowPermissionIntro(this) && !isWarmStart) {
            LogManager.getInstance().reportStartupTime(AnalyticsEvents.coldSplashShowed,"SplashShowedTime");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (isWarmStart) {
            // Registration is paired with the unregister in onStop, both only on warm starts.
            EventBus.getDefault().register(this);
            LogUtils.logTagged("WarmStart", "SplashActivityOnStart:" + splashDuration);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (isWarmStart) {
            EventBus.getDefault().unregister(this);
            LogUtils.logTagged("WarmStart", "SplashActivityOnStop");
        }
    }

    public void scheduleTimeout() {
        // splashDuration is read at call time, so theme changes must come first.
        handler.postDelayed(splashTimeoutTask, splashDuration);
    }

    /**
     * Runs initByProcess with (false, true, false) and preloads the WebView; unlike
     * initAppAfterPrivacy it does not call initMpaas.
     */
    public void initAppServices() {
        Application app = getApplication();
        if (app != null && app instanceof MainApplication) {
            MainApplication mainApplication = (MainApplication)app;
            mainApplication.initByProcess(false,true,false);
        }

        WebViewPool.getInstance().prepareRootWebview();
    }

    /**
     * Runs initByProcess with (true, false, false), then the same initMpaas call as onCreate's
     * consented cold path, then preloads the WebView.
     */
    public void initAppAfterPrivacy() {
        Application app = getApplication();
        if (app != null && app instanceof MainApplication) {
            MainApplication mainApplication = (MainApplication)app;
            mainApplication.initByProcess(true, false, false);
            mainApplication.initMpaas(true, false);
        }

        WebViewPool.getInstance().prepareRootWebview();
    }
}

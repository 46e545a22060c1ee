package com.mivotra.dejavu;

import android.app.Application;

import app.util.AppContext;
import app.util.AuthManager;
import app.util.CrashReporter;
import app.util.ErrorReporter;
import app.util.EventLogger;
import app.util.NetworkConfig;
import app.util.RexxarLocalConfigManager;
import app.util.RouteUpdateManager;
import app.util.UserAgentUtils;
import app.util.WebViewPool;
import app.util.WechatShareManager;

import com.mivotra.dejavu.model.RexxarLocalConfig;
import com.mivotra.dejavu.model.RexxarLocalConfigStatus;
import com.mivotra.dejavu.qiyu.QiyuHelper;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.mivotra.dejavu.util.LifecycleMonitor;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.NotificationManager;
import com.mivotra.dejavu.util.PermissionAndLicenseHelper;
import com.mivotra.dejavu.util.WeiboManager;
import com.mivotra.dejavu.util.storage.MMKVDataStoreImpl;
import com.mivotra.dejavu.util.storage.StorageManager;
import com.talderex.rexxar.DebugLogger;
import com.talderex.rexxar.route.RouteManager;
import com.tencent.mmkv.MMKV;

import java.util.UUID;

/**
 * Starts what nothing else starts. onCreate sets up the parts that need no consent (context, route
 * table and its URL, network client, web view pool, lifecycle tracking, stored session); the
 * third-party services start through initByProcess once the privacy policy is agreed (or, in test
 * mode, without them).
 */
public class MainApplication extends Application {

    /** Wall-clock time the process started, taken when this class loads. */
    public static long processStartTime = System.currentTimeMillis();
    /** Wall-clock time onCreate started. */
    public static long appCreateTime;
    /** Identifies this launch in the launch-timing events. */
    public static String launchSessionId = UUID.randomUUID().toString();
    /** Where the route table is fetched from: setting "routesUrl". */
    public static String routesUrl;
    /** The home page every pooled web view loads first. */
    public static String defaultUrl = "dejavu://mivotra.com/";

    private static long appInitCost;
    private boolean servicesStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        appCreateTime = System.currentTimeMillis();
        AppContext.init(this);
        MMKV.initialize(this);
        StorageManager.getInstance().setDataStore(new MMKVDataStoreImpl());

        routesUrl = NetworkConfig.setting("routesUrl", "https://app.bookshop.example/rexxar/routes.json");
        String routesFile = UserAgentUtils.getRoutesFileName("3.3.0");
        RouteManager.setConfig(new RouteManager.RouteConfig(routesUrl, routesFile, routesFile, true));
        DebugLogger.setHttpClient(NetworkConfig.getHttpClient());
        DebugLogger.setErrorHandler(new ErrorReporter());
        DebugLogger.setEventTracker(new EventLogger());
        DebugLogger.setUserAgent(UserAgentUtils.getWebViewUserAgent());
        // The developer panel's local server saved as OPEN (not OPEN_ONCE) serves the routes again.
        RexxarLocalConfig localConfig = RexxarLocalConfigManager.getInstance().getLocalConfig();
        if (localConfig != null && localConfig.status == RexxarLocalConfigStatus.OPEN) {
            RexxarLocalConfigManager.getInstance().startLocalUpdate(localConfig.ip, localConfig.port, null);
        }

        WebViewPool.getInstance().setContext(this);
        LifecycleMonitor.getInstance().register(this);
        AuthManager.getInstance().init(this);

        if (!PermissionAndLicenseHelper.shouldShowPermissionIntro(this)) {
            initByProcess(true, false, false);
        }
        appInitCost = System.currentTimeMillis() - appCreateTime;
    }

    /**
     * Starts the services once per process: agreed says the privacy policy was accepted, testMode
     * that the user declined it (the app runs without third-party services), fromPage that the
     * page asked for it after the launch.
     */
    public void initByProcess(boolean agreed, boolean testMode, boolean fromPage) {
        if (servicesStarted) {
            return;
        }
        servicesStarted = true;
        initThirdPartySdks(agreed, testMode, fromPage);
        initDeferredComponents(agreed, fromPage);
    }

    /**
     * Crash reporting, WeChat, Weibo, customer-service chat and push need the user's consent: they start when
     * it is given at launch or later from the page, never in test mode.
     */
    public void initThirdPartySdks(boolean agreed, boolean testMode, boolean fromPage) {
        if (testMode || !(agreed || fromPage)) {
            return;
        }
        CrashReporter.getInstance().init(this, NetworkConfig.setting("sentryDsn", ""));
        WechatShareManager.getInstance().register(this, NetworkConfig.setting("wechatAppId", ""));
        WeiboManager.getInstance().init(this, NetworkConfig.setting("weiboAppKey", ""));
        QiyuHelper.initQiyu();
        PushServiceFactory.init(this);
        PushServiceFactory.getCloudPushService().register(this, new CommonCallback() {
            @Override
            public void onSuccess(String deviceId) {
                NotificationManager.getInstance().setPushObjectId(deviceId);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                LogUtils.logTagged("Push", "register failed " + errorCode + " " + errorMessage);
            }
        });
    }

    /**
     * What can wait until after the first screen: the cold-start route refresh, once per process.
     */
    public void initDeferredComponents(boolean agreed, boolean fromPage) {
        if (!fromPage) {
            RouteUpdateManager.getInstance().onLaunchEvent("coldStart");
        }
    }

    /**
     * mPaaS (a stand-in here) needs nothing before the upgrade check, which WebviewActivity runs.
     */
    public void initMpaas(boolean agreed, boolean fromPage) {
    }

    /** Launch costs measured here, as query parameters for the launch-timing event. */
    public static String getStartupCostReport() {
        return "ApplicationInitCost=" + appInitCost;
    }
}

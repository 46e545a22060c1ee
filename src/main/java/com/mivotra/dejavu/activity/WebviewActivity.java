package com.mivotra.dejavu.activity;

import app.fragment.HomeFragment;
import app.fragment.NativeWebViewFragment;
import app.fragment.ShareDialogFragment;
import app.fragment.WebviewFragment;

import app.location.LocationHelper;

import app.qiyu.QiyuChat;

import T3.d_2;
import T3.e_2;

import app.util.LogCategory;
import app.util.OpenInstallTracker;
import app.util.TrackingStub;
import app.util.NotificationPermissionManager;
import app.util.ForwardListener;
import app.util.PermissionIntroHelper;
import app.util.ResourceUtils;
import app.util.CrashReporter;
import app.util.ScreenUtils;
import app.util.WebViewPool;
import app.util.WechatShareManager;
import app.util.WeiboShare;
import app.util.AlipayManager;
import app.util.AnalyticsEvents;
import app.util.NamedBundle;
import app.util.AppContext;
import app.util.AuthManager;
import app.util.OneKeyLoginManager;
import app.util.ChannelManager;
import app.util.EmulatorDetector;
import app.util.ImagePickerBridge;
import app.util.AppLifecycleTracker;
import app.util.VisibilityAnimator;

import debug.DebugLogger;
import storage.LocationCache;
import install.PushIntentHandler;
import app.callback.ResultCallback;
import result.Result;
import result.Error;
import upgrade.AppDownloadCallback;
import upgrade.AppUpgradeCallback;
import n4.m_2;
import q.O_2;
import v3.p_2;
import y.G_2;
import y.X_2;
import y.z_2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.alipay.mobile.android.security.upgrade.util.UpdateUtils;
import com.alipay.mobile.android.security.upgrade.util.UpgradeConstants;
import com.alipay.mobile.framework.quinoxless.QuinoxlessPrivacyUtil;
import com.alipay.mobileappcommon.biz.rpc.client.upgrade.model.ClientUpgradeRes;
import com.mivotra.dejavu.MainApplication;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.model.AppTracking;
import com.mivotra.dejavu.model.ForwardPayload;
import com.mivotra.dejavu.model.GalleryData;
import com.mivotra.dejavu.model.StatusBarState;
import com.mivotra.dejavu.model.share.ShareItems;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.mpaas.mpaasadapter.api.upgrade.MPUpgrade;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.umeng.analytics.MobclickAgent;

import eightbitlab.com.blurview.BlurView;

import io.sentry.N1_2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends e_2 implements WbShareCallback, SensorEventListener {
  public static final String TAG = "WebviewActivity";

  public static boolean wasStopped = false;
  public static boolean hasCreated = false;
  public static long pendingPushTime = 0;
  private Dialog upgradeDialog;
  private ProgressDialog downloadDialog;
  private Dialog installDialog;
  private LinearLayout privacyTipsLayout;
  private BlurView blurView;
  private CoordinatorLayout fragmentContainer;
  private ProgressBar progressBar;
  private int statusBarHeight = 0;
  private MPUpgrade upgradeManager = new MPUpgrade();
  private String pendingPushData = null;

  // Shake detection for DevPanel
  private long lastShakeTime = 0;
  private static final int SHAKE_THRESHOLD = 12;
  private static final int SHAKE_INTERVAL = 500;

  public WebviewActivity() {
    super();
  }

  private void showLogoutDialog() {
    final AlertDialog logoutDialog =
        new AlertDialog.Builder(this)
            .setTitle(R.string.logout_confirm)
            .setPositiveButton(
                R.string.logout_out,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // 登出前获取用户ID用于追踪
                    String userId = AuthManager.getInstance().getUserId();

                    // 执行登出操作
                    AuthManager.getInstance().logout(true);
                    String source = "user_logout";
                    QiyuChat.logout(source);

                    // 记录登出事件
                    String logoutParams = "source=" + source;
                    if (!TextUtils.isEmpty(userId)) {
                      logoutParams += "&userid=" + userId;
                    }
                    OpenInstallTracker.getInstance()
                        .track(AnalyticsEvents.appUserAction, "logout", logoutParams);
                  }
                })
            .setNegativeButton(
                R.string.logout_cancel,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                })
            .create();
    logoutDialog.setOnShowListener(
        new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            Button negativeButton = logoutDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button positiveButton = logoutDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            negativeButton.setTextColor(Color.GRAY);
            positiveButton.setTextColor(getResources().getColor(R.color.primary));
          }
        });

    logoutDialog.show();
  }

  private void showLoading() {
    showBlurView();
    progressBar.setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
    hideBlurView();
    progressBar.setVisibility(View.GONE);
  }

  private void adjustBottomNavPadding() {
    int legacyHeight = ScreenUtils.getNavigationBarHeightLegacy(WebviewActivity.this);
    if (legacyHeight == 0) {
      legacyHeight = (int) ScreenUtils.dpToPx(WebviewActivity.this, 47);
    }

    OpenInstallTracker.getInstance()
        .track(
            AnalyticsEvents.appException,
            "bottomNav",
            String.format("legacyHeight=%s", legacyHeight));

    fragmentContainer.setPadding(0, 0, 0, legacyHeight);
  }

  private boolean isDispatchUri(Uri uri) {
    boolean validHost = uri != null && TextUtils.equals(uri.getHost(), "oia.bookstore.example");
    return (validHost && TextUtils.equals(uri.getPath(), "/dispatch"));
  }

  private boolean isOpenUri(Uri uri) {
    boolean validUri =
        uri != null && TextUtils.equals(uri.getPath(), "/open");
    return validUri;
  }

  private void applyImmersiveInsets() {
    String currentChannel = ChannelManager.getInstance().getChannel();
    if (ScreenUtils.isGestureNavigation(this)) {
      // 全面屏
      return;
    } else if ((TextUtils.equals(currentChannel, "xiaomi") && ScreenUtils.isMiuiOs3())
        || (TextUtils.equals(currentChannel, "oppo") && Build.VERSION.SDK_INT > 35)
        || (TextUtils.equals(currentChannel, "vivo") && Build.VERSION.SDK_INT > 35)) {
      // 根据导航栏 insets 调整底部 padding
      G_2.q0(
          fragmentContainer,
          new z_2() {
            @Override
            public X_2 a(View v, X_2 insets) {
              O_2 insetsValues =
                  insets.f(X_2.l_2.b());
              int displayHeight = ScreenUtils.getScreenHeight(WebviewActivity.this);
              int contentHeight = fragmentContainer.getHeight();
              int legacyHeight = ScreenUtils.getNavigationBarHeightLegacy(WebviewActivity.this);

              OpenInstallTracker.getInstance()
                  .track(
                      AnalyticsEvents.appException,
                      "bottomNav",
                      String.format(
                          "navInsetsBottom=%s&displayHeight=%s&contentHeight=%s&legacyHeight=%s",
                          insetsValues.d, displayHeight, contentHeight, legacyHeight));

              if (insetsValues.d < 50
                  || (contentHeight > 0 && (displayHeight - contentHeight) < 50)) {
                // 导航栏 insets 不足50，或内容区域与屏幕高度差不足50
                adjustBottomNavPadding();
              }
              if (contentHeight > 0 && (displayHeight - contentHeight) > 50) {
                // 重置padding
                fragmentContainer.setPadding(0, 0, 0, 0);
              }
              return insets;
            }
          });
    }
  }

  private void refreshLater() {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            AppLifecycleTracker.getInstance().decrementActivityCount();
          }
        },
        200);
  }

  private HomeFragment getHomeFragment() {
    HomeFragment homeFragment = v(HomeFragment.class);
    return homeFragment;
  }

  private void registerInstallListener() {
    PushIntentHandler.getInstallData(
        new ResultCallback() {
          @Override
          public void onResult(Result appData, Error error) {
            if (error != null && error.isFailure()) {
            } else if (appData == null) {
            } else {
              TrackingStub.trackEvent(
                  "OpenInstallDebug", "onInstallFinish appData = " + appData.toString());
              String channelCode = appData.getChannel();
              String data = appData.getData();

              AppTracking appTracking = new AppTracking();
              appTracking.channelCode = channelCode;
              appTracking.type = "install";
              appTracking.clickTime = "";

              // 安装场景也上报下路径信息
              String path = "";

              // 解析后台预设参数
              try {
                JSONObject jsonObject = new JSONObject(data);
                appTracking.clickTime = jsonObject.optString("clickTime");
                path = jsonObject.optString("path");
                appTracking.path = path;
              } catch (JSONException e) {
              }

              String lastInstallChannel =
                  LocationCache.getInstance().getString("app_launch_last_install_channel", "");

              TrackingStub.trackEvent(
                  "OpenInstallDebug",
                  "onInstallFinish channelCode:"
                      + channelCode
                      + " lastInstallChannel:"
                      + lastInstallChannel);

              if (!TextUtils.isEmpty(appTracking.channelCode)
                  && (TextUtils.isEmpty(lastInstallChannel)
                      || !TextUtils.equals(lastInstallChannel, appTracking.channelCode))) {
                OpenInstallTracker.getInstance().trackAppLaunch(appTracking);
                OpenInstallTracker.getInstance()
                    .track(AnalyticsEvents.appLaunchTracks, "install", appData.toString());

                if (!TextUtils.isEmpty(path)) {
                  // 打开path对应页面
                  openInstallPath(path);
                  // 更新当前页面
                  AppLifecycleTracker.getInstance().setPage(path);
                }
              }
            }
          }
        });
  }

  private void notifyAlipayResult(Boolean success, int code) {
    WebviewFragment fragment = (WebviewFragment) w();
    fragment.handlePayResult(success, "alipay", true, code);
  }

  private void forceReloadRoutes(Bundle extras) {
    String scene = extras.getString("updateMode");
    d_2 topFragment = w();
    if (topFragment instanceof WebviewFragment) {
      List<d_2> fragmentList = collectWebviewFragments();
      CrashReporter.getInstance().setUserTag("ForceReloadTopWebviewFragment size:" + fragmentList.size());
      WebViewPool.getInstance().refreshWebviewIds();
      String content =
          String.format(
              "top=webviewFragment&webviewIds=%s", WebViewPool.getInstance().getWebviewIds());
      OpenInstallTracker.getInstance().track("routes_reload_happen", scene, content);
      WebViewPool.getInstance().reloadAllWebviews();
      // 同时刷新堆栈里面的Fragment
      for (d_2 baseFragment : fragmentList) {
        if (baseFragment instanceof WebviewFragment) {
          ((WebviewFragment) baseFragment).refreshPage();
        }
      }
    } else if (topFragment == null || topFragment instanceof HomeFragment) {
      CrashReporter.getInstance().setUserTag("ForceReloadAllWebviews");
      WebViewPool.getInstance().refreshWebviewIds();
      String topFragmentName =
          topFragment == null
              ? "topFragmentIsNull"
              : topFragment instanceof HomeFragment ? "homeFragment" : "";
      String content =
          String.format(
              "top=%s&webviewIds=%s",
              topFragmentName, WebViewPool.getInstance().getWebviewIds());
      OpenInstallTracker.getInstance().track("routes_reload_happen", scene, content);
      WebViewPool.getInstance().reloadAllWebviews();
    }
  }

  private void notifyLocationResult(boolean success, Bundle bundle) {
    WebviewFragment fragment = (WebviewFragment) w();
    if (fragment == null) {
      return;
    }
    fragment.sendLocation(success, bundle);
  }

  private void showLoginFailure() {
    Toast.makeText(this, R.string.login_fail, Toast.LENGTH_LONG).show();
  }

  private void openPushNotification(String data) {
    HomeFragment homeFragment = getHomeFragment();
    if (homeFragment == null) {
      CrashReporter.getInstance().captureMessage("Cant get HomeFragment");
      return;
    }
    homeFragment.navigateFromJson(data, true, "push");
  }

  private void handleForwardPayload(String data) {
    final HomeFragment homeFragment = getHomeFragment();
    if (homeFragment == null) {
      CrashReporter.getInstance().captureMessage("Cant get HomeFragment");
      return;
    }

    Gson gson = new Gson();
    ForwardPayload payload = null;
    try {
      payload = gson.fromJson(data, ForwardPayload.class);
    } catch (Exception e) {
      N1_2.i(e);
    }

    if (payload == null) {
      return;
    }

    WebViewPool.getInstance()
        .configPage(
            payload,
            new ForwardListener() {
              @Override
              public void onForward(ForwardPayload payload) {
                // 要么切换Tab，要么push页面
                if (payload.isHomePage
                    || com.talderex.rexxar.route.c_2.u().D(payload.path)) {
                  homeFragment.replacePage(payload);
                } else {
                  homeFragment.pushPage(payload);
                }
              }
            });
  }

  public void showUpgradeDialog(final ClientUpgradeRes upgradeRes) {
    String title = getString(R.string.upgrade);
    boolean force = false;
    switch (upgradeRes.resultStatus) {
      case 202: // 单包可升级
        title = getString(R.string.single_upgrade);
        break;
      case 203: // 单包强制升级
        title = getString(R.string.force_upgrade);
        force = true;
        break;
      case 206: // 强制全量升级
        title = getString(R.string.force_upgrade);
        force = true;
        break;
      case 204: // 多包可升级
        title = getString(R.string.multi_upgrade);
        break;
      default:
        title = getString(R.string.unknown_upgrade_state) + upgradeRes.resultStatus;
        break;
    }
    AlertDialog.Builder builder =
        new AlertDialog.Builder(WebviewActivity.this)
            .setTitle(title)
            .setMessage(upgradeRes.guideMemo)
            .setCancelable(!force)
            .setPositiveButton(
                R.string.upgrade,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    upgradeManager.update(upgradeRes, new AppDownloadCallback(WebviewActivity.this));
                  }
                });
    if (!force) {
      builder.setNegativeButton(
          R.string.cancel,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
            }
          });
    }
    upgradeDialog = builder.create();
    upgradeDialog.show();
  }

  public void showDownloadDialog() {
    downloadDialog.show();
    downloadDialog.setProgress(0);
  }

  public void showInstallDialog(final String apkPath, boolean force) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(WebviewActivity.this)
            .setTitle(R.string.install_new)
            .setMessage(getString(R.string.apk_path) + apkPath)
            .setCancelable(!force)
            .setPositiveButton(
                R.string.install,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    UpdateUtils.installApk(apkPath);
                  }
                });
    if (!force) {
      builder.setNegativeButton(
          R.string.cancel,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
            }
          });
    }
    installDialog = builder.create();
    installDialog.show();
  }

  private void handlePendingPush() {
    synchronized (WebviewActivity.class) {
      TrackingStub.trackEvent("WarmStart", "handlePendingPush");
      openPushNotification(pendingPushData);
      pendingPushData = null;
      pendingPushTime = 0;
    }
  }

  private void refreshAfterPost() {
    try {
      d_2 baseFragment = w();
      if (baseFragment instanceof WebviewFragment) {
        WebviewFragment webviewFragment = (WebviewFragment) baseFragment;
        webviewFragment.setModalShown(true);
      }
    } catch (Exception e) {
      DebugLogger.logException(e);
    }
  }

  private void handleScanBarcodeResult(String type, String data, String callback) {
    WebviewFragment fragment = (WebviewFragment) w();
    fragment.handleScanResult(type, data, callback);
  }

  private void handleSessionUpdate(Bundle bundle) {
    boolean isLocalEvent = bundle.getBoolean("fromNative");
    if (!isLocalEvent) {
      return;
    }
    boolean hasSession = bundle.getBoolean("hasSession");
    WebViewPool.getInstance().reloadAllWebviews();
    if (hasSession) {
      Handler handler = new Handler();
      x();
      handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              popToHomeAndReopenHome();
              showNotificationDialog();
            }
          },
          500);
    } else {
      popToHomeAndReopenHome();
    }
  }

  private void onWechatLoginCode(String code) {
    AuthManager.getInstance().loginWithWechat(code);
  }

  private void handleWechatPayResult(Boolean success, int code) {
    d_2 fragment = w();
    if (fragment instanceof WebviewFragment) {
      ((WebviewFragment) fragment).handlePayResult(success, "wechat", false, code);
    }
  }

  public void openAppSettings() {
    if (isFinishing()) {
      return;
    }
    try {
      android.content.Intent intent = new Intent();
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      android.net.Uri uri = android.net.Uri.fromParts("package", getPackageName(), null);
      intent.setData(uri);
      startActivity(intent);
    } catch (Exception e) {
    }
  }

  public void showPermissionTip(String permission) {
    TextView privacyTipTitle = findViewById(R.id.privacy_tip_title);
    TextView privacyTipDescription = findViewById(R.id.privacy_tip_description);
    if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
      privacyTipTitle.setText(ResourceUtils.getString(R.string.privacy_camera_tips_title));
      privacyTipDescription.setText(ResourceUtils.getString(R.string.camera_permission_required));
      VisibilityAnimator.animateVisibility(
          privacyTipsLayout, VisibilityAnimator.VisibilityState.STATE_SHOW, 500L);
    } else if (TextUtils.equals(permission, "read_image_permission")
        || TextUtils.equals(permission, "write_image_permission")) {
      // 图片选择，横幅文案和弹窗文案
      privacyTipTitle.setText(ResourceUtils.getString(R.string.privacy_storage_tips_title));
      privacyTipDescription.setText(
          ResourceUtils.getString(R.string.write_external_storage_permission_required));
      VisibilityAnimator.animateVisibility(
          privacyTipsLayout, VisibilityAnimator.VisibilityState.STATE_SHOW, 500L);
    } else if (TextUtils.equals(permission, Manifest.permission.ACCESS_FINE_LOCATION)
        || TextUtils.equals(permission, Manifest.permission.ACCESS_COARSE_LOCATION)) {
      privacyTipTitle.setText(ResourceUtils.getString(R.string.privacy_location_tips_title));
      privacyTipDescription.setText(ResourceUtils.getString(R.string.location_permission_required));
      VisibilityAnimator.animateVisibility(
          privacyTipsLayout, VisibilityAnimator.VisibilityState.STATE_SHOW, 500L);
    }
  }

  public void hidePermissionTip() {
    VisibilityAnimator.animateVisibility(
        privacyTipsLayout, VisibilityAnimator.VisibilityState.STATE_HIDDEN, 1000L);
  }

  public void onPrivacyAgreed() {
    PermissionIntroHelper.markIntroShown(this);
    Application application = getApplication();
    if (application != null && application instanceof MainApplication) {
      MainApplication mainApplication = (MainApplication) application;
      mainApplication.initThirdPartySdks(false, false, true);
      mainApplication.initDeferredComponents(false, true);
    }
    QuinoxlessPrivacyUtil.sendPrivacyAgreedBroadcast(this);
    OneKeyLoginManager.getInstance().attachActivity(this);
    registerInstallListener();
  }

  private void checkUpgrade() {
    // 创建更新功能管理类
    if (TextUtils.equals("release", "bundle")) {
      return;
    }
    upgradeManager.setUpgradeCallback(new AppUpgradeCallback(this));
    downloadDialog = new ProgressDialog(this);
    downloadDialog.setMessage(getString(R.string.downloading));
    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    downloadDialog.setMax(100);
    downloadDialog.setIndeterminate(false);
    downloadDialog.setCancelable(false);

    new Thread(
            new Runnable() {
              @Override
              public void run() {
                // 快速检查是否有新版本，该接口为同步接口，会阻塞等待结果返回
                final int hasNewVersion = upgradeManager.fastCheckHasNewVersion();
                WebviewActivity.this.runOnUiThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        if (hasNewVersion == UpgradeConstants.HAS_NEW_VERSION) {
                          // 发现新版本
                          Handler handler = new Handler();
                          handler.postDelayed(
                              new Runnable() {
                                @Override
                                public void run() {
                                  upgradeManager.setIntervalTime(24 * 60 * 60 * 1000L);
                                  upgradeManager.checkNewVersion(WebviewActivity.this);
                                }
                              },
                              200);
                        }
                      }
                    });
              }
            })
        .start();
  }

  // 上报设备信息
  private void reportDeviceInfo() {
    try {
      final String deviceType =
          EmulatorDetector.isEmulator(this) ? "probablyEmulator" : "mobile";
      OpenInstallTracker.getInstance()
          .track(
              AnalyticsEvents.appDeviceInfo,
              deviceType,
              EmulatorDetector.getDetailsString());

    } catch (Exception e) {
      N1_2.i(e);
    }
  }

  private void openInstallPath(final String pagePath) {
    // 延时打开页面
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            HomeFragment homeFragment1 = getHomeFragment();
            if (homeFragment1 == null) {
              return;
            }

            ForwardPayload payload1 = ForwardPayload.build(pagePath);
            homeFragment1.routePayload(payload1, false, "openinstall");
          }
        },
        500);
  }

  private String buildForwardPayloadJson(Uri uriData) {
    String jsonStr = null;
    String uriInPayload = uriData.getQueryParameter("uri");
    ForwardPayload payload = new ForwardPayload();
    payload.path = uriInPayload;
    payload.isHomePage = false;
    if (com.talderex.rexxar.route.c_2.u().D(uriInPayload)) {
      payload.isHomePage = true;
    }
    Gson gson = new Gson();
    try {
      jsonStr = gson.toJson(payload);
    } catch (Exception e) {
      N1_2.i(e);
    }
    return jsonStr;
  }

  private void onUserInfoUpdate(Bundle extras) {
    if (extras == null) {
      return;
    }

    CrashReporter.getInstance().sendUserContext(); // 设置用户信息
  }

  private void showBlurView() {
    blurView.setVisibility(View.VISIBLE);
    // Set up the blur view
    blurView.b(fragmentContainer, new p_2(this)).d(5f);
    Animation fadeInAnimation =
        AnimationUtils.loadAnimation(WebviewActivity.this, R.anim.share_fade_in);
    blurView.startAnimation(fadeInAnimation);
  }

  public void hideBlurView() {
    Animation fadeOutAnimation =
        AnimationUtils.loadAnimation(WebviewActivity.this, R.anim.share_fade_out);
    fadeOutAnimation.setAnimationListener(
        new Animation.AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {}

          @Override
          public void onAnimationEnd(Animation animation) {
            blurView.setVisibility(View.GONE);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}
        });
    blurView.startAnimation(fadeOutAnimation);
  }

  public void share(ShareItems shareItems) {
    if (shareItems.directToWechat) {
      if (shareItems.timeline != null) {
        String jsonString = new Gson().toJson(shareItems.timeline);
        WechatShareManager.getInstance().shareFromJson(jsonString, "timeline");
      } else if (shareItems.appMessage != null) {
        String jsonString = new Gson().toJson(shareItems.appMessage);
        WechatShareManager.getInstance().shareFromJson(jsonString, "appMessage");
      }
    } else {
      ShareDialogFragment shareDialog = ShareDialogFragment.newInstance(shareItems);
      shareDialog.show(getSupportFragmentManager(), "share");
      showBlurView();
    }
  }

  public void openGallery(GalleryData galleryData, int pos) {
    GalleryActivity.launch(this, galleryData, pos);
  }

  public void setDownloadProgress(int progress) {
    downloadDialog.setProgress(progress);
  }

  public void dismissDownloadDialog() {
    downloadDialog.setProgress(0);
    downloadDialog.cancel();
  }

  public void showNotificationDialog() {
    if (!AuthManager.getInstance().isLogin()) {
      return;
    }

    final NotificationPermissionManager notificationPermissionManager =
        NotificationPermissionManager.getInstance();
    boolean hasDisplayDialog =
        LocationCache.getInstance().getBoolean("HAS_DISPLAY_NOTIFICATION_DIALOG", false);
    if (notificationPermissionManager.checkNotificationPermission(this) || hasDisplayDialog) {
      // 检测通知状态
      return;
    }
    final WebviewActivity thisActivity = this;
    final String channel = ChannelManager.getInstance().getChannel();
    OpenInstallTracker.getInstance().track(AnalyticsEvents.showNotifyDialog, channel, null);
    LocationCache.getInstance().putBoolean("HAS_DISPLAY_NOTIFICATION_DIALOG", true);
    final AlertDialog notifyDialog =
        new AlertDialog.Builder(WebviewActivity.this)
            .setTitle(R.string.allow_notification)
            .setMessage(R.string.notification_description)
            .setPositiveButton(
                R.string.open_notification_setting,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    notificationPermissionManager.openAppNotificationSettings(thisActivity);
                  }
                })
            .setNegativeButton(
                R.string.cancel_notification,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    final String channel = ChannelManager.getInstance().getChannel();
                    OpenInstallTracker.getInstance()
                        .track(AnalyticsEvents.cancelNotifySetting, channel, null);
                    dialog.dismiss();
                  }
                })
            .create();
    notifyDialog.setOnShowListener(
        new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            Button negativeButton = notifyDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button positiveButton = notifyDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            negativeButton.setTextColor(Color.GRAY);
            positiveButton.setTextColor(getResources().getColor(R.color.primary));
          }
        });

    notifyDialog.show();
  }

  public void checkPendingPush() {
    TrackingStub.trackEvent("WarmStart", "checkPendingPush");

    long currentTime = System.currentTimeMillis();
    if (!TextUtils.isEmpty(pendingPushData)
        && pendingPushTime > 0
        && (currentTime - pendingPushTime) < 5000) {
      // only handle pending push event within 5 seconds
      Handler mainHandler = new Handler(Looper.getMainLooper());
      Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
          handlePendingPush();
        }
      };
      mainHandler.postDelayed(myRunnable, 100);
    }
  }

  public void onPlaceholder() {
  }

  /**
   * 应用半屏,全屏的状态
   *
   * @param statusBarState 是否隐藏状态栏
   */
  public void applyStatusBarState(StatusBarState statusBarState) {
    if (statusBarState.statusBarHidden) {
      if (getWindow() != null) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    } else {
      if (getWindow() != null) {
        getWindow()
            .clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // it will show the status bar
      }
    }
  }

  public void onIdleHook() {
  }

  public List<d_2> collectWebviewFragments() {
    List<d_2> result = new ArrayList<>();
    List<Fragment> baseFragments =
        androidx.fragment.app.z_2.b(getSupportFragmentManager());
    if (baseFragments == null) {
      return result;
    }
    for (int i = baseFragments.size() - 1; i >= 0; i--) {
      Fragment fragment = baseFragments.get(i);
      if (fragment instanceof d_2) {
        result.add((d_2) fragment);
      }
    }
    return result;
  }

  public Fragment getTopFragment() {
    List<Fragment> baseFragments = getSupportFragmentManager().getFragments();
    if (baseFragments == null) {
      return null;
    }
    Fragment topStackFragment = baseFragments.get(baseFragments.size() - 1);
    return topStackFragment;
  }

  public int getStatusBarHeight() {
    return statusBarHeight;
  }

  public void handleImage(Bundle bundle) {
    WebviewFragment fragment = (WebviewFragment) w();
    TrackingStub.trackEvent(
        "callOnImage", "handleImage fragment=null " + (fragment == null ? true : false));

    if (fragment == null) {
      return;
    }
    fragment.callbackResult(bundle);
  }

  public void showToast(Bundle bundle) {
    WebviewFragment fragment = (WebviewFragment) w();
    fragment.showToast(bundle);
  }

  /**
   * 分享结果会回调
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 104
          || requestCode == 105) {
        d_2 topFragment = w();
        if (topFragment instanceof NativeWebViewFragment) {
          ((NativeWebViewFragment) topFragment).onActivityResult(requestCode, resultCode, data);
        }
      } else if (ImagePickerBridge.getInstance().hasImageParam()
          && requestCode == 109) {
        ImagePickerBridge.getInstance().handleActivityResult(this, data, resultCode);
      }
    } else if (resultCode == Activity.RESULT_CANCELED) {
      if (ImagePickerBridge.getInstance().hasImageParam()
          && requestCode == 109) {
        ImagePickerBridge.getInstance().handleActivityResult(this, data, resultCode);
      }
    }

    if (WeiboShare.getInstance().getApi() != null) {
      WeiboShare.getInstance().getApi().doResultIntent(data, this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview);
    privacyTipsLayout = findViewById(R.id.privacy_top_tips);
    blurView = (BlurView) findViewById(R.id.root_blur_view);
    fragmentContainer = (CoordinatorLayout) findViewById(R.id.fragment_container);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    statusBarHeight = ImmersionBar.getStatusBarHeight(this);

    Intent intent = getIntent();
    Uri uriData = intent.getData();
    String action = intent.getStringExtra("action");

    String initPath = AppLifecycleTracker.getInstance().getPageName();

    if (getHomeFragment() == null) {
      String jsonParams = "";
      String requestType = "";
      if (TextUtils.equals(action, "NOTIFICATION")) {
        // 点击push进入App
        jsonParams = intent.getStringExtra("data");
        requestType = "push";
      } else if (isOpenUri(uriData)) {
        // deeplink打开应用
        jsonParams = uriData.getQueryParameter("navigate");
        requestType = "deeplink";
        OpenInstallTracker.getInstance()
            .track(AnalyticsEvents.deeplinkClicked, "deeplink", uriData.toString());
      } else if (isDispatchUri(uriData)) {
        // applink打开应用
        jsonParams = buildForwardPayloadJson(uriData);
        requestType = "applink";
        OpenInstallTracker.getInstance()
            .track(AnalyticsEvents.deeplinkClicked, "applink", uriData.toString());
      } else if (!TextUtils.isEmpty(initPath)) {
        // 打开记录的页面
        ForwardPayload payload = ForwardPayload.build(initPath);
        Gson gson = new Gson();
        try {
          jsonParams = gson.toJson(payload);
        } catch (Exception e) {
          N1_2.i(e);
        }

        requestType = "openinstall";
        if (AuthManager.getInstance().isLogin()) {
          AppLifecycleTracker.getInstance().clearPage();
        }
      }
      HomeFragment homeFragment = HomeFragment.createInstance(jsonParams, requestType);
      u().d("HOME").a(R.id.fragment_container, homeFragment);
    }

    AlipayManager.getInstance().setContext(this);

    LocationHelper.getInstance().onDestroy();

    // 初始化图片选择器，设置当前Activity
    ImagePickerBridge.getInstance().setActivity(this);

    showNotificationDialog();

    if (!TextUtils.equals(action, "NOTIFICATION")
        && !isOpenUri(uriData)
        && !PermissionIntroHelper.shouldShowPermissionIntro(this)) {
      this.checkUpgrade();
    }
    if (!AppContext.getInstance().isTestMode()) {
      OneKeyLoginManager.getInstance().attachActivity(this);
      // 注册openinstall的回调
      registerInstallListener();
    } else {
      OpenInstallTracker.getInstance().track("privacy_not_allowed", "coldStart", null);
    }

    hasCreated = true;
    TrackingStub.trackEvent(TAG, "onCreate");

    if (AuthManager.getInstance().isLogin()) {
      QiyuChat.refreshOptions();
    }

    // 上报设备信息
    reportDeviceInfo();

    // 预加载 webview
    WebViewPool.getInstance().prepareNormalWebviews();
    if (!WebViewPool.getInstance().isRootWebviewUsable()) {
      OpenInstallTracker.getInstance()
          .track(
              "blank_screen",
              "nativeUnknownError",
              "HtmlUriNotLoad");
    }

    applyImmersiveInsets();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    String intentAction = intent.getStringExtra("action");
    Uri uriData = intent.getData();
    TrackingStub.trackEvent(TAG, "onNewIntent action:" + intentAction);

    String initPath = AppLifecycleTracker.getInstance().getPageName();

    if (isOpenUri(uriData)) {
      handleForwardPayload(uriData.getQueryParameter("navigate"));
      OpenInstallTracker.getInstance()
          .track(AnalyticsEvents.deeplinkClicked, "deeplink", uriData.toString());
      return;
    } else if (isDispatchUri(uriData)) {
      handleForwardPayload(buildForwardPayloadJson(uriData));
      OpenInstallTracker.getInstance()
          .track(AnalyticsEvents.deeplinkClicked, "applink", uriData.toString());
      return;
    } else if (TextUtils.isEmpty(intentAction) && !TextUtils.isEmpty(initPath)) {
      // 没有action时,从initPath拉起页面
      openInstallPath(initPath);
      if (AuthManager.getInstance().isLogin()) {
        AppLifecycleTracker.getInstance().clearPage();
      }
      return;
    } else if (TextUtils.isEmpty(intentAction)) {
      return;
    }

    switch (intentAction) {
      case "WX_SHARE_RESP":
        // on share response returned from wechat
        onWxShareResponse();
        break;
      case "WX_SENDAUTH_RESP":
        String code = intent.getStringExtra("code");
        String state = intent.getStringExtra("state");
        int errcode = intent.getIntExtra("errCode", 0);
        if (TextUtils.equals(state, "wechat_login")) {
          onWechatLoginCode(code);
        } else if (TextUtils.equals(state, "wechat_bind")) {
          WechatShareManager.getInstance().onOAuthResult(code, errcode);
        }
        refreshLater();
        break;
      case "WX_MERCHANT_TRANSFER_RESP":
          String businessType = intent.getStringExtra("businessType");
          String errStr = intent.getStringExtra("errStr");
          String extMsg = intent.getStringExtra("extMsg");
          int errCode = intent.getIntExtra("code", 0);

          // 调用WechatShareManager处理结果
          WechatShareManager.getInstance().onPayResult(errCode, businessType, errStr, extMsg);
          break;
      case "NOTIFICATION":
        String jsonData = intent.getStringExtra("data");
        boolean willHappen = intent.getBooleanExtra("willHappen", false);
        if (!willHappen) {
          openPushNotification(jsonData);
        } else {
          pendingPushData = jsonData;
          pendingPushTime = System.currentTimeMillis();
          Handler mainHandler = new Handler(Looper.getMainLooper());
          Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
              TrackingStub.trackEvent("WarmStart", "rollbackCheckPendingPush");
              checkPendingPush();
            }
          };
          mainHandler.postDelayed(myRunnable, 3100);
        }

        refreshLater();
        break;
      case "WECHAT_PAY_SUCCESS":
        handleWechatPayResult(true, intent.getIntExtra("errCode", 0));
        break;
      case "WECHAT_PAY_FAILURE":
        handleWechatPayResult(false, intent.getIntExtra("errCode", -3));
        break;
      case "SCAN_BARCODE_FAILURE":
      case "SCAN_BARCODE_SUCCESS":
        String type = intent.getStringExtra("type");
        String data = intent.getStringExtra("code");
        String callback = intent.getStringExtra("callback");
        handleScanBarcodeResult(type, data, callback);
        break;
      default:
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    TrackingStub.trackEvent(TAG, "onStart");
    n4.c_2.c().p(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // 如果在打开了系统设置页面
    if (NotificationPermissionManager.getInstance().isSettingsOpened()) {
      // 清除掉标记
      NotificationPermissionManager.getInstance().clearSettingsOpened();
      // 再次上报 notification 状态
      if (AuthManager.getInstance().isLogin()) {
        NotificationPermissionManager.getInstance().uploadDeviceInfo();
      }
    }
    TrackingStub.trackEvent(TAG, "onResume");
    MobclickAgent.onResume(this);
    wasStopped = false;
    OpenInstallTracker.getInstance().track(AnalyticsEvents.appPageView, "onResume", TAG);
  }

  @Override
  public void onPause() {
    super.onPause();
    TrackingStub.trackEvent(TAG, "onPause");
    MobclickAgent.onPause(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    TrackingStub.trackEvent(TAG, "onStop");
    n4.c_2.c().s(this);

    wasStopped = true;

    OpenInstallTracker.getInstance().track(AnalyticsEvents.appPageView, "onStop", TAG);
  }

  private void onWxShareResponse() {
  }

  public void popToHomeAndOpenPath(String pagePath) {
    TrackingStub.trackEvent(LogCategory.pageFlow, "popToHomeAndOpenPathInRoot");
    HomeFragment homeFragment = getHomeFragment();
    if (homeFragment == null) {
      CrashReporter.getInstance().captureMessage("Cant get HomeFragment");
      return;
    }
    // 适配web首页
    if (TextUtils.isEmpty(pagePath)) {
      pagePath = "/";
    }

    if (com.talderex.rexxar.route.c_2.u().D(pagePath)) {
      homeFragment.popToHomeWithPath(pagePath);
    } else {
      homeFragment.popToHomeWithPath("/");
      Handler handler = new Handler(Looper.getMainLooper());
      final ForwardPayload payload = new ForwardPayload();
      payload.path = pagePath;
      handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              homeFragment.pushPage(payload);
            }
          },
          500);
    }
  }

  public void popToHomeAndReopenHome() {
    TrackingStub.trackEvent(LogCategory.pageFlow, "popToHomeAndReopenHome");
    HomeFragment homeFragment = getHomeFragment();
    if (homeFragment == null) {
      CrashReporter.getInstance().captureMessage("Cant get HomeFragment");
      return;
    }

    homeFragment.popToHomeAndReopen();
  }

  public void popToHomeWebviewAndReload() {
    TrackingStub.trackEvent("WarmStart", "popToHomeWebviewAndReload");
    HomeFragment homeFragment = getHomeFragment();
    if (homeFragment == null) {
      CrashReporter.getInstance().captureMessage("Cant get HomeFragment");
      return;
    }

    homeFragment.popToHomeAndReload();
  }

  @m_2(
      sticky = true,
      threadMode = ThreadMode.MAIN)
  public void onMessageEvent(NamedBundle event) {
    String name = event.name;
    Bundle extras = event.extras;
    switch (name) {
      case "SESSION_UPDATE":
        this.handleSessionUpdate(extras);
        break;
      case "USER_LOGOUT":
        this.showLogoutDialog();
        break;
      case "GET_LOCATION_SUCCESS":
        this.notifyLocationResult(true, extras);
        break;
      case "GET_LOCATION_FAILURE":
        this.notifyLocationResult(false, extras);
        break;
      case "ALIPAY_SUCCESS":
        n4.c_2.c().q(event);
        this.notifyAlipayResult(true, extras.getInt("code"));
        break;
      case "ALIPAY_FAILURE":
        n4.c_2.c().q(event);
        this.notifyAlipayResult(false, extras.getInt("code"));
        break;
      case "LOGIN_FAIL":
        this.showLoginFailure();
        break;
      case "FORCE_UPDATE_ROUTES":
        n4.c_2.c().q(event);
        forceReloadRoutes(extras);
        break;
      case "POST_SUCCESS":
        this.refreshAfterPost();
        break;
      case "USER_INFO_UPDATE":
        this.onUserInfoUpdate(extras);
        break;
      case "staging_force_state_changed":
        n4.c_2.c().q(event);
        boolean show = extras.getBoolean("show");
        if (show) {
          this.showLoading();
        } else {
          this.hideLoading();
        }
        break;
      case "warm_start_pop_to_home_page":
        n4.c_2.c().q(event);
        popToHomeWebviewAndReload();
        break;
      case "warm_start_check_pending_push":
        n4.c_2.c().q(event);
        checkPendingPush();
        break;
      case "qiyu_message_url_clicked":
        n4.c_2.c().q(event);
        String url = extras.getString("url");
        Uri uri = Uri.parse(url);
        if (uri == null) {
          break;
        }
        // 检查跳转是否需要内部WebView
        List<Pattern> patternList = new ArrayList<>();

        List<String> inAppWebUrlWhitelist =
            com.talderex.rexxar.route.c_2.u().A();
        if (inAppWebUrlWhitelist != null && inAppWebUrlWhitelist.size() > 0) {
          for (String item : inAppWebUrlWhitelist) {
            patternList.add(Pattern.compile(item));
          }
        }

        String host = uri.getHost();
        final HomeFragment homeFragment = getHomeFragment();
        if (homeFragment == null) {
          break;
        }
        if (TextUtils.equals(host, "app.bookstore.example") || TextUtils.equals(host, "www.bookstore.example")) {
          // 匹配白名单的页面走内部WebView
          boolean isSpecialPage = false;
          for (Pattern item : patternList) {
            if (item.matcher(url).find()) {
              isSpecialPage = true;
            }
          }
          if (!isSpecialPage) {
            ForwardPayload payload = ForwardPayload.build(url);
            WebViewPool.getInstance()
                .configPage(
                    payload,
                    new ForwardListener() {
                      @Override
                      public void onForward(ForwardPayload payload) {
                        if (com.talderex.rexxar.route.c_2.u().D(payload.path)) {
                          homeFragment.replacePage(payload);
                        } else {
                          homeFragment.pushPage(payload);
                        }
                      }
                    });
            break;
          }
        }

        // 跳转到内部WebView
        NativeWebViewFragment.WebConfig webConfig = new NativeWebViewFragment.WebConfig();
        webConfig.appendUserAgent = false;
        homeFragment.pushPath(url, webConfig);
        break;
      case "open_openinstall_path_after_login":
        n4.c_2.c().q(event);
        openInstallPath(extras.getString("path"));
        break;
      default:
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (getTopFragment() != null && getTopFragment() instanceof ShareDialogFragment) {
      hidePermissionTip();
      getTopFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    } else if (ImagePickerBridge.getInstance().hasImageParam()
        && (requestCode == 100
        || requestCode == 102)) {
      hidePermissionTip();
      ImagePickerBridge.getInstance()
          .handlePermissionResult(this, requestCode, permissions, grantResults);
      return;
    } else if (getTopFragment() != null
        && getTopFragment() instanceof NativeWebViewFragment
        && requestCode != 108) {
      ((NativeWebViewFragment) getTopFragment()).cancelFileChooser();
    }
    switch (requestCode) {
      case 100:
      case 107:
      case 108:
        hidePermissionTip();
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          if (requestCode == 108) {
            if (getTopFragment() != null
                && getTopFragment() instanceof NativeWebViewFragment) {
              ((NativeWebViewFragment) getTopFragment()).openFileChooser("camera/*");
            }
          }
        } else if (!n.a_2.r(this, Manifest.permission.CAMERA)) {
          new AlertDialog.Builder(this)
              .setMessage(R.string.camera_permission_required)
              .setPositiveButton(
                  R.string.go_to_settings,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      openAppSettings();
                    }
                  })
              .setNegativeButton(R.string.cancel, null)
              .show();

          if (requestCode == 107) {
            OpenInstallTracker.getInstance()
                .track(
                    AnalyticsEvents.appScanQrcode,
                    "camera_permanently_denied",
                    "");
          } else {
            OpenInstallTracker.getInstance()
                .track(
                    AnalyticsEvents.cameraPermissionPermanentlyDenied,
                    "",
                    "");
          }
        } else if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_DENIED) {
          if (requestCode == 107) {
            OpenInstallTracker.getInstance()
                .track(
                    AnalyticsEvents.appScanQrcode,
                    "camera_denied",
                    "");
          }
        }
        break;
      case 106:
        hidePermissionTip();
        LocationHelper.getInstance()
            .onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        break;
      default:
        break;
    }
  }

  @Override
  public void onCancel() {
    TrackingStub.trackEvent(WeiboShare.TAG, "share cancel");
    OpenInstallTracker.getInstance().track(AnalyticsEvents.appShareFailure, "weibo", "cancel");
  }

  @Override
  public void onComplete() {
    TrackingStub.trackEvent(WeiboShare.TAG, "share success");
    OpenInstallTracker.getInstance().track(AnalyticsEvents.appShareSuccess, "weibo", "");
  }

  @Override
  public void onError(UiError e) {
    TrackingStub.trackEvent(WeiboShare.TAG, "share error:" + e.errorMessage);
    String params = "error_message=" + e.errorMessage;
    OpenInstallTracker.getInstance().track(AnalyticsEvents.appShareFailure, "weibo", params);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      float x = event.values[0];
      float y = event.values[1];
      float z = event.values[2];

      double acceleration =
          Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;

      if (acceleration > SHAKE_THRESHOLD) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastShakeTime > SHAKE_INTERVAL) {
          lastShakeTime = currentTime;
          // 启动DevPanelActivity
          android.content.Intent intent = new Intent(this, DevPanelActivity.class);
          startActivity(intent);
        }
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Not used
  }
}

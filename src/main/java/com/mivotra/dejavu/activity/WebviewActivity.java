/*
 * Acts as the app's shell activity: it puts a HomeFragment at the root of the fragment stack and
 * sends launch sources into it, such as push notifications, /open deep links, /dispatch app links
 * and a page name kept by LifecycleMonitor. onCreate turns these into JSON parameters for a new
 * HomeFragment. onNewIntent handles the same sources for a running instance, plus WeChat, payment
 * and barcode results. EventBus messages, received between onStart and onStop, and permission and
 * activity results go to the top WebviewFragment or NativeWebViewFragment when one is on top. The
 * activity also shows upgrade, install, logout and notification dialogs, runs a blur overlay and
 * navigation-bar padding, and opens DevPanelActivity on an accelerometer shake while resumed.
 */
package com.mivotra.dejavu.activity;

import app.fragment.HomeFragment;
import app.fragment.NativeWebViewFragment;
import app.fragment.ShareDialogFragment;
import app.fragment.WebviewFragment;

import app.location.LocationHelper;

import com.mivotra.dejavu.qiyu.QiyuHelper;

import app.base.BaseActivity;
import app.base.BaseFragment;

import com.mivotra.dejavu.util.LogConstants;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.NotificationManager;
import com.mivotra.dejavu.util.PageConfigCallback;
import com.mivotra.dejavu.util.PermissionAndLicenseHelper;
import app.util.ResourceUtils;
import app.util.CrashReporter;
import app.util.ScreenUtils;
import app.util.WebViewPool;
import app.util.WechatShareManager;
import com.mivotra.dejavu.util.WeiboManager;
import app.util.AlipayManager;
import app.util.AnalyticsEvents;
import app.util.NamedBundle;
import app.util.AppContext;
import app.util.AuthManager;
import app.util.OneKeyLoginManager;
import app.util.ChannelManager;
import app.util.EmulatorDetector;
import app.util.ImagePickerBridge;
import com.mivotra.dejavu.util.LifecycleMonitor;
import app.util.VisibilityAnimator;

import com.talderex.rexxar.DebugLogger;
import com.talderex.rexxar.route.RouteManager;
import com.mivotra.dejavu.util.storage.StorageManager;
import com.fm.openinstall.PushIntentHandler;
import app.callback.ResultCallback;
import com.fm.openinstall.model.Result;
import com.fm.openinstall.model.Error;
import com.mivotra.dejavu.upgrade.AppDownloadCallback;
import com.mivotra.dejavu.upgrade.AppUpgradeCallback;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import eightbitlab.com.blurview.RenderScriptBlur;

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

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends BaseActivity implements WbShareCallback, SensorEventListener {
  public static final String TAG = "WebviewActivity";

  /**
   * Process-wide flag. onStop of any instance sets it true and the next onResume sets it back to
   * false.
   */
  public static boolean wasStopped = false;
  /**
   * Set true at the end of onCreate. Nothing in this class resets it.
   */
  public static boolean hasCreated = false;
  /**
   * Wall-clock milliseconds at which onNewIntent stored a deferred push, with 0 meaning none is
   * pending. The field is static while pendingPushData belongs to the instance, and
   * handlePendingPush clears both while holding a lock on the class object.
   */
  public static long pendingPushTime = 0;
  private Dialog upgradeDialog;
  private ProgressDialog downloadDialog;
  private Dialog installDialog;
  private LinearLayout privacyTipsLayout;
  private BlurView blurView;
  private CoordinatorLayout fragmentContainer;
  private ProgressBar progressBar;
  private int statusBarHeight = 0;
  /**
   * Created with the activity. checkUpgrade gives it an AppUpgradeCallback, and the upgrade
   * dialog's positive button starts the download through it.
   */
  private MPUpgrade upgradeManager = new MPUpgrade();
  /**
   * Push JSON held back by onNewIntent when the willHappen extra is true. checkPendingPush reads
   * it and handlePendingPush consumes it.
   */
  private String pendingPushData = null;

  // Shake detection for DevPanel
  private long lastShakeTime = 0;
  /**
   * Acceleration beyond gravity, in m/s², that counts as a shake. onSensorChanged compares against
   * it after subtracting standard gravity from the vector length.
   */
  private static final int SHAKE_THRESHOLD = 12;
  /**
   * Minimum milliseconds between two DevPanel launches, measured from lastShakeTime.
   */
  private static final int SHAKE_INTERVAL = 500;

  public WebviewActivity() {
    super();
  }

  /**
   * Runs for the USER_LOGOUT event. Confirming logs the user out through AuthManager, logs out of
   * QiyuHelper with the same source string and records a logout analytics event. Cancelling only
   * closes the dialog.
   */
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
                    QiyuHelper.logoutQiyu(source);

                    // 记录登出事件
                    String logoutParams = "source=" + source;
                    // Example: user id 42 produces "source=user_logout&userid=42", while an empty
                    // id leaves only "source=user_logout".
                    if (!TextUtils.isEmpty(userId)) {
                      logoutParams += "&userid=" + userId;
                    }
                    LogManager.getInstance()
                        .logEvent(AnalyticsEvents.appUserAction, "logout", logoutParams);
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
    // Button colours are set in the show listener because AlertDialog creates its buttons when the
    // dialog is first shown, so getButton can return null before that.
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

  /**
   * Driven by the staging_force_state_changed event. It pairs the blurred overlay with the centre
   * spinner, and hideLoading undoes both.
   */
  private void showLoading() {
    showBlurView();
    progressBar.setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
    hideBlurView();
    progressBar.setVisibility(View.GONE);
  }

  /**
   * Gives the container a fallback bottom padding equal to the legacy navigation bar height. When
   * that height reads 0, it uses 47 dp converted to pixels instead, and it logs the value chosen
   * under the bottomNav event.
   */
  private void adjustBottomNavPadding() {
    int legacyHeight = ScreenUtils.getNavigationBarHeightLegacy(WebviewActivity.this);
    if (legacyHeight == 0) {
      legacyHeight = (int) ScreenUtils.dpToPx(WebviewActivity.this, 47);
    }

    LogManager.getInstance()
        .logEvent(
            AnalyticsEvents.appException,
            "bottomNav",
            String.format("legacyHeight=%s", legacyHeight));

    fragmentContainer.setPadding(0, 0, 0, legacyHeight);
  }

  private boolean isDispatchUri(Uri uri) {
    // Requires both the host and the path to equal the expected app-link values. A null uri gives
    // false.
    boolean validHost = uri != null && TextUtils.equals(uri.getHost(), "oia.bookstore.example");
    return (validHost && TextUtils.equals(uri.getPath(), "/dispatch"));
  }

  private boolean isOpenUri(Uri uri) {
    // Only the path is checked, so any scheme or host whose path is exactly /open matches. A null
    // uri gives false.
    boolean validUri =
        uri != null && TextUtils.equals(uri.getPath(), "/open");
    return validUri;
  }

  /**
   * Installs an insets listener only for the three channel and OS combinations tested here. With
   * gesture navigation, or on any other channel, the container keeps its layout padding and no
   * listener is set.
   */
  private void applyImmersiveInsets() {
    String currentChannel = ChannelManager.getInstance().getChannel();
    if (ScreenUtils.isGestureNavigation(this)) {
      // 全面屏
      return;
    } else if ((TextUtils.equals(currentChannel, "xiaomi") && ScreenUtils.isMiuiOs3())
        || (TextUtils.equals(currentChannel, "oppo") && Build.VERSION.SDK_INT > 35)
        || (TextUtils.equals(currentChannel, "vivo") && Build.VERSION.SDK_INT > 35)) {
      // 根据导航栏 insets 调整底部 padding
      ViewCompat.setOnApplyWindowInsetsListener(
          fragmentContainer,
          new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
              Insets insetsValues =
                  insets.getInsets(WindowInsetsCompat.Type.navigationBars());
              int displayHeight = ScreenUtils.getScreenHeight(WebviewActivity.this);
              int contentHeight = fragmentContainer.getHeight();
              int legacyHeight = ScreenUtils.getNavigationBarHeightLegacy(WebviewActivity.this);

              LogManager.getInstance()
                  .logEvent(
                      AnalyticsEvents.appException,
                      "bottomNav",
                      String.format(
                          "navInsetsBottom=%s&displayHeight=%s&contentHeight=%s&legacyHeight=%s",
                          insetsValues.bottom, displayHeight, contentHeight, legacyHeight));

              // Example: bottom inset 120 px, screen 2400, container 2380. The difference is 20,
              // so only the fallback padding is applied. With inset 30 and container 2300, the
              // first test passes on the inset and sets padding, then the second test (difference
              // 100 > 50) resets padding to 0 in the same pass.
              if (insetsValues.bottom < 50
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

  private HomeFragment getHomeFragment() {
    // Returns what findFragment finds for HomeFragment. Every caller treats null as having no root
    // yet and stops.
    return findFragment(HomeFragment.class);
  }

  /**
   * Asks the install-attribution SDK for install data. Called from onCreate outside test mode and
   * from onPrivacyAgreed. A failure or a null result is ignored. Otherwise the data string is read
   * as JSON for clickTime and path, and the launch is reported only for a new channel code.
   */
  private void registerInstallListener() {
    PushIntentHandler.getInstallData(
        new ResultCallback() {
          @Override
          public void onResult(Result appData, Error error) {
            if (error != null && error.isFailure()) {
            } else if (appData == null) {
            } else {
              LogUtils.logTagged(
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
                // Malformed JSON is swallowed, which leaves clickTime and path empty and
                // appTracking.path unset. The launch is still reported if the channel qualifies.
                JSONObject jsonObject = new JSONObject(data);
                appTracking.clickTime = jsonObject.optString("clickTime");
                path = jsonObject.optString("path");
                appTracking.path = path;
              } catch (JSONException e) {
              }

              String lastInstallChannel =
                  StorageManager.getInstance().getString("app_launch_last_install_channel", "");

              LogUtils.logTagged(
                  "OpenInstallDebug",
                  "onInstallFinish channelCode:"
                      + channelCode
                      + " lastInstallChannel:"
                      + lastInstallChannel);

              // Example: channel "c1" with a stored value of "" or "c2" is reported, and a path
              // then opens after 500 ms through openInstallPath. Channel "c1" with stored "c1", or
              // an empty channel, reports nothing.
              if (!TextUtils.isEmpty(appTracking.channelCode)
                  && (TextUtils.isEmpty(lastInstallChannel)
                      || !TextUtils.equals(lastInstallChannel, appTracking.channelCode))) {
                LogManager.getInstance().reportAppLaunch(appTracking);
                LogManager.getInstance()
                    .logEvent(AnalyticsEvents.appLaunchTracks, "install", appData.toString());

                if (!TextUtils.isEmpty(path)) {
                  // 打开path对应页面
                  openInstallPath(path);
                  // 更新当前页面
                  LifecycleMonitor.getInstance().setCurrentPage(path);
                }
              }
            }
          }
        });
  }

  /**
   * Delivered only to a WebviewFragment on top, and dropped otherwise. onMessageEvent removes the
   * sticky event before calling this.
   */
  private void notifyAlipayResult(Boolean success, int code) {
    BaseFragment fragment = getTopFragment();
    if (fragment instanceof WebviewFragment) {
      ((WebviewFragment) fragment).handlePayResult(success, "alipay", true, code);
    }
  }

  /**
   * Three outcomes, depending on the top fragment. A WebviewFragment reloads all pooled webviews
   * and then calls refreshPage on each WebviewFragment in the stack. No fragment, or a
   * HomeFragment, reloads the pooled webviews only. Any other fragment type does nothing.
   */
  private void forceReloadRoutes(Bundle extras) {
    String scene = extras.getString("updateMode");
    BaseFragment topFragment = getTopFragment();
    if (topFragment instanceof WebviewFragment) {
      List<BaseFragment> fragmentList = collectWebviewFragments();
      CrashReporter.getInstance().setUserTag("ForceReloadTopWebviewFragment size:" + fragmentList.size());
      // Ids are refreshed before they are formatted into the log event, so the event carries the
      // current set.
      WebViewPool.getInstance().refreshWebviewIds();
      String content =
          String.format(
              "top=webviewFragment&webviewIds=%s", WebViewPool.getInstance().getWebviewIds());
      LogManager.getInstance().logEvent("routes_reload_happen", scene, content);
      WebViewPool.getInstance().reloadAllWebviews();
      // 同时刷新堆栈里面的Fragment
      for (BaseFragment baseFragment : fragmentList) {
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
      LogManager.getInstance().logEvent("routes_reload_happen", scene, content);
      WebViewPool.getInstance().reloadAllWebviews();
    }
  }

  private void notifyLocationResult(boolean success, Bundle bundle) {
    // Location results reach only a WebviewFragment on top; with any other top fragment the bundle
    // is discarded.
    BaseFragment fragment = getTopFragment();
    if (!(fragment instanceof WebviewFragment)) {
      return;
    }
    ((WebviewFragment) fragment).sendLocation(success, bundle);
  }

  private void showLoginFailure() {
    Toast.makeText(this, R.string.login_fail, Toast.LENGTH_LONG).show();
  }

  /**
   * Hands push JSON to the HomeFragment with the "push" source. With no HomeFragment, the push is
   * reported to CrashReporter and dropped.
   */
  private void openPushNotification(String data) {
    HomeFragment homeFragment = getHomeFragment();
    if (homeFragment == null) {
      CrashReporter.getInstance().captureMessage("Cant get HomeFragment");
      return;
    }
    homeFragment.navigateFromJson(data, true, "push");
  }

  /**
   * Used by onNewIntent for /open and /dispatch links. A Gson failure is sent to Sentry; like a
   * null payload from null or empty input, it ends the method without navigating.
   */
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
      Sentry.captureException(e);
    }

    if (payload == null) {
      return;
    }

    // The callback gets the payload back from configPage. It replaces the root tab when the
    // payload is flagged as a home page or its path matches a root route, and pushes a new page
    // otherwise.
    WebViewPool.getInstance()
        .configPage(
            payload,
            new PageConfigCallback() {
              @Override
              public void onForwardPayload(ForwardPayload payload) {
                // 要么切换Tab，要么push页面
                if (payload.isHomePage
                    || RouteManager.getInstance().isRootPathMatch(payload.path)) {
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
    // Statuses 203 and 206 make the dialog non-cancelable with no cancel button. Any unlisted
    // status still shows the dialog, titled with the raw status appended.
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
                    // Starts the download with an AppDownloadCallback bound to this activity. The
                    // dialog itself is not dismissed here.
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

  /**
   * downloadDialog is assigned only in checkUpgrade. This method, setDownloadProgress and
   * dismissDownloadDialog need checkUpgrade to have run on this instance first.
   */
  public void showDownloadDialog() {
    downloadDialog.show();
    downloadDialog.setProgress(0);
  }

  /**
   * With force, there is no cancel button and back or outside taps cannot dismiss the dialog.
   * Installing passes apkPath to UpdateUtils.
   */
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

  /**
   * Opens the stored push, then clears both pending fields under the class lock. A later
   * checkPendingPush, such as the 3100 ms fallback from onNewIntent, then finds no data and does
   * nothing.
   */
  private void handlePendingPush() {
    synchronized (WebviewActivity.class) {
      LogUtils.logTagged("WarmStart", "handlePendingPush");
      openPushNotification(pendingPushData);
      pendingPushData = null;
      pendingPushTime = 0;
    }
  }

  /**
   * Reacts to POST_SUCCESS by calling setModalShown(true) on a top WebviewFragment. Any exception
   * is logged through DebugLogger and swallowed.
   */
  private void refreshAfterPost() {
    try {
      BaseFragment baseFragment = getTopFragment();
      if (baseFragment instanceof WebviewFragment) {
        WebviewFragment webviewFragment = (WebviewFragment) baseFragment;
        webviewFragment.setModalShown(true);
      }
    } catch (Exception e) {
      DebugLogger.logException(e);
    }
  }

  private void handleScanBarcodeResult(String type, String data, String callback) {
    BaseFragment fragment = getTopFragment();
    if (fragment instanceof WebviewFragment) {
      ((WebviewFragment) fragment).handleScanResult(type, data, callback);
    }
  }

  /**
   * Ignores events whose fromNative flag is missing or false. Each accepted event reloads all
   * pooled webviews. With a session, one fragment is popped now and, 500 ms later, home is
   * reopened and the notification dialog offered. Without a session, home is reopened at once.
   */
  private void handleSessionUpdate(Bundle bundle) {
    boolean isLocalEvent = bundle.getBoolean("fromNative");
    if (!isLocalEvent) {
      return;
    }
    boolean hasSession = bundle.getBoolean("hasSession");
    WebViewPool.getInstance().reloadAllWebviews();
    if (hasSession) {
      // Built on the thread running this method, the main thread for MAIN-mode subscribers, so the
      // delayed runnable also runs there.
      Handler handler = new Handler();
      pop();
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

  /**
   * errCode comes from onNewIntent, which defaults it to 0 for success and -3 for failure when the
   * extra is missing.
   */
  private void handleWechatPayResult(Boolean success, int code) {
    BaseFragment fragment = getTopFragment();
    if (fragment instanceof WebviewFragment) {
      ((WebviewFragment) fragment).handlePayResult(success, "wechat", false, code);
    }
  }

  /**
   * Opens this app's system details page. It is skipped while the activity is finishing, and a
   * failed startActivity is ignored.
   */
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

  /**
   * Fills the top banner and fades it in over 500 ms for camera, image read/write or location
   * requests. Any other permission string leaves the banner unchanged. The image cases match the
   * custom strings read_image_permission and write_image_permission, not Manifest names.
   */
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

  /**
   * Fades the banner out over 1000 ms. onRequestPermissionsResult calls it before forwarding most
   * results.
   */
  public void hidePermissionTip() {
    VisibilityAnimator.animateVisibility(
        privacyTipsLayout, VisibilityAnimator.VisibilityState.STATE_HIDDEN, 1000L);
  }

  /**
   * Runs the setup that waits for consent. It marks the intro as shown, initialises deferred SDKs
   * and components when the application is a MainApplication, and broadcasts consent. It then does
   * the same two steps onCreate runs outside test mode: attaching one-key login and registering
   * the install listener.
   */
  public void onPrivacyAgreed() {
    PermissionAndLicenseHelper.markPermissionIntroShown(this);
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
    // Progress runs from 0 to 100 and cannot be cancelled by the user. AppDownloadCallback drives
    // it through showDownloadDialog, setDownloadProgress and dismissDownloadDialog.
    downloadDialog = new ProgressDialog(this);
    downloadDialog.setMessage(getString(R.string.downloading));
    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    downloadDialog.setMax(100);
    downloadDialog.setIndeterminate(false);
    downloadDialog.setCancelable(false);

    // The fast check blocks, so it runs on its own thread. Only a HAS_NEW_VERSION result goes back
    // to the UI thread, where the full check starts 200 ms later.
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
                                  // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, given to the
                                  // upgrade manager as its interval before the full check.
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
    // Labels the device "probablyEmulator" or "mobile" and logs the detector's detail string. Any
    // exception goes to Sentry so onCreate carries on.
    try {
      final String deviceType =
          EmulatorDetector.isEmulator(this) ? "probablyEmulator" : "mobile";
      LogManager.getInstance()
          .logEvent(
              AnalyticsEvents.appDeviceInfo,
              deviceType,
              EmulatorDetector.getDetailsString());

    } catch (Exception e) {
      Sentry.captureException(e);
    }
  }

  /**
   * Waits 500 ms on the main looper, then looks up HomeFragment again and routes a payload built
   * from pagePath with source "openinstall". If there is still no HomeFragment, the path is
   * dropped.
   */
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

  /**
   * Example: a dispatch link with uri=/a gives a payload with path "/a", and isHomePage is true
   * only if "/a" matches a root route. A missing uri parameter gives a null path. A serialisation
   * exception makes the method return null.
   */
  private String buildForwardPayloadJson(Uri uriData) {
    String jsonStr = null;
    String uriInPayload = uriData.getQueryParameter("uri");
    ForwardPayload payload = new ForwardPayload();
    payload.path = uriInPayload;
    payload.isHomePage = false;
    if (RouteManager.getInstance().isRootPathMatch(uriInPayload)) {
      payload.isHomePage = true;
    }
    Gson gson = new Gson();
    try {
      jsonStr = gson.toJson(payload);
    } catch (Exception e) {
      Sentry.captureException(e);
    }
    return jsonStr;
  }

  /**
   * Null extras skip the update. The extras' contents are not read; the call only pushes user
   * context to CrashReporter.
   */
  private void onUserInfoUpdate(Bundle extras) {
    if (extras == null) {
      return;
    }

    CrashReporter.getInstance().sendUserContext(); // 设置用户信息
  }

  /**
   * Makes the overlay visible, binds it to blur the fragment container at radius 5, then fades it
   * in. The blur binding is set up again on each call.
   */
  private void showBlurView() {
    blurView.setVisibility(View.VISIBLE);
    // Set up the blur view
    blurView.setupWith(fragmentContainer, new RenderScriptBlur(this)).setBlurRadius(5f);
    Animation fadeInAnimation =
        AnimationUtils.loadAnimation(WebviewActivity.this, R.anim.share_fade_in);
    blurView.startAnimation(fadeInAnimation);
  }

  /**
   * The overlay stays visible during the fade-out and is set GONE only in onAnimationEnd.
   */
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
    // With directToWechat, timeline is used before appMessage, and if both are null nothing
    // happens. Otherwise the share dialog opens with the blur overlay behind it.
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

  /**
   * Needs downloadDialog from checkUpgrade. The value is on the 0 to 100 scale set there.
   */
  public void setDownloadProgress(int progress) {
    downloadDialog.setProgress(progress);
  }

  public void dismissDownloadDialog() {
    downloadDialog.setProgress(0);
    downloadDialog.cancel();
  }

  /**
   * Only logged-in users with notifications off see it, and at most once, per the stored
   * HAS_DISPLAY_NOTIFICATION_DIALOG flag. The flag is written before the dialog is shown, so a
   * dialog closed any way still counts as displayed.
   */
  public void showNotificationDialog() {
    if (!AuthManager.getInstance().isLogin()) {
      return;
    }

    final NotificationManager notificationPermissionManager =
        NotificationManager.getInstance();
    boolean hasDisplayDialog =
        StorageManager.getInstance().getBoolean("HAS_DISPLAY_NOTIFICATION_DIALOG", false);
    if (notificationPermissionManager.checkNotificationEnabled(this) || hasDisplayDialog) {
      // 检测通知状态
      return;
    }
    final WebviewActivity thisActivity = this;
    final String channel = ChannelManager.getInstance().getChannel();
    LogManager.getInstance().logEvent(AnalyticsEvents.showNotifyDialog, channel, null);
    StorageManager.getInstance().putBoolean("HAS_DISPLAY_NOTIFICATION_DIALOG", true);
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
                    notificationPermissionManager.openNotificationSettings(thisActivity);
                  }
                })
            .setNegativeButton(
                R.string.cancel_notification,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // The channel is read again on the click rather than reused from the enclosing
                    // method.
                    final String channel = ChannelManager.getInstance().getChannel();
                    LogManager.getInstance()
                        .logEvent(AnalyticsEvents.cancelNotifySetting, channel, null);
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

  /**
   * Reached from the warm_start_check_pending_push event and from the 3100 ms fallback in
   * onNewIntent.
   */
  public void checkPendingPush() {
    LogUtils.logTagged("WarmStart", "checkPendingPush");

    long currentTime = System.currentTimeMillis();
    // Example: push stored at T. A check at T+3100 (difference 3100 < 5000) posts
    // handlePendingPush after 100 ms. A check at T+6000 does nothing and leaves the data in place.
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
    // Adds or clears FLAG_FULLSCREEN on the window. With a null window the state is left as it is.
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

  /**
   * Returns every BaseFragment known to the support FragmentManager, not only webview fragments,
   * from the most recently added to the first. Other Fragment types are skipped, and a null list
   * gives an empty result.
   */
  public List<BaseFragment> collectWebviewFragments() {
    List<BaseFragment> result = new ArrayList<>();
    List<Fragment> baseFragments =
        getSupportFragmentManager().getFragments();
    if (baseFragments == null) {
      return result;
    }
    for (int i = baseFragments.size() - 1; i >= 0; i--) {
      Fragment fragment = baseFragments.get(i);
      if (fragment instanceof BaseFragment) {
        result.add((BaseFragment) fragment);
      }
    }
    return result;
  }

  /**
   * Last entry of the manager's fragment list. This can be a dialog fragment such as
   * ShareDialogFragment rather than the top page that getTopFragment returns.
   */
  public Fragment getTopStackFragment() {
    List<Fragment> baseFragments = getSupportFragmentManager().getFragments();
    if (baseFragments == null) {
      return null;
    }
    return baseFragments.get(baseFragments.size() - 1);
  }

  public int getStatusBarHeight() {
    return statusBarHeight;
  }

  /**
   * Forwards the image result bundle to a top WebviewFragment. The log line records whether the
   * top fragment was null when the result arrived.
   */
  public void handleImage(Bundle bundle) {
    BaseFragment fragment = getTopFragment();
    LogUtils.logTagged(
        "callOnImage", "handleImage fragment=null " + (fragment == null));

    if (!(fragment instanceof WebviewFragment)) {
      return;
    }
    ((WebviewFragment) fragment).callbackResult(bundle);
  }

  public void showToast(Bundle bundle) {
    BaseFragment fragment = getTopFragment();
    if (fragment instanceof WebviewFragment) {
      ((WebviewFragment) fragment).showToast(bundle);
    }
  }

  /**
   * 分享结果会回调
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // OK results with codes 104 or 105 go to a top NativeWebViewFragment. Code 109 goes to the
    // image picker, for both OK and cancelled results, while the picker holds an image request.
    // Other results reach only the Weibo handling below.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 104
          || requestCode == 105) {
        BaseFragment topFragment = getTopFragment();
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

    // The Weibo API sees every activity result, whichever branch ran above.
    if (WeiboManager.getInstance().getApi() != null) {
      WeiboManager.getInstance().getApi().doResultIntent(data, this);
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

    String initPath = LifecycleMonitor.getInstance().getCurrentPageName();

    // Builds the root only when no HomeFragment is attached. Sources are tried in this order:
    // notification action, /open deep link, /dispatch app link, then the page name kept by
    // LifecycleMonitor. With none of them, HomeFragment gets two empty strings.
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
        LogManager.getInstance()
            .logEvent(AnalyticsEvents.deeplinkClicked, "deeplink", uriData.toString());
      } else if (isDispatchUri(uriData)) {
        // applink打开应用
        jsonParams = buildForwardPayloadJson(uriData);
        requestType = "applink";
        LogManager.getInstance()
            .logEvent(AnalyticsEvents.deeplinkClicked, "applink", uriData.toString());
      } else if (!TextUtils.isEmpty(initPath)) {
        // 打开记录的页面
        ForwardPayload payload = ForwardPayload.build(initPath);
        Gson gson = new Gson();
        try {
          jsonParams = gson.toJson(payload);
        } catch (Exception e) {
          Sentry.captureException(e);
        }

        // The kept page is tagged "openinstall". It is cleared only for logged-in users; otherwise
        // it stays in LifecycleMonitor.
        requestType = "openinstall";
        if (AuthManager.getInstance().isLogin()) {
          LifecycleMonitor.getInstance().resetPageInfo();
        }
      }
      HomeFragment homeFragment = HomeFragment.newInstance(jsonParams, requestType);
      // Tagged HOME and loaded into fragment_container as the root of the stack, which
      // getHomeFragment later finds.
      extraTransaction().setTag("HOME").loadRootFragment(R.id.fragment_container, homeFragment);
    }

    // Singletons that open other screens get this activity as their context here.
    AlipayManager.getInstance().setContext(this);

    LocationHelper.getInstance().onDestroy();

    // 初始化图片选择器，设置当前Activity
    ImagePickerBridge.getInstance().setActivity(this);

    showNotificationDialog();

    // The upgrade check is skipped for launches from a notification or an /open link, and while
    // the permission intro is still due.
    if (!TextUtils.equals(action, "NOTIFICATION")
        && !isOpenUri(uriData)
        && !PermissionAndLicenseHelper.shouldShowPermissionIntro(this)) {
      this.checkUpgrade();
    }
    // In test mode, one-key login and the install listener are not set up here; onPrivacyAgreed
    // runs both steps.
    if (!AppContext.getInstance().isTestMode()) {
      OneKeyLoginManager.getInstance().attachActivity(this);
      // 注册openinstall的回调
      registerInstallListener();
    } else {
      LogManager.getInstance().logEvent("privacy_not_allowed", "coldStart", null);
    }

    hasCreated = true;
    LogUtils.logTagged(TAG, "onCreate");

    if (AuthManager.getInstance().isLogin()) {
      QiyuHelper.refreshOptions();
    }

    // 上报设备信息
    reportDeviceInfo();

    // 预加载 webview
    WebViewPool.getInstance().prepareNormalWebviews();
    // Logs a blank_screen event when the pooled root webview is not usable right after
    // preparation. Startup continues either way.
    if (!WebViewPool.getInstance().isRootWebviewUsable()) {
      LogManager.getInstance()
          .logEvent(
              "blank_screen",
              "nativeUnknownError",
              "HtmlUriNotLoad");
    }

    // Needs fragmentContainer, which was assigned at the start of onCreate.
    applyImmersiveInsets();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    String intentAction = intent.getStringExtra("action");
    Uri uriData = intent.getData();
    LogUtils.logTagged(TAG, "onNewIntent action:" + intentAction);

    String initPath = LifecycleMonitor.getInstance().getCurrentPageName();

    // Link intents are checked before the action extra and return early. An empty action also
    // returns, so the switch only sees non-empty actions.
    if (isOpenUri(uriData)) {
      handleForwardPayload(uriData.getQueryParameter("navigate"));
      LogManager.getInstance()
          .logEvent(AnalyticsEvents.deeplinkClicked, "deeplink", uriData.toString());
      return;
    } else if (isDispatchUri(uriData)) {
      handleForwardPayload(buildForwardPayloadJson(uriData));
      LogManager.getInstance()
          .logEvent(AnalyticsEvents.deeplinkClicked, "applink", uriData.toString());
      return;
    } else if (TextUtils.isEmpty(intentAction) && !TextUtils.isEmpty(initPath)) {
      // 没有action时,从initPath拉起页面
      openInstallPath(initPath);
      if (AuthManager.getInstance().isLogin()) {
        LifecycleMonitor.getInstance().resetPageInfo();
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
        // The state extra separates a login request from an account-binding request. Any other
        // state is ignored.
        if (TextUtils.equals(state, "wechat_login")) {
          onWechatLoginCode(code);
        } else if (TextUtils.equals(state, "wechat_bind")) {
          WechatShareManager.getInstance().onOAuthResult(code, errcode);
        }
        break;
      case "WX_MERCHANT_TRANSFER_RESP":
          String businessType = intent.getStringExtra("businessType");
          String errStr = intent.getStringExtra("errStr");
          String extMsg = intent.getStringExtra("extMsg");
          // The error code comes from the "code" extra here, while the other WeChat cases read
          // "errCode".
          int errCode = intent.getIntExtra("code", 0);

          // 调用WechatShareManager处理结果
          WechatShareManager.getInstance().onMerchantTransferResult(errCode, businessType, errStr, extMsg);
          break;
      case "NOTIFICATION":
        String jsonData = intent.getStringExtra("data");
        boolean willHappen = intent.getBooleanExtra("willHappen", false);
        // When willHappen is true the push is deferred: data and time are stored, and a fallback
        // check runs after 3100 ms, inside the 5000 ms window that checkPendingPush accepts. An
        // earlier warm_start_check_pending_push event handles it first and clears the data.
        if (!willHappen) {
          openPushNotification(jsonData);
        } else {
          pendingPushData = jsonData;
          pendingPushTime = System.currentTimeMillis();
          Handler mainHandler = new Handler(Looper.getMainLooper());
          Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
              LogUtils.logTagged("WarmStart", "rollbackCheckPendingPush");
              checkPendingPush();
            }
          };
          mainHandler.postDelayed(myRunnable, 3100);
        }

        break;
      case "WECHAT_PAY_SUCCESS":
        handleWechatPayResult(true, intent.getIntExtra("errCode", 0));
        break;
      case "WECHAT_PAY_FAILURE":
        handleWechatPayResult(false, intent.getIntExtra("errCode", -3));
        break;
      case "SCAN_BARCODE_FAILURE":
      // Failure and success share one path. Both pass type, code and callback unchanged to the top
      // WebviewFragment.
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
    LogUtils.logTagged(TAG, "onStart");
    // Registering here delivers any pending sticky NamedBundle at once. onStop unregisters, so
    // events are handled only while the activity is started.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // 如果在打开了系统设置页面
    if (NotificationManager.getInstance().isSettingsOpened()) {
      // 清除掉标记
      NotificationManager.getInstance().resetSettingsOpened();
      // 再次上报 notification 状态
      if (AuthManager.getInstance().isLogin()) {
        NotificationManager.getInstance().syncPushDevice();
      }
    }
    LogUtils.logTagged(TAG, "onResume");
    MobclickAgent.onResume(this);
    // Reset here and set again in onStop, so the flag is true only between stop and the next
    // resume.
    wasStopped = false;
    LogManager.getInstance().logEvent(AnalyticsEvents.appPageView, "onResume", TAG);
    SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    // The accelerometer listener is registered here and removed in onPause, so shake detection
    // runs only while the activity is in the foreground.
    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
  }

  @Override
  public void onPause() {
    super.onPause();
    LogUtils.logTagged(TAG, "onPause");
    MobclickAgent.onPause(this);
    ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    LogUtils.logTagged(TAG, "onStop");
    // Pairs with the registration in onStart. Events posted while stopped wait as sticky events if
    // they were posted sticky.
    EventBus.getDefault().unregister(this);

    wasStopped = true;

    LogManager.getInstance().logEvent(AnalyticsEvents.appPageView, "onStop", TAG);
  }

  private void onWxShareResponse() {
  }

  /**
   * An empty path becomes "/". A path matching a root route pops straight to it. Example: "/a/b"
   * that matches no root route pops to "/" and pushes "/a/b" 500 ms later.
   */
  public void popToHomeAndOpenPath(String pagePath) {
    LogUtils.logTagged(LogConstants.pageFlowTag, "popToHomeAndOpenPathInRoot");
    HomeFragment homeFragment = getHomeFragment();
    if (homeFragment == null) {
      CrashReporter.getInstance().captureMessage("Cant get HomeFragment");
      return;
    }
    // 适配web首页
    if (TextUtils.isEmpty(pagePath)) {
      pagePath = "/";
    }

    if (RouteManager.getInstance().isRootPathMatch(pagePath)) {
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

  /**
   * Falls back to a CrashReporter message when no HomeFragment exists; otherwise HomeFragment does
   * the pop and reopen itself.
   */
  public void popToHomeAndReopenHome() {
    LogUtils.logTagged(LogConstants.pageFlowTag, "popToHomeAndReopenHome");
    HomeFragment homeFragment = getHomeFragment();
    if (homeFragment == null) {
      CrashReporter.getInstance().captureMessage("Cant get HomeFragment");
      return;
    }

    homeFragment.popToHomeAndReopen();
  }

  /**
   * Triggered by the warm_start_pop_to_home_page event. It only logs and delegates to
   * HomeFragment.
   */
  public void popToHomeWebviewAndReload() {
    LogUtils.logTagged("WarmStart", "popToHomeWebviewAndReload");
    HomeFragment homeFragment = getHomeFragment();
    if (homeFragment == null) {
      CrashReporter.getInstance().captureMessage("Cant get HomeFragment");
      return;
    }

    homeFragment.popToHomeAndReload();
  }

  /**
   * With a sticky subscription, EventBus delivers the latest sticky event of this type when
   * onStart registers. Cases that call removeStickyEvent drop it so a later onStart does not run
   * them again. The other cases can be delivered again if they were posted sticky.
   */
  @Subscribe(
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
        EventBus.getDefault().removeStickyEvent(event);
        this.notifyAlipayResult(true, extras.getInt("code"));
        break;
      case "ALIPAY_FAILURE":
        EventBus.getDefault().removeStickyEvent(event);
        this.notifyAlipayResult(false, extras.getInt("code"));
        break;
      case "LOGIN_FAIL":
        this.showLoginFailure();
        break;
      case "FORCE_UPDATE_ROUTES":
        EventBus.getDefault().removeStickyEvent(event);
        forceReloadRoutes(extras);
        break;
      case "POST_SUCCESS":
        this.refreshAfterPost();
        break;
      case "USER_INFO_UPDATE":
        this.onUserInfoUpdate(extras);
        break;
      case "staging_force_state_changed":
        EventBus.getDefault().removeStickyEvent(event);
        // A missing show flag reads as false and hides the loading overlay.
        boolean show = extras.getBoolean("show");
        if (show) {
          this.showLoading();
        } else {
          this.hideLoading();
        }
        break;
      case "warm_start_pop_to_home_page":
        EventBus.getDefault().removeStickyEvent(event);
        popToHomeWebviewAndReload();
        break;
      case "warm_start_check_pending_push":
        EventBus.getDefault().removeStickyEvent(event);
        checkPendingPush();
        break;
      case "qiyu_message_url_clicked":
        EventBus.getDefault().removeStickyEvent(event);
        String url = extras.getString("url");
        // Builds regular-expression patterns from the route whitelist. Each one is matched with
        // find, so a match anywhere in the URL counts.
        Uri uri = Uri.parse(url);
        if (uri == null) {
          break;
        }
        // 检查跳转是否需要内部WebView
        List<Pattern> patternList = new ArrayList<>();

        List<String> inAppWebUrlWhitelist =
            RouteManager.getInstance().getWebUrlWhitelist();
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
        // Only URLs on the two app hosts can avoid the in-app webview. Those matching no whitelist
        // pattern go through configPage, like other forward payloads. Whitelisted URLs and every
        // other host fall through to a NativeWebViewFragment.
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
                    new PageConfigCallback() {
                      @Override
                      public void onForwardPayload(ForwardPayload payload) {
                        if (RouteManager.getInstance().isRootPathMatch(payload.path)) {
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
        NativeWebViewFragment.Config webConfig = new NativeWebViewFragment.Config();
        // The in-app webview is opened with appendUserAgent turned off, using the other Config
        // values as constructed.
        webConfig.appendUserAgent = false;
        homeFragment.pushPath(url, webConfig);
        break;
      case "open_openinstall_path_after_login":
        EventBus.getDefault().removeStickyEvent(event);
        // Opens the path through the same 500 ms delayed route used for install data.
        openInstallPath(extras.getString("path"));
        break;
      default:
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // A ShareDialogFragment on top takes every permission result, whatever the code, after the
    // banner is hidden.
    if (getTopStackFragment() != null && getTopStackFragment() instanceof ShareDialogFragment) {
      hidePermissionTip();
      getTopStackFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    } else if (ImagePickerBridge.getInstance().hasImageParam()
        && (requestCode == 100
        || requestCode == 102)) {
      hidePermissionTip();
      ImagePickerBridge.getInstance()
          .handlePermissionResult(this, requestCode, permissions, grantResults);
      return;
    } else if (getTopStackFragment() != null
        && getTopStackFragment() instanceof NativeWebViewFragment
        && (requestCode != 108
        || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
      ((NativeWebViewFragment) getTopStackFragment()).cancelFileChooser();
    }
    switch (requestCode) {
      case 100:
      case 107:
      case 108:
        hidePermissionTip();
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          if (requestCode == 108) {
            if (getTopStackFragment() != null
                && getTopStackFragment() instanceof NativeWebViewFragment) {
              ((NativeWebViewFragment) getTopStackFragment()).openFileChooser("camera/*");
            }
          }
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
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
            LogManager.getInstance()
                .logEvent(
                    AnalyticsEvents.appScanQrcode,
                    "camera_permanently_denied",
                    "");
          } else {
            LogManager.getInstance()
                .logEvent(
                    AnalyticsEvents.cameraPermissionPermanentlyDenied,
                    "",
                    "");
          }
        } else if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_DENIED) {
          if (requestCode == 107) {
            LogManager.getInstance()
                .logEvent(
                    AnalyticsEvents.appScanQrcode,
                    "camera_denied",
                    "");
          }
        }
        break;
      case 106:
        // Location results are handed to LocationHelper, which gets this activity and the raw
        // arrays.
        hidePermissionTip();
        LocationHelper.getInstance()
            .onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        break;
      default:
        break;
    }
  }

  /**
   * The three Weibo share callbacks only log and record analytics, with "weibo" as the channel.
   */
  @Override
  public void onCancel() {
    LogUtils.logTagged(WeiboManager.TAG, "share cancel");
    LogManager.getInstance().logEvent(AnalyticsEvents.appShareFailure, "weibo", "cancel");
  }

  @Override
  public void onComplete() {
    LogUtils.logTagged(WeiboManager.TAG, "share success");
    LogManager.getInstance().logEvent(AnalyticsEvents.appShareSuccess, "weibo", "");
  }

  @Override
  public void onError(UiError e) {
    LogUtils.logTagged(WeiboManager.TAG, "share error:" + e.errorMessage);
    String params = "error_message=" + e.errorMessage;
    LogManager.getInstance().logEvent(AnalyticsEvents.appShareFailure, "weibo", params);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      float x = event.values[0];
      float y = event.values[1];
      float z = event.values[2];

      // Example: x 0, y 9.8, z 20 gives a length of about 22.27. Minus 9.81 gravity, that is about
      // 12.46, above the threshold of 12.
      double acceleration =
          Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;

      if (acceleration > SHAKE_THRESHOLD) {
        long currentTime = System.currentTimeMillis();
        // Example: shakes at 1000 ms and 1400 ms open the panel once, because the skipped shake
        // does not move lastShakeTime. Another at 1600 ms, 600 ms after the last launch, opens it
        // again.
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

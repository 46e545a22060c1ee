/*
 * Names event types for LogManager.logEvent(type, name, params), where params is a query-style
 * string. AlipayManager logs appSdkPay with the name "aliPay" and "status=...&errorCode=...".
 * AuthManager logs failed WeChat logins as appUserAction with the name "login". It logs failed
 * requests as networkError, named by NetworkConfig.apiHost and carrying
 * "origin=native&...errorCode=...".
 */
package app.util;

/**
 * Event types of LogManager.logEvent (the "type" of a tracking record). Each value is the
 * snake_case of its name.
 */
public class AnalyticsEvents {
    public static final String appDeviceInfo = "app_device_info";
    public static final String appException = "app_exception";
    public static final String appLaunch = "app_launch";
    public static final String appLaunchTracks = "app_launch_tracks";
    public static final String appPageView = "app_page_view";
    public static final String appScanQrcode = "app_scan_qrcode";
    /**
     * Logged for both a paid and a failed Alipay result. The params tell them apart, with
     * errorCode -1 for a status that is not a number.
     */
    public static final String appSdkPay = "app_sdk_pay";
    public static final String appShareBegin = "app_share_begin";
    public static final String appShareFailure = "app_share_failure";
    public static final String appShareSuccess = "app_share_success";
    /**
     * AuthManager sends this with errorCode -1 for an IOException, or the HTTP status code
     * otherwise.
     */
    public static final String appUserAction = "app_user_action";
    public static final String appWechatLogin = "app_wechat_login";
    public static final String cameraPermissionNotGranted = "camera_permission_not_granted";
    public static final String cameraPermissionPermanentlyDenied = "camera_permission_permanently_denied";
    public static final String cancelNotifySetting = "cancel_notify_setting";
    public static final String coldSplashShowed = "cold_splash_showed";
    public static final String deeplinkClicked = "deeplink_clicked";
    public static final String homeFragmentShowed = "home_fragment_showed";
    public static final String httpdnsHappened = "httpdns_happened";
    public static final String httpdnsResolveSuccess = "httpdns_resolve_success";
    public static final String locationPermissionPermanentlyDenied = "location_permission_permanently_denied";
    /**
     * AuthManager sends this from both the login and the profile requests, with the URL and
     * errorCode in the params.
     */
    public static final String networkError = "network_error";
    public static final String notifyDisable = "notify_disable";
    public static final String openNotifySetting = "open_notify_setting";
    public static final String openNotifySettingFailure = "open_notify_setting_failure";
    public static final String pushMessageClicked = "push_message_clicked";
    public static final String qiyuUserAction = "qiyu_user_action";
    public static final String readStoragePermissionNotGranted = "read_storage_permission_not_granted";
    public static final String readStoragePermissionPermanentlyDenied = "read_storage_permission_permanently_denied";
    public static final String showNotifyDialog = "show_notify_dialog";
    public static final String startQiyuService = "start_qiyu_service";
    public static final String webviewContentItemClicked = "webview_content_item_clicked";
}

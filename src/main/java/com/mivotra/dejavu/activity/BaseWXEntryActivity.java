/*
 * Routes results that the WeChat SDK delivers in the intent that started this activity, usually
 * back to WebviewActivity. onCreate passes the intent to the API held by WechatShareManager, with
 * this activity as the event handler, so responses arrive in onResp, which picks a handler by
 * response type. Each handler logs an analytics event or log line, usually starts WebviewActivity
 * with the outcome as extras, and finishes. The login and share handlers also clear state kept in
 * the WechatShareManager singleton, namely the pending-login flag and the last share scene, which
 * the code that started the request shares.
 */
package com.mivotra.dejavu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.AnalyticsEvents;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import app.util.WechatShareManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Receives WeChat SDK callbacks. Every handled response finishes this activity; results are passed to
 * WebviewActivity as an "action" extra, with WeChat's error code as "errCode" (merchant transfer:
 * "code").
 */
public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Tag for the LogUtils.logTagged lines written by this class.
     */
    public static final String TAG = "BaseWXEntryActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK API comes from WechatShareManager rather than being created here, so that
        // singleton must already hold a usable API when WeChat opens this activity.
        WechatShareManager.getInstance().getApi().handleIntent(getIntent(), this);
    }

    /**
     * Requests that WeChat starts are ignored, and the activity is not finished for them.
     */
    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                // 登陆回调
                handleAuthResp(resp);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                // 分享回调
                handleShareResp(resp);
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                // 支付回调
                handlePayResp(resp);
                break;
            case ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW:
                // 商家转账回调
                handleBusinessViewResp(resp);
                break;
            // Other response types are ignored and, unlike the handled types, leave this activity
            // open.
            default:
                break;
        }
    }

    private void handleAuthResp(BaseResp resp) {
        // The flag is cleared before the error check, so it is reset whether the login succeeded,
        // failed or was a bind.
        WechatShareManager.getInstance().resetLoginPending();
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            LogManager.getInstance().logEvent(AnalyticsEvents.appWechatLogin, "failure", "errorCode=" + resp.errCode);
            // A failed login just ends, but a bind request waits for its answer: WebviewActivity
            // gives the page the error code.
            if (resp instanceof SendAuth.Resp && TextUtils.equals(((SendAuth.Resp) resp).state, "wechat_bind")) {
                Intent callbackData = new Intent(BaseWXEntryActivity.this, WebviewActivity.class);
                callbackData.putExtra("action", "WX_SENDAUTH_RESP");
                callbackData.putExtra("state", ((SendAuth.Resp) resp).state);
                callbackData.putExtra("errCode", resp.errCode);
                startActivity(callbackData);
            }
            finish();
            return;
        }

        SendAuth.Resp respAuth = (SendAuth.Resp) resp;
        String code = respAuth.code;
        String state = respAuth.state;

        LogUtils.logTagged(TAG, "state:" + state);

        LogManager.getInstance().logEvent(AnalyticsEvents.appWechatLogin, "success", "");

        Intent callbackData = new Intent(BaseWXEntryActivity.this, WebviewActivity.class);
        callbackData.putExtra("action", "WX_SENDAUTH_RESP");
        callbackData.putExtra("code", code);
        callbackData.putExtra("state", state);
        // At this point errCode is always ERR_OK, and code and state are passed on unchanged.
        callbackData.putExtra("errCode", resp.errCode);
        startActivity(callbackData);
        finish();
    }

    private void handleShareResp(BaseResp resp) {
        // The scene comes from WechatShareManager rather than from the response, and
        // reportShareResult resets it afterwards.
        int lastScene = WechatShareManager.getInstance().getScene();
        LogUtils.logTagged(TAG, "scene:" + lastScene + " errCode:" + resp.errCode);
        // A failed share only logs and finishes, so WebviewActivity is started only on success,
        // and then with the action as its sole extra.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            reportShareResult(lastScene, resp.errCode);
            finish();
            return;
        }
        reportShareResult(lastScene, resp.errCode);
        Intent callbackData = new Intent(BaseWXEntryActivity.this, WebviewActivity.class);
        callbackData.putExtra("action", "WX_SHARE_RESP");
        startActivity(callbackData);
        finish();
    }

    /**
     * Logs the outcome under appShareSuccess or appShareFailure, labelled "timeline" or "friends".
     * A scene that is neither is not logged but is still reset. Example: scene WXSceneSession with
     * errorCode -2 logs appShareFailure, "friends", "error_code=-2".
     */
    private void reportShareResult(int scene, int errorCode) {
        if (errorCode != 0) {
            String kvData = "error_code=" + errorCode;
            if (scene == SendMessageToWX.Req.WXSceneTimeline) {
                LogManager.getInstance().logEvent(AnalyticsEvents.appShareFailure, "timeline", kvData);
            } else if (scene == SendMessageToWX.Req.WXSceneSession) {
                LogManager.getInstance().logEvent(AnalyticsEvents.appShareFailure, "friends", kvData);
            }
        } else {
            if (scene == SendMessageToWX.Req.WXSceneTimeline) {
                LogManager.getInstance().logEvent(AnalyticsEvents.appShareSuccess, "timeline", "");
            } else if (scene == SendMessageToWX.Req.WXSceneSession) {
                LogManager.getInstance().logEvent(AnalyticsEvents.appShareSuccess, "friends", "");
            }
        }

        // Cleared after logging, so a later share response does not pick up this scene again.
        WechatShareManager.getInstance().resetScene();
    }

    /**
     * Any code other than ERR_OK counts as failure. Both outcomes start WebviewActivity with
     * errCode, so the page hears back either way. The analytics value reads, for example,
     * "status=failure&errorCode=-1".
     */
    private void handlePayResp(BaseResp resp) {
        Intent callbackData = new Intent(BaseWXEntryActivity.this, WebviewActivity.class);

        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            LogManager.getInstance().logEvent(AnalyticsEvents.appSdkPay, "wechatPay", "status=failure&errorCode=" + resp.errCode);
            callbackData.putExtra("action", "WECHAT_PAY_FAILURE");
        } else {
            LogManager.getInstance().logEvent(AnalyticsEvents.appSdkPay, "wechatPay", "status=success&errorCode=" + resp.errCode);
            callbackData.putExtra("action", "WECHAT_PAY_SUCCESS");
        }
        callbackData.putExtra("errCode", resp.errCode);
        startActivity(callbackData);
        finish();
    }

    /**
     * The answer to WechatShareManager.requestMerchantTransfer (a business view), passed on
     * whatever the outcome; WebviewActivity hands it to WechatShareManager.onMerchantTransferResult.
     */
    private void handleBusinessViewResp(BaseResp resp) {
        Intent callbackData = new Intent(BaseWXEntryActivity.this, WebviewActivity.class);
        callbackData.putExtra("action", "WX_MERCHANT_TRANSFER_RESP");
        // businessType and extMsg are added only for a WXOpenBusinessView.Resp. errStr and the
        // error code (as "code") are always added, so the first two extras may be absent.
        if (resp instanceof WXOpenBusinessView.Resp) {
            callbackData.putExtra("businessType", ((WXOpenBusinessView.Resp) resp).businessType);
            callbackData.putExtra("extMsg", ((WXOpenBusinessView.Resp) resp).extMsg);
        }
        callbackData.putExtra("errStr", resp.errStr);
        callbackData.putExtra("code", resp.errCode);
        LogUtils.logTagged(TAG, "businessView errCode:" + resp.errCode);
        startActivity(callbackData);
        finish();
    }
}

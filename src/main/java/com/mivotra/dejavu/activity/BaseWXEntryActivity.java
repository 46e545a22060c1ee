package com.mivotra.dejavu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mivotra.dejavu.util.AliyunLogConstants;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.WechatManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Receives WeChat SDK callbacks. Every handled response finishes this activity, and successful
 * results are passed to WebviewActivity as an "action" extra.
 */
public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String TAG = "BaseWXEntryActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK reads the launching intent and calls back onReq or onResp on this activity.
        WechatManager.getInstance().getApi().handleIntent(getIntent(), this);
    }

    /**
     * Requests coming from WeChat are not acted on; only responses are routed.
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
            default:
                break;
        }
    }

    private void handleAuthResp(BaseResp resp) {
        // Login is ended before the result is checked, so it is also ended on failure or
        // cancellation.
        WechatManager.getInstance().endLogin();
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            LogManager.getInstance().logEvent(AliyunLogConstants.APP_WECHAT_LOGIN, "failure", "errorCode=" + resp.errCode);
            finish();
            return;
        }

        // Only reached with ERR_OK. The code and state are passed on to WebviewActivity unchanged.
        SendAuth.Resp respAuth = (SendAuth.Resp) resp;
        String code = respAuth.code;
        String state = respAuth.state;

        LogUtils.logTagged(TAG, "state:" + state);

        LogManager.getInstance().logEvent(AliyunLogConstants.APP_WECHAT_LOGIN, "success", "");

        Intent callbackData = new Intent(BaseWXEntryActivity.this, WebviewActivity.class);
        callbackData.putExtra("action", "WX_SENDAUTH_RESP");
        callbackData.putExtra("code", code);
        callbackData.putExtra("state", state);
        startActivity(callbackData);
        finish();
    }

    private void handleShareResp(BaseResp resp) {
        // The scene comes from WechatManager rather than from the response, and reportShareResult
        // resets it afterwards.
        int lastScene = WechatManager.getInstance().getLastScene();
        LogUtils.logTagged(TAG, "scene:" + lastScene + " errCode:" + resp.errCode);
        // The result is reported on both paths; only success opens WebviewActivity.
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

    private void reportShareResult(int scene, int errorCode) {
        if (errorCode != 0) {
            String kvData = "error_code=" + errorCode;
            if (scene == SendMessageToWX.Req.WXSceneTimeline) {
                LogManager.getInstance().logEvent(AliyunLogConstants.APP_SHARE_FAILURE, "timeline", kvData);
            } else if (scene == SendMessageToWX.Req.WXSceneSession) {
                LogManager.getInstance().logEvent(AliyunLogConstants.APP_SHARE_FAILURE, "friends", kvData);
            }
        } else {
            if (scene == SendMessageToWX.Req.WXSceneTimeline) {
                LogManager.getInstance().logEvent(AliyunLogConstants.APP_SHARE_SUCCESS, "timeline", "");
            } else if (scene == SendMessageToWX.Req.WXSceneSession) {
                LogManager.getInstance().logEvent(AliyunLogConstants.APP_SHARE_SUCCESS, "friends", "");
            }
        }

        // Runs whatever the outcome. This includes scenes other than timeline and session, which
        // log nothing.
        WechatManager.getInstance().resetLastScene();
    }

    /**
     * Unlike login and share, both outcomes open WebviewActivity, with the action naming success
     * or failure.
     */
    private void handlePayResp(BaseResp resp) {
        Intent callbackData = new Intent(BaseWXEntryActivity.this, WebviewActivity.class);

        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            LogManager.getInstance().logEvent(AliyunLogConstants.APP_SDK_PAY, "wechatPay", "status=failure&errorCode=" + resp.errCode);
            callbackData.putExtra("action", "WECHAT_PAY_FAILURE");
        } else {
            LogManager.getInstance().logEvent(AliyunLogConstants.APP_SDK_PAY, "wechatPay", "status=success&errorCode=" + resp.errCode);
            callbackData.putExtra("action", "WECHAT_PAY_SUCCESS");
        }
        startActivity(callbackData);
        finish();
    }
}

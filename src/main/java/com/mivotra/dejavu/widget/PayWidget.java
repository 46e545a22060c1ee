/*
 * Handles /widget/pay URLs by choosing Alipay or WeChat Pay from the method parameter. It logs a
 * begin event, then hands the Gson-parsed param and the callback to the matching manager.
 */
package com.mivotra.dejavu.widget;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mivotra.dejavu.model.AlipayParam;
import com.mivotra.dejavu.model.WechatPayParam;
import app.util.AlipayManager;
import app.util.AnalyticsEvents;
import com.mivotra.dejavu.util.LogManager;
import app.util.WechatShareManager;
import com.google.gson.Gson;

public class PayWidget extends BaseWidget {

    private void payWithAlipay(String paramStr, String callback) {
        Gson gson = new Gson();
        // The JSON param becomes an AlipayParam, and the callback is passed on unchanged.
        AlipayParam param = gson.fromJson(paramStr, AlipayParam.class);
        AlipayManager.getInstance().pay(param, callback);
    }

    private void payWithWechat(String paramStr, String callback) {
        Gson gson = new Gson();
        // Same pattern as the Alipay path, parsing into WechatPayParam for WechatShareManager.
        WechatPayParam param = gson.fromJson(paramStr, WechatPayParam.class);
        WechatShareManager.getInstance().requestPayment(param, callback);

    }

    @Override
    public String getPath() {
        return "/widget/pay";
    }

    @Override
    public boolean handleUrl(WebView view, String url) {
        if (!matchesPath(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String method = uri.getQueryParameter("method");
        String paramStr = uri.getQueryParameter("param");
        String callback = uri.getQueryParameter("callback");

        // Only these two method values start a payment, and each logs a status=begin event first.
        if (TextUtils.equals(method, "alipay_app_android")) {
            LogManager.getInstance().logEvent(AnalyticsEvents.appSdkPay, "aliPay", "status=begin");
            payWithAlipay(paramStr, callback);
        } else if (TextUtils.equals(method, "wechat_app_android")) {
            LogManager.getInstance().logEvent(AnalyticsEvents.appSdkPay, "wechatPay", "status=begin");
            payWithWechat(paramStr, callback);
        }

        // Claims every URL on this path, including one with an unknown method that starts no
        // payment.
        return true;
    }
}

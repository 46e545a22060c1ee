/*
 * Handles the string returned by window.configPage for a PageConfigTask and turns it into the
 * ForwardPayload given to the task's callback. A parsed, non-null payload is passed on, with
 * isHomePage filled from RouteManager.v().C(path) when it is absent. An empty or JSON-null result
 * passes the task's original payload instead.
 */
package com.mivotra.dejavu.util;

import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.talderex.rexxar.route.RouteManager;
import com.mivotra.dejavu.model.ForwardPayload;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

class PageConfigValueCallback implements ValueCallback<String> {
    final PageConfigTask pageConfigTask;

    PageConfigValueCallback(PageConfigTask pageConfigTask) {
        this.pageConfigTask = pageConfigTask;
    }

    @Override
    public void onReceiveValue(String value) {
        LogUtils.logTagged("debugConfig", "onReceiveValue:" + value);
        ForwardPayload payloadTemp = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                payloadTemp = new Gson().fromJson(value, ForwardPayload.class);
                if (payloadTemp != null && payloadTemp.isHomePage == null) {
                    payloadTemp.isHomePage = RouteManager.v().C(payloadTemp.path);
                }
            } catch (JsonSyntaxException e) {
                // Malformed JSON ends the method here, so the callback receives nothing for this
                // result.
                return;
            }
        }
        if (payloadTemp != null) {
            pageConfigTask.callback.onForwardPayload(payloadTemp);
        } else {
            pageConfigTask.callback.onForwardPayload(pageConfigTask.payload);
        }
    }
}

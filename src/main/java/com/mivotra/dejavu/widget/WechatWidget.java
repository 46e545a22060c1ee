/*
 * Handles "/widget/wechat/miniProgram" by decoding the JSON "payload" query parameter into a
 * MiniProgramParam and launching the mini program through WechatManager.
 */
package com.mivotra.dejavu.widget;

import android.net.Uri;
import android.webkit.WebView;

import com.mivotra.dejavu.model.MiniProgramParam;
import com.mivotra.dejavu.util.WechatManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class WechatWidget extends BaseWidget {

    @Override
    public boolean handleUrl(WebView view, String url) {
        if (!matchesPath(url)) return false;

        Uri uri = Uri.parse(url);
        String payload = uri.getQueryParameter("payload");
        MiniProgramParam param;
        try {
            // A missing payload yields null from Gson and launches nothing. Malformed JSON is
            // caught and the URL is still consumed, so a matching path always returns true.
            param = new Gson().fromJson(payload, MiniProgramParam.class);
        } catch (JsonSyntaxException e) {
            return true;
        }
        if (param != null) {
            WechatManager.getInstance().launchMiniProgram(param.username, param.miniProgramPath, param.miniProgramType);
        }

        return true;
    }

    @Override
    public String getPath() {
        return "/widget/wechat/miniProgram";
    }
}

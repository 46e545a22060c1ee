/*
 * Handles URLs on the WeChat mini-program widget path. It reads the JSON "payload" query
 * parameter, parses it with Gson into launch parameters, and asks the shared WeChat manager to
 * open that mini program.
 */
package app.bridge;

import app.util.WechatShareManager;

import android.net.Uri;
import android.webkit.WebView;

import com.mivotra.dejavu.model.MiniProgramParam;
import com.mivotra.dejavu.widget.BaseWidget;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class MiniProgramWidgetHandler extends BaseWidget {
    @Override
    public boolean handleUrl(WebView view, String url) {
        if(!matchesPath(url)) {
            return false;
        }

        Uri payloadUri = Uri.parse(url);
        String payload = payloadUri.getQueryParameter("payload");
        MiniProgramParam param;
        // Malformed JSON still returns true, so the URL counts as handled even though nothing is
        // launched.
        try {
            param = new Gson().fromJson(payload, MiniProgramParam.class);
        } catch (JsonSyntaxException e) {
            return true;
        }
        // A missing or empty payload makes Gson return null, and that URL is also consumed without
        // launching anything.
        if (param == null) {
            return true;
        }
        WechatShareManager.getInstance().launchMiniProgram(param.username, param.miniProgramPath,
                param.miniProgramType);
        return true;
    }

    @Override
    public String getPath() {
        return "/widget/wechat/miniProgram";
    }
}

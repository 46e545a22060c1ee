/*
 * Handles the reply to the configPage script. The reply string is parsed as a ForwardPayload, and
 * isHomePage is filled when absent by matching its path with RouteManager. The result goes to the
 * runnable's listener; if the reply is empty or parses to null, the runnable's original payload
 * goes instead.
 */
package app.util;

import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.mivotra.dejavu.model.ForwardPayload;
import com.mivotra.dejavu.util.LogUtils;
import com.talderex.rexxar.route.RouteManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

class ConfigPageCallback implements ValueCallback<String> {
    final ConfigPageRunnable runnable;

    ConfigPageCallback(ConfigPageRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onReceiveValue(String value) {
        LogUtils.logTagged("debugConfig", "onReceiveValue:" + value);
        ForwardPayload p = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                p = new Gson().fromJson(value, ForwardPayload.class);
                if (p != null && p.isHomePage == null) {
                    p.isHomePage = RouteManager.getInstance().isRootPathMatch(p.path);
                }
            } catch (JsonSyntaxException e) {
                // A malformed reply ends here, so the listener is not called at all for it.
                return;
            }
        }

        if (p != null) {
            runnable.listener.onForwardPayload(p);
        } else {
            runnable.listener.onForwardPayload(runnable.payload);
        }
    }
}

/*
 * Handles "/widget/user" URLs by their "action" query parameter. "login" first refreshes the login
 * state in WebviewActivity when AppContext marks a refresh as pending and clears that mark, then
 * logs and starts WeChat login. "logout" posts a "USER_LOGOUT" event on the default EventBus. Any
 * other or missing action returns false.
 */
package com.mivotra.dejavu.widget;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.fragment.WebviewFragment;
import com.mivotra.dejavu.util.AliyunLogConstants;
import com.mivotra.dejavu.util.AppContext;
import com.mivotra.dejavu.util.BusEvent.MessageEvent;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.WechatManager;

import org.greenrobot.eventbus.EventBus;

public class UserWidget extends BaseWidget {

    /**
     * Public and not final, so reassigning it changes the query key read for every later URL.
     */
    public static String actionParam = "action";

    @Override
    public boolean handleUrl(WebView view, String url) {
        if (!matchesPath(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String operation = uri.getQueryParameter(actionParam);
        if (TextUtils.equals(operation, "login")) {
            if (AppContext.getInstance().isLoginRefreshPending()) {
                // The flag is cleared before the fragment checks, so if the fragment is not ready
                // the refresh is skipped and not retried by the next login URL.
                AppContext.getInstance().setLoginRefreshPending(false);
                WebviewFragment webviewFragment = getFragment();
                if (isFragmentReady(webviewFragment)
                        && webviewFragment.getActivity() != null
                        && !webviewFragment.getActivity().isFinishing()
                        && webviewFragment.getActivity() instanceof WebviewActivity) {
                    ((WebviewActivity) webviewFragment.getActivity()).refreshLoginState();
                }
            }

            // WeChat login starts whether or not the refresh ran.
            loginWechat();
            return true;
        } else if (TextUtils.equals(operation, "logout")) {
            postLogoutEvent();
            return true;
        }
        return false;
    }

    @Override
    public String getPath() {
        return "/widget/user";
    }

    private void loginWechat() {
        // The log records the page URL, or "" when there is no webview.
        String url = getWebview() != null ? getWebview().getCurrentUrl() : "";
        LogManager.getInstance().logAction(AliyunLogConstants.APP_WECHAT_LOGIN, "begin", url);
        WechatManager.getInstance().login();
    }

    private void postLogoutEvent() {
        MessageEvent newEvent = new MessageEvent("USER_LOGOUT", null);
        EventBus.getDefault().post(newEvent);
    }
}

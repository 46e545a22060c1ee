/*
 * Handles the user widget path by acting on the "action" query parameter. "login" logs an
 * analytics event and starts a WeChat login. "logout" posts a USER_LOGOUT bundle on the default
 * EventBus. In test mode, login first leaves test mode and tells a live WebviewActivity that
 * privacy was agreed. Any other action, including a missing one, returns false.
 */
package app.bridge;

import app.fragment.WebviewFragment;
import app.util.AnalyticsEvents;
import app.util.AppContext;
import app.util.NamedBundle;
import app.util.WechatShareManager;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.widget.BaseWidget;

import org.greenrobot.eventbus.EventBus;

public class UserWidgetHandler extends BaseWidget {
    /**
     * This field is public, static and mutable, so every instance reads whatever key it holds at
     * call time.
     */
    public static String actionKey = "action";

    @Override
    public boolean handleUrl(WebView view, String url) {
        if(!matchesPath(url)) {
            return false;
        }

        Uri payloadUri = Uri.parse(url);
        String action = payloadUri.getQueryParameter(actionKey);
        WebviewFragment fragment;
        if(TextUtils.equals(action, "login")) {
            // Test mode is cleared even when no ready fragment is there to receive the privacy
            // callback.
            if(AppContext.getInstance().isTestMode()) {
                AppContext.getInstance().setTestMode(false);
                fragment = getFragment();
                if(isFragmentReady(fragment)) {
                    if(fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                        if (fragment.getActivity() instanceof WebviewActivity) {
                            ((WebviewActivity) fragment.getActivity()).onPrivacyAgreed();
                        }
                    }
                }
            }
            reportLoginAndRefresh();
        } else if(TextUtils.equals(action, "logout")) {
            postLogoutEvent();
        } else {
            return false;
        }

        return true;
    }


    @Override
    public String getPath() {
        return "/widget/user";
    }

    private void reportLoginAndRefresh() {
        // An empty URL is logged when no WebView is attached.
        String url = "";
        if (getWebview() != null) {
            url = getWebview().getPageUrl();
        }

        LogManager.getInstance().logEvent(AnalyticsEvents.appWechatLogin, "begin", url);
        WechatShareManager.getInstance().loginWithWechat();
    }

    private void postLogoutEvent() {
        EventBus.getDefault().post(new NamedBundle("USER_LOGOUT", null));
    }
}

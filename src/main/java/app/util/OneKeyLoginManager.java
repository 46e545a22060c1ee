package app.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivotra.dejavu.util.LogConstants;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ResultCode;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.TokenRet;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * One-key login (Aliyun number auth) for the page's requestAliyunAuthToken call. startLogin checks
 * that the device can do it, then asks for a login token, and answers the page's callback once:
 * {"result":"SUCCESS","code":..,"token":..} or {"result":"FAILURE","code":..,"msg":..}. On a
 * failure the page falls back to its other sign-in.
 */
public class OneKeyLoginManager {
    public static final String TAG = LogConstants.authNumberTag;
    //取号超时
    private static final int TOKEN_TIMEOUT_MILLIS = 5000;

    private static volatile OneKeyLoginManager instance;

    private WeakReference<Activity> activityRef;
    private PhoneNumberAuthHelper authHelper;
    //等待结果的 webview 与回调名
    private int webviewId = -1;
    private String callbackId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final TokenResultListener tokenResultListener = new TokenResultListener() {
        @Override
        public void onTokenSuccess(String ret) {
            TokenRet tokenRet = TokenRet.fromJson(ret);
            if (TextUtils.equals(tokenRet.getCode(), ResultCode.CODE_ENV_AVAILABLE)) {
                Activity activity = activityRef != null ? activityRef.get() : null;
                if (activity == null) {
                    answer(false, tokenRet.getCode(), "no activity", null);
                    return;
                }
                LogUtils.logTagged(TAG, "getLoginToken");
                authHelper.getLoginToken(activity, TOKEN_TIMEOUT_MILLIS);
            } else if (TextUtils.equals(tokenRet.getCode(), ResultCode.CODE_TOKEN_SUCCESS)) {
                answer(true, tokenRet.getCode(), null, tokenRet.getToken());
            }
        }

        @Override
        public void onTokenFailed(String ret) {
            TokenRet tokenRet = TokenRet.fromJson(ret);
            answer(false, tokenRet.getCode(), tokenRet.getMsg(), null);
        }
    };

    public static OneKeyLoginManager getInstance() {
        if (instance == null) {
            synchronized (OneKeyLoginManager.class) {
                if (instance == null) {
                    instance = new OneKeyLoginManager();
                }
            }
        }
        return instance;
    }

    /**
     * The activity the login screen is shown over, set once the user has agreed to the privacy
     * policy (the SDK starts only then). Held weakly.
     */
    public void attachActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
        authHelper = PhoneNumberAuthHelper.getInstance(activity, tokenResultListener);
    }

    /**
     * Starts one-key login for the page of webview webviewId; cmd is the name of its callback. A
     * request still waiting is replaced. Without an attached activity the failure is answered at
     * once.
     */
    public void startLogin(int webviewId, String cmd) {
        this.webviewId = webviewId;
        this.callbackId = cmd;
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (authHelper == null || activity == null) {
            answer(false, "NOT_ATTACHED", "one-key login is not set up", null);
            return;
        }
        LogUtils.logTagged(TAG, "checkEnvAvailable");
        authHelper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN);
    }

    /**
     * Answers the waiting callback on the main thread and clears it, so each request is answered
     * at most once. The token itself is not tracked.
     */
    private void answer(final boolean success, final String code, final String msg, final String token) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webviewId == -1 || TextUtils.isEmpty(callbackId)) {
                    return;
                }
                JSONObject callbackObj = new JSONObject();
                try {
                    callbackObj.put("result", success ? "SUCCESS" : "FAILURE");
                    callbackObj.put("code", code);
                    if (!TextUtils.isEmpty(msg)) {
                        callbackObj.put("msg", msg);
                    }
                    if (!TextUtils.isEmpty(token)) {
                        callbackObj.put("token", token);
                    }
                } catch (JSONException e) {
                    CrashReporter.getInstance().captureException(e);
                }
                LogUtils.logTagged(TAG, "answer success:" + success + " code:" + code);
                LogManager.getInstance().logEvent("app_bridge_call", callbackId, String.format("status=%s&code=%s", success ? "success" : "failure", code));
                WebViewPool.getInstance().evaluateCallback(callbackId, webviewId, callbackObj.toString());
                webviewId = -1;
                callbackId = null;
            }
        });
    }
}

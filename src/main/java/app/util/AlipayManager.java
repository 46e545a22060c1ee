package app.util;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.mivotra.dejavu.model.AlipayParam;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Alipay payments for the page's pay widget. The order is paid through the SDK's PayTask on a
 * worker thread; its answer is posted as a sticky NamedBundle "ALIPAY_SUCCESS" or "ALIPAY_FAILURE"
 * with the Alipay result status as int "code", which WebviewActivity passes to the top
 * WebviewFragment. The page's callback name waits in callbackName until the fragment takes it.
 */
public class AlipayManager {
    public static final String TAG = "AlipayManager";

    private static volatile AlipayManager instance;

    //支付宝需要的 Activity
    private WeakReference<Activity> activityRef;
    //等待支付结果的回调名
    private String callbackName;

    public static AlipayManager getInstance() {
        if (instance == null) {
            synchronized (AlipayManager.class) {
                if (instance == null) {
                    instance = new AlipayManager();
                }
            }
        }
        return instance;
    }

    /**
     * The activity Alipay's pay screen is shown over. Held weakly, so a finished activity is not
     * kept.
     */
    public void setContext(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public String getCallbackName() {
        return callbackName;
    }

    public void setCallbackName(String callbackName) {
        this.callbackName = callbackName;
    }

    /**
     * Pays the order the server signed. Without an order, or without an activity to pay from,
     * the failure is posted at once with the status of an order error (4001).
     */
    public void pay(AlipayParam param, String callback) {
        setCallbackName(callback);
        final Activity activity = activityRef != null ? activityRef.get() : null;
        if (param == null || TextUtils.isEmpty(param.orderInfo) || activity == null) {
            LogUtils.logTagged(TAG, "pay without " + (activity == null ? "activity" : "order"));
            postResult("4001");
            return;
        }
        final String orderInfo = param.orderInfo;
        // payV2 blocks until Alipay answers, so it must not run on the main thread.
        new Thread() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                postResult(result.get("resultStatus"));
            }
        }.start();
    }

    /**
     * "9000" is paid; any other status, or one that is not a number (code -1), is a failure.
     */
    private void postResult(String resultStatus) {
        boolean paid = TextUtils.equals(resultStatus, "9000");
        int code = -1;
        try {
            code = Integer.parseInt(resultStatus);
        } catch (NumberFormatException e) {
            // keeps -1
        }
        LogManager.getInstance().logEvent(AnalyticsEvents.appSdkPay, "aliPay", "status=" + (paid ? "success" : "failure") + "&errorCode=" + code);
        Bundle extras = new Bundle();
        extras.putInt("code", code);
        EventBus.getDefault().postSticky(new NamedBundle(paid ? "ALIPAY_SUCCESS" : "ALIPAY_FAILURE", extras));
    }
}

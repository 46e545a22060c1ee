/*
 * Stand-in for the Alipay payment SDK (not served here). No payment is made: every order is
 * answered unpaid, with resultStatus RESULT_NOT_PAID ("4000", payment failed), or
 * RESULT_ORDER_ERROR ("4001") when there is no order.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String RESULT_NOT_PAID = "4000";
    private static final String RESULT_ORDER_ERROR = "4001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Pays the signed order (blocking; call it off the main thread). The answer holds
     * "resultStatus", "result" and "memo".
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> answer = new HashMap<>();
        if (TextUtils.isEmpty(orderInfo)) {
            answer.put("resultStatus", RESULT_ORDER_ERROR);
            answer.put("memo", "no order");
        } else {
            answer.put("resultStatus", RESULT_NOT_PAID);
            answer.put("memo", "Alipay is not available here; the order was not paid");
        }
        answer.put("result", "");
        return answer;
    }
}

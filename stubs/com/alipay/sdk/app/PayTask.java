/*
 * Stand-in for Alipay's PayTask (an outside billing service that is not rebuilt here).
 * It takes no payment: every call answers unpaid (resultStatus "6001") and never success.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Unlike Alipay's SDK, which runs the payment flow for orderInfo inside the given activity,
     * this ignores the activity and both arguments and shows nothing.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "no payment was made: this build has no Alipay service");
        result.put("result", "");
        return result;
    }
}

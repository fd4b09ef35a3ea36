/*
 * Starts an Alipay payV2 payment for an order string and returns a JSON string with resultStatus,
 * memo and result keys on every path, success or failure. On the main thread the payment runs on a
 * separate thread while the caller blocks on a latch until it finishes. On any other thread it
 * runs inline.
 */
package com.dorrivel.app;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * 支付宝支付：主线程调用时在后台线程执行 payV2 并等待，返回包含 resultStatus/memo/result 的 JSON 串。
 */
public final class AlipayPlugin {
    private static final String TAG = "AlipayPlugin";

    private AlipayPlugin() {
    }

    public static String pay(final Activity activity, final String orderInfo) {
        // A null activity or an empty order returns status 4000 without touching the SDK.
        if (activity == null || orderInfo == null || orderInfo.isEmpty()) {
            return errorJson("4000", "支付订单为空或页面已失效");
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicReference<String> ref = new AtomicReference<>();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ref.set(runPay(activity, orderInfo));
                    } finally {
                        // Counting down in finally wakes the waiting caller even if runPay ends
                        // abnormally, so await cannot hang on a failed worker.
                        latch.countDown();
                    }
                }
            }, "alipay-pay").start();
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; the worker thread keeps running in
                // the background.
                Thread.currentThread().interrupt();
                return errorJson("6002", "支付等待被中断");
            }
            String result = ref.get();
            // The reference stays null if the worker ended without storing a value.
            return result == null ? errorJson("4000", "支付未返回结果") : result;
        }
        return runPay(activity, orderInfo);
    }

    private static String runPay(Activity activity, String orderInfo) {
        try {
            PayTask task = new PayTask(activity);
            // The second argument is the SDK's show-loading flag; the call blocks until the
            // payment flow returns its result map.
            Map<String, String> map = task.payV2(orderInfo, true);
            JSONObject out = new JSONObject();
            out.put("resultStatus", str(map.get("resultStatus")));
            out.put("memo", str(map.get("memo")));
            out.put("result", str(map.get("result")));
            return out.toString();
        } catch (Throwable e) {
            Log.e(TAG, "payV2 failed", e);
            return errorJson("4000", "调起支付宝失败: " + e.getMessage());
        }
    }

    /**
     * Absent map entries become empty strings, so all three keys are always present.
     */
    private static String str(Object o) {
        return o != null ? o.toString() : "";
    }

    private static String errorJson(String resultStatus, String memo) {
        try {
            return new JSONObject()
                    .put("resultStatus", resultStatus)
                    .put("memo", memo == null ? "" : memo)
                    .put("result", "")
                    .toString();
        } catch (Exception e) {
            // A literal fallback ensures a valid JSON string even if building the object throws.
            return "{\"resultStatus\":\"4000\",\"memo\":\"pay error\",\"result\":\"\"}";
        }
    }
}

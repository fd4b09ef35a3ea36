/*
 * Parses the page's JSON calls and dispatches them. handleRuntimeCall reads "method" and "args",
 * sends "alipay.pay" to AlipayPlugin.pay with the args' orderInfo, and throws for any other
 * method. handleMessage wraps it so the caller always gets a JSON string back. The two service
 * methods only build intents for DorrivelForegroundService; the page's options string passes
 * through unparsed.
 */
package com.dorrivel.app;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native side of the bridge: runs the page's messages {"method": "...", "args": {...}}
 * and starts or stops the app's foreground service.
 */
public class DorrivelBridge {

    private final Activity activity;

    public DorrivelBridge(Activity activity) {
        this.activity = activity;
    }

    /** Synchronous call: always answers JSON, {"error": "..."} when the call fails. */
    public String handleMessage(String message) {
        try {
            return handleRuntimeCall(message);
        } catch (Exception e) {
            try {
                // String.valueOf turns a null exception message into the text "null", so the error
                // value is always a string.
                return new JSONObject().put("error", String.valueOf(e.getMessage())).toString();
            } catch (JSONException ignore) {
                return "{\"error\":\"call failed\"}";
            }
        }
    }

    /** Runs the message and answers its JSON; throws with what is wrong for a bad message. */
    public String handleRuntimeCall(String message) throws Exception {
        JSONObject call;
        try {
            // A null message becomes the text "null", which is not a JSON object, so it is
            // reported as an invalid message.
            call = new JSONObject(String.valueOf(message));
        } catch (JSONException e) {
            throw new Exception("invalid message: " + e.getMessage());
        }
        String method = call.optString("method");
        JSONObject args = call.optJSONObject("args");
        if ("alipay.pay".equals(method)) {
            // Missing args pass a null orderInfo; args without the key pass "", which the tests
            // expect to answer "4000".
            return AlipayPlugin.pay(activity, args == null ? null : args.optString("orderInfo"));
        }
        throw new Exception("unknown method: " + method);
    }

    public void startForegroundService(String options) {
        Intent intent = new Intent(activity, DorrivelForegroundService.class)
                .putExtra(DorrivelForegroundService.EXTRA_OPTIONS, options);
        ContextCompat.startForegroundService(activity, intent);
    }

    public void stopForegroundService() {
        activity.stopService(new Intent(activity, DorrivelForegroundService.class));
    }
}

/*
 * Checks DorrivelBridge through the page's DorrivelAndroid object. A synchronous invoke answers
 * payment results or JSON errors. invokeAsync reports through _dorrivelAndroidCallback with a
 * result argument and an error argument. startForeground and stopForeground start and stop
 * DorrivelForegroundService. Payment results come from the PayTask stub, which always answers
 * "6001" with an empty result.
 */
package com.dorrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class DorrivelBridgeTest extends AppTest {

    @Test
    public void invokePaysThroughAlipayAndAnswersErrorsAsJson() throws Exception {
        JSONObject paid = new JSONObject(page.invoke(
                "{\"method\":\"alipay.pay\",\"args\":{\"orderInfo\":\"app_id=1&biz_content=x\"}}"));
        assertEquals("6001", paid.getString("resultStatus"));
        assertTrue(paid.getString("memo").length() > 0);
        // The stub's empty result passes through unchanged, so the answer keeps the map's keys and
        // values.
        assertEquals("", paid.getString("result"));

        JSONObject empty = new JSONObject(page.invoke(
                "{\"method\":\"alipay.pay\",\"args\":{\"orderInfo\":\"\"}}"));
        // An empty orderInfo is expected to answer "4000".
        assertEquals("4000", empty.getString("resultStatus"));

        assertTrue(new JSONObject(page.invoke("{\"method\":\"nope\",\"args\":{}}"))
                .getString("error").contains("nope"));
        // Text that is not JSON gives an error object, not an exception.
        assertTrue(new JSONObject(page.invoke("not json")).has("error"));
    }

    @Test
    public void invokeAsyncAnswersThroughTheCallback() throws Exception {
        page.invokeAsync("cb1", "{\"method\":\"alipay.pay\",\"args\":{\"orderInfo\":\"o\"}}");
        String result = awaitJs("_dorrivelAndroidCallback('cb1'");
        // On success, the result is passed as a quoted JSON string and the error argument is null.
        assertTrue(result, result.contains("'{\"resultStatus\":\"6001\""));
        assertTrue(result, result.endsWith(", null);"));

        page.invokeAsync("cb2", "{\"method\":\"nope\"}");
        // On failure, the result argument is null and the exception's message is passed quoted as
        // the error.
        assertTrue(awaitJs("_dorrivelAndroidCallback('cb2'").endsWith("null, 'unknown method: nope');"));
    }

    @Test
    public void foregroundServiceShowsOptionsAndStops() {
        page.startForeground("{\"title\":\"Saving\",\"text\":\"2 files left\"}");
        // Robolectric records the start without running the service, so the test builds and starts
        // it itself from the recorded intent.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<DorrivelForegroundService> controller =
                Robolectric.buildService(DorrivelForegroundService.class, started).create().startCommand(0, 1);
        Service service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Saving", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 files left", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        page.startForeground("not json");
        Notification plain = shadowOf(Robolectric.buildService(DorrivelForegroundService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 2).get())
                .getLastForegroundNotification();
        // Options that are not JSON keep the app's label, which is "ToolPlatform" here, and an
        // empty text.
        assertEquals("ToolPlatform", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", plain.extras.getString(Notification.EXTRA_TEXT));

        page.stopForeground();
        // The stop is checked by comparing the stopped intent's component with the started one.
        assertEquals(started.getComponent(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent());
    }
}

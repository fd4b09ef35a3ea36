/*
 * Each start command rebuilds an ongoing notification from the JSON options extra that
 * DorrivelBridge puts on the intent. The service is then promoted to the foreground as a data-sync
 * service under a fixed notification id. The title defaults to the app's label and the text to
 * empty, and keys present in the options override them. Nothing binds to it, and it ends only
 * through stopService from the bridge.
 */
package com.dorrivel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import org.json.JSONObject;

/**
 * Foreground service started by DorrivelBridge.startForegroundService: keeps the app in the
 * foreground with an ongoing notification whose title and text come from the page's options.
 */
public class DorrivelForegroundService extends Service {

    static final String EXTRA_OPTIONS = "options";
    private static final String CHANNEL_ID = "tp_foreground";
    private static final int NOTIFICATION_ID = 22435;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = getApplicationInfo().loadLabel(getPackageManager()).toString();
        String text = "";
        try {
            // A missing extra becomes the text "null", which fails to parse, so the catch keeps
            // both defaults.
            JSONObject options = new JSONObject(String.valueOf(intent.getStringExtra(EXTRA_OPTIONS)));
            title = options.optString("title", title);
            text = options.optString("text", text);
        } catch (Exception ignore) {
            // Options that are not JSON keep the app's label and no text.
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Channels exist only from API 26, and the channel is created again on every start
        // command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Background tasks", NotificationManager.IMPORTANCE_LOW));
        }
        // Reusing NOTIFICATION_ID on every start replaces the notification rather than adding one,
        // so repeated starts show only the latest options.
        ServiceCompat.startForeground(this, NOTIFICATION_ID,
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setOngoing(true)
                        .build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // The system does not restart a killed service on its own, so the page has to start it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

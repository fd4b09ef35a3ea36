/*
 * Exercises the DorrivelJSBridge calls that the page makes: logging, platform info, orientation,
 * gallery saves, all-files access, app restart, auth backup and restore, APK downloads, and the
 * storage permission path on older Android. Most calls answer asynchronously, so tests wait with
 * awaitJs for the named page callback, such as __tpSaved, __tpAuthBackup, __tpAuthRestore or
 * __tpStorageAccess. They then check MediaProvider rows, files, notifications or started intents.
 * Downloads are served by AppTest's local server, whose handlers can fail, break off or answer
 * ranges.
 */
package com.dorrivel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class DorrivelJSBridgeTest extends AppTest {

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes the same on every run for a given size, while
        // different sizes give different bytes.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private byte[] mediaBytes(Uri collection, int id) throws Exception {
        // Reads through the content resolver, so this reaches MediaProvider.openFile, which finds
        // the file by id alone.
        try (InputStream in = activity.getContentResolver()
                .openInputStream(ContentUris.withAppendedId(collection, id))) {
            return in.readAllBytes();
        }
    }

    private Intent awaitStartedActivity() throws InterruptedException {
        Intent[] started = new Intent[1];
        // The lambda stores the intent it finds, so it can be returned once the wait ends.
        runUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void logWritesUnderTheJsTagAtItsLevel() {
        // The level names are matched regardless of case ("WARN"), and "trace" is expected to log
        // at VERBOSE.
        String[] levels = {"info", "WARN", "error", "debug", "trace"};
        int[] expected = {Log.INFO, Log.WARN, Log.ERROR, Log.DEBUG, Log.VERBOSE};
        for (String level : levels) page.log(level, "from " + level);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DorrivelJSBridge/JS");
        // Exactly one log line per call under the JS tag, with the message unchanged.
        assertEquals(levels.length, logs.size());
        for (int i = 0; i < levels.length; i++) {
            assertEquals(expected[i], logs.get(i).type);
            assertEquals("from " + levels[i], logs.get(i).msg);
        }
    }

    @Test
    public void platformIsAndroidAndNotDebug() {
        assertEquals("android", page.platform());
        assertFalse(page.isDebug());
    }

    @Test
    public void setOrientationLocksAndUnlocks() {
        page.setOrientation("landscape");
        // The sensor variants lock the orientation while still allowing either rotation of it;
        // "auto" clears the lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        page.setOrientation("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        page.setOrientation("auto");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void saveToGallerySavesToTheCollectionOfItsKind() throws Exception {
        byte[] png = randomBytes(3000);
        page.saveToGallery(serve("/img/cat.png", answer(200, png)), "photo.png", "s1");
        // The callback carries the id, a success flag and the saved relative path. The collection
        // follows the file type: the .png goes to Pictures with image/png.
        assertTrue(awaitJs("__tpSaved('s1'").endsWith("('s1',true,'Pictures/ToolPlatform/photo.png');"));
        ContentValues image = media.rows.get(0);
        assertEquals("Pictures/ToolPlatform/", image.getAsString("relative_path"));
        assertEquals("image/png", image.getAsString("mime_type"));
        // is_pending is 0 after the save, so the row was published through update once the bytes
        // were written.
        assertEquals(0, (int) image.getAsInteger("is_pending"));
        assertArrayEquals(png, mediaBytes(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));

        byte[] mp4 = randomBytes(5000);
        // An empty name falls back to the URL's last segment, "clip.mp4". The .mp4 goes to Movies
        // as the second row, with id 2.
        page.saveToGallery(serve("/v/clip.mp4", answer(200, mp4)), "", "s2");
        assertTrue(awaitJs("__tpSaved('s2'").endsWith("('s2',true,'Movies/ToolPlatform/clip.mp4');"));
        assertArrayEquals(mp4, mediaBytes(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2));

        page.saveToGallery(serve("/gone.png", answer(404, new byte[0])), "gone.png", "s3");
        // A 404 answer is reported with its status, and no row is added, so there are still 2.
        assertTrue(awaitJs("__tpSaved('s3'").endsWith("('s3',false,'download failed: HTTP 404');"));
        assertEquals(2, media.rows.size());
    }

    @Test
    public void requestAllFilesAccessOpensSettingsOrReportsAccess() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        int uid = activity.getApplicationInfo().uid;
        // MODE_ERRORED for this app's uid and package makes hasAllFilesAccess false, so the
        // request opens settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid,
                activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(page.hasAllFilesAccess());
        page.requestAllFilesAccess();
        Intent settings = awaitStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings intent names this package in a package: URI.
        assertEquals("package:com.toolsvideo.app", settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid,
                activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(page.hasAllFilesAccess());
        // With access allowed, the request opens nothing and reports true straight to the page.
        page.requestAllFilesAccess();
        awaitJs("__tpStorageAccess(true)");
    }

    @Test
    public void restartAppSchedulesTheLaunchIntentAndFinishes() {
        page.restartApp();
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // The restart is an alarm whose PendingIntent holds the launch intent for MainActivity,
        // and the activity finishes right away.
        Intent launch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backupAuthDataWritesTheBackupFile() throws Exception {
        // An empty string is refused with 'empty backup' before anything is written.
        page.backupAuthData("");
        awaitJs("__tpAuthBackup(false,'empty backup')");

        page.backupAuthData("{\"user\":\"u1\"}");
        awaitJs("__tpAuthBackup(true,'')");
        ContentValues row = media.rows.get(0);
        // The backup is a Downloads row at Download/ToolPlatform/auth-backup.json, holding the
        // exact string as UTF-8.
        assertEquals("Download/ToolPlatform/", row.getAsString("relative_path"));
        assertEquals("auth-backup.json", row.getAsString("_display_name"));
        assertEquals("{\"user\":\"u1\"}", new String(
                mediaBytes(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), StandardCharsets.UTF_8));
    }

    @Test
    public void restoreAuthDataReadsTheBackupBack() throws Exception {
        page.restoreAuthData();
        // With no backup present, restore answers empty data and 'not_found'. After a backup, it
        // answers the JSON text quoted with a null error.
        awaitJs("__tpAuthRestore('','not_found')");

        page.backupAuthData("{\"user\":\"u2\"}");
        awaitJs("__tpAuthBackup(true,'')");
        page.restoreAuthData();
        awaitJs("__tpAuthRestore('{\"user\":\"u2\"}',null)");
    }

    @Test
    public void downloadApkSavesNotifiesAndOpensTheInstaller() throws Exception {
        byte[] apk = randomBytes(300_000);
        String url = serve("/files/app-v2.apk", answer(200, apk));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        page.downloadApk(url, "update");
        // Progress reaches the page as JSON with a "state" key, and the test waits for "done".
        awaitJs("\"state\":\"done\"");
        // The file is named after the URL's last segment, app-v2.apk, not the second argument, and
        // saved under updates/ in the app's external files directory.
        File file = new File(activity.getExternalFilesDir(null), "updates/app-v2.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The finished download is expected to show its notification under id 22434, with a
        // completion title.
        Notification done = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(22434);
        assertEquals("更新包下载完成", done.extras.getString(Notification.EXTRA_TITLE));

        Intent install = awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI under the package's ".fileprovider" authority, not a
        // file path.
        assertEquals("com.toolsvideo.app.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void downloadApkResumesWithRangeAndAsksForInstallPermission() throws Exception {
        byte[] apk = randomBytes(200_000);
        List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        // A request without Range gets the first 50_000 bytes and then a broken connection. A
        // request with "bytes=N-" gets 206 with a Content-Range header and the rest of the body.
        String url = serve("/files/big.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            if (range == null) {
                // Breaks off after a part of the body.
                exchange.sendResponseHeaders(200, apk.length);
                exchange.getResponseBody().write(apk, 0, 50_000);
                exchange.getResponseBody().flush();
                throw new IOException("broken off");
            }
            // Strips "bytes=" and the trailing dash, so "bytes=50000-" gives 50000.
            int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            exchange.sendResponseHeaders(206, apk.length - from);
            exchange.getResponseBody().write(apk, from, apk.length - from);
            exchange.close();
        });
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // A file that an earlier update left under the same name is not resumed.
        File updates = new File(activity.getExternalFilesDir(null), "updates");
        assertTrue(updates.mkdirs());
        // These 100_000 stale bytes must be dropped: the final file has to equal the served bytes
        // exactly.
        Files.write(new File(updates, "big.apk").toPath(), randomBytes(100_000));
        page.downloadApk(url, "big.apk");
        awaitJs("install_permission");
        // Exactly two requests are expected: the broken first one and one resume that does not
        // start from 0.
        assertEquals(2, ranges.size());
        assertTrue(ranges.toString(), ranges.get(1).startsWith("bytes=") && !ranges.get(1).equals("bytes=0-"));
        assertArrayEquals(apk, Files.readAllBytes(new File(updates, "big.apk").toPath()));

        Intent settings = awaitStartedActivity();
        // Without install permission, the page gets "install_permission" and the unknown-sources
        // settings page opens for this package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.toolsvideo.app", settings.getDataString());
    }

    @Test
    public void downloadApkStopsAtOnceOnHttp413() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        String url = serve("/files/huge.apk", exchange -> {
            calls.incrementAndGet();
            answer(413, new byte[0]).handle(exchange);
        });
        // The handler counts calls, so a single call shows that the 413 was not retried.
        page.downloadApk(url, "huge.apk");
        String error = awaitJs("\"state\":\"error\"");
        assertTrue(error, error.contains("413"));
        assertEquals(1, calls.get());
        // No partial file is left behind after the error.
        assertFalse(new File(activity.getExternalFilesDir(null), "updates/huge.apk").exists());
    }

    @Test
    public void storagePermissionResultFinishesWhatWasParked() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Setting SDK_INT to P makes the bridge take the storage path that needs
        // WRITE_EXTERNAL_STORAGE. The finally block puts the real value back so other tests keep
        // it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            byte[] png = randomBytes(2000);
            // The null name falls back to dog.png from the URL, and the save waits until the
            // permission request is answered.
            page.saveToGallery(serve("/img/dog.png", answer(200, png)), null, "s9");
            runUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
            assertEquals(DorrivelJSBridge.STORAGE_PERMISSION_REQUEST,
                    shadowOf(activity).getLastRequestedPermission().requestCode);
            // Granting it lets the parked save go on, writing the file straight into public
            // Pictures/ToolPlatform.
            answerPermissionRequest(DorrivelJSBridge.STORAGE_PERMISSION_REQUEST,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            awaitJs("__tpSaved('s9',true");
            File saved = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "ToolPlatform/dog.png");
            assertArrayEquals(png, Files.readAllBytes(saved.toPath()));

            // Both wait for one answer: a second request while one is open is denied at once, as on a device.
            page.backupAuthData("{\"k\":1}");
            page.restoreAuthData();
            // Each parked call reports the denial through its own callback.
            awaitJs("__tpAuthBackup(false,'storage permission denied')");
            awaitJs("__tpAuthRestore('','storage permission denied')");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}

/*
 * Exposes native Android features to JavaScript running in a WebView. Those features are message
 * dispatch to a DorrivelBridge, logging, orientation, the foreground service, storage-permission
 * flows, media saving, login-data backup and restore, app restart and update-APK download. Slow
 * work runs on one shared cached thread pool. Results reach the page as scripts posted to the
 * WebView thread, each calling an optional window callback such as __tpSaved, __tpAuthRestore or
 * __tpApkDl after escapeJsString has quoted every string argument. Storage writes before Android
 * 10 park their work in fields guarded by this object's monitor, and that work finishes only when
 * onStoragePermissionResult is called.
 */
package com.dorrivel.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * JavaScript bridge for the Dorrivel framework, exposed to the WebView.
 * 1. invoke(message) - synchronous call
 * 2. invokeAsync(callbackID, message) - async with callback for parallel calls
 * 3. log(level, message) - logging from JS
 */
public class DorrivelJSBridge {

    /**
     * Tag for native-side logs; messages forwarded from JavaScript by log() use a separate tag so
     * the two sources can be filtered apart.
     */
    private static final String TAG = "DorrivelJSBridge";
    /**
     * Compile-time constant whose only reader is isDebug(), which hands it to JavaScript.
     */
    private static final boolean DEBUG = false;

    // Thread pool for async operations
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Receives both synchronous messages (handleMessage) and asynchronous runtime calls
     * (handleRuntimeCall); this class only forwards strings to it and relays the answers.
     */
    private final DorrivelBridge bridge;
    /**
     * Supplies the Context for every system service, file and activity lookup, and is the thread
     * target that all script callbacks are posted to.
     */
    private final WebView webView;

    public DorrivelJSBridge(DorrivelBridge bridge, WebView webView) {
        this.bridge = bridge;
        this.webView = webView;
    }

    /**
     * Handle synchronous invoke calls from JavaScript
     *
     * @param message JSON string containing the Dorrivel message
     * @return JSON string containing the response
     */
    @JavascriptInterface
    public String invoke(final String message) {
        // Runs on the calling JavaScript thread and blocks it until the bridge returns, so the
        // JSON reply comes back as the JavaScript call's own return value.
        return bridge.handleMessage(message);
    }

    /**
     * Handle async invoke calls from JavaScript
     * Allows parallel calls by using callback ID
     *
     * @param callbackID Unique ID for callback
     * @param message JSON string containing the Dorrivel message
     */
    @JavascriptInterface
    public void invokeAsync(final String callbackID, final String message) {
        // Work moves to the cached pool so the JavaScript call returns at once; several calls can
        // run in parallel and finish in any order, and callbackID is what lets the page match each
        // reply to its request.
        executor.execute(() -> {
            try {
                // Uses the bridge's runtime-call handler, not handleMessage as the synchronous
                // path does.
                String result = bridge.handleRuntimeCall(message);
                sendCallback(callbackID, result, null);
            } catch (Exception e) {
                // Failures are logged and relayed as the error argument of the page callback, with
                // the result slot set to null.
                Log.e(TAG, "Error in async invoke", e);
                sendCallback(callbackID, null, e.getMessage());
            }
        });
    }

    /**
     * Handle log calls from JavaScript
     *
     * @param level Log level (debug, info, warn, error)
     * @param message The log message
     */
    @JavascriptInterface
    public void log(final String level, final String message) {
        // Matching ignores case, so "WARN" and "warn" both log as warnings; any unrecognised level
        // falls to the verbose default below.
        switch (level.toLowerCase()) {
            case "info":
                Log.i("DorrivelJSBridge/JS", message);
                break;
            case "warn":
                Log.w("DorrivelJSBridge/JS", message);
                break;
            case "error":
                Log.e("DorrivelJSBridge/JS", message);
                break;
            case "debug":
                Log.d("DorrivelJSBridge/JS", message);
                break;
            default:
                Log.v("DorrivelJSBridge/JS", message);
        }
    }

    /**
     * Platform query for JS side to detect runtime.
     */
    @JavascriptInterface
    public String platform() {
        // Fixed answer that lets shared page code tell it is running inside this Android host.
        return "android";
    }

    /**
     * Start the foreground service with the given options.
     */
    @JavascriptInterface
    public void startForeground(String options) {
        // The options string is passed through unparsed; its format is for the bridge to
        // interpret.
        bridge.startForegroundService(options);
    }

    /**
     * Stop foreground service.
     */
    @JavascriptInterface
    public void stopForeground() {
        bridge.stopForegroundService();
    }

    /**
     * Force orientation. "landscape" locks sensor landscape,
     * "portrait" locks sensor portrait, anything else unlocks.
     */
    @JavascriptInterface
    public void setOrientation(String mode) {
        // The WebView's context may be wrapped, so findActivity unwraps it; if no Activity is
        // found the call does nothing and reports nothing.
        final Activity activity = findActivity(webView.getContext());
        if (activity == null) return;
        final int orientation;
        // Comparison ignores case and tolerates null, because the literal is the receiver; for
        // example "Landscape" locks sensor landscape, while null or "auto" unlocks.
        if ("landscape".equalsIgnoreCase(mode)) {
            orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else if ("portrait".equalsIgnoreCase(mode)) {
            orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else {
            orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        // Orientation must be changed on the UI thread, and JavaScript interface methods are
        // called off it, so the change is posted; a failure is only logged.
        activity.runOnUiThread(() -> {
            try {
                activity.setRequestedOrientation(orientation);
            } catch (Exception e) {
                Log.e(TAG, "setOrientation failed", e);
            }
        });
    }

    // ---- Save to gallery ----

    public static final int STORAGE_PERMISSION_REQUEST = 1005;

    /**
     * Download the media at {@code url} and save it to the matching public collection
     * (Pictures/Movies/Music/Downloads).
     * Result is reported back asynchronously via {@code window.__tpSaved(callbackId, ok, message)}.
     */
    @JavascriptInterface
    public void saveToGallery(final String url, final String fileName, final String callbackId) {
        // Returns immediately; the outcome reaches the page later through __tpSaved with the same
        // callbackId.
        executor.execute(() -> doSaveToGallery(url, fileName, callbackId));
    }

    /**
     * Downloads into a cache temp file, then publishes it through MediaStore on Android 10+ or as
     * a plain file below that, where the write permission may first have to be requested. Each
     * path reports exactly one __tpSaved result, except a parked save, which reports when the
     * permission result arrives.
     */
    private void doSaveToGallery(String url, String fileName, String callbackId) {
        File tmp = null;
        HttpURLConnection conn = null;
        // Set once the temp file has been handed to pendingSave, so the finally block leaves it
        // for onStoragePermissionResult to consume and delete.
        boolean tmpAwaitingPerm = false;
        try {
            // Name resolution falls back in order: the sanitized caller name, then the last URL
            // path segment (path "/media/clip.mp4" gives "clip.mp4"), then a timestamped
            // "download_" name with no extension.
            String name = sanitizeName(fileName);
            if (name == null || name.isEmpty()) {
                String path = Uri.parse(url).getPath();
                if (path != null) {
                    int slash = path.lastIndexOf('/');
                    name = sanitizeName(slash >= 0 ? path.substring(slash + 1) : path);
                }
            }
            if (name == null || name.isEmpty()) {
                name = "download_" + System.currentTimeMillis();
            }

            // Connect timeout is 15 s and read timeout 120 s; redirects are followed before the
            // status is checked.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(120000);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // Only 200 counts as success; any other status, including 206, aborts with the code in
            // the message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("download failed: HTTP " + code);
            }

            // The body is fully downloaded to private cache before public storage is touched, so a
            // failed download leaves nothing in the gallery; the "_" + name suffix keeps the
            // extension at the end of the temp name.
            tmp = File.createTempFile("galdl_", "_" + name,
                    webView.getContext().getCacheDir());
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                copyStream(in, out);
            }

            // Android 10+ inserts through MediaStore without a runtime permission; older versions
            // write a real file and need WRITE_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String saved = saveMediaQ(tmp, name);
                reportSaved(callbackId, true, saved);
            } else {
                Activity activity = findActivity(webView.getContext());
                // A missing Activity counts as not granted, because the check needs an Activity
                // context.
                boolean granted = activity != null
                        && ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    String saved = saveMediaLegacy(tmp, name);
                    reportSaved(callbackId, true, saved);
                } else if (activity != null) {
                    // No permission yet: park the temp file and wait for the system dialog.
                    synchronized (this) {
                        // There is only one parking slot, so an earlier waiting save is failed and
                        // its temp file removed before the new save takes its place.
                        if (pendingSave != null) {
                            // Only one save waits for the dialog: end the earlier one instead of losing it.
                            reportSaved(pendingSave.callbackId, false, "superseded by a newer save");
                            //noinspection ResultOfMethodCallIgnored
                            pendingSave.src.delete();
                        }
                        // The slot and the ownership flag are set under the same lock that
                        // onStoragePermissionResult uses to take the slot, so the handoff cannot
                        // interleave with a result being processed.
                        pendingSave = new PendingSave(tmp, name, callbackId);
                        tmpAwaitingPerm = true;
                    }
                    // The permission dialog must be opened from the UI thread; nothing more
                    // happens to this save until onStoragePermissionResult is called.
                    activity.runOnUiThread(() -> activity.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            STORAGE_PERMISSION_REQUEST));
                } else {
                    // Without an Activity no dialog can be shown, so the save fails at once and
                    // the finally block deletes the temp file.
                    reportSaved(callbackId, false, "activity unavailable");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "saveToGallery failed", e);
            // Exceptions without a message still give the page a non-empty reason.
            reportSaved(callbackId, false, e.getMessage() != null ? e.getMessage() : "save failed");
        } finally {
            // Disconnect runs on every path; the temp file is deleted unless it was parked for the
            // permission dialog.
            if (conn != null) conn.disconnect();
            if (tmp != null && !tmpAwaitingPerm) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        }
    }

    // A save parked while waiting for WRITE_EXTERNAL_STORAGE (Android 9 and below only).
    private static final class PendingSave {
        /**
         * Holds the downloaded temp file, the already-resolved target name and the page callback
         * id, so the deferred save can finish without downloading again.
         */
        final File src; final String name; final String callbackId;
        PendingSave(File s, String n, String c) { src = s; name = n; callbackId = c; }
    }
    // This shared bridge handles both the gallery-download save permission and auth-backup permission.
    // Save requests have precedence; otherwise the pending auth backup/restore is consumed from this reply.
    private PendingSave pendingSave;
    /**
     * Holds only the latest request; a second backup before the dialog returns replaces this JSON
     * without reporting anything for the earlier one.
     */
    private String pendingAuthBackup;   // JSON waiting for a pre-Q write permission
    /**
     * A flag and not a queue: several restore requests collapse into one emitted result.
     */
    private boolean pendingAuthRestore; // restore waiting for a pre-Q read permission

    /**
     * Called when the storage permission dialog returns (legacy path).
     * Completes the deferred gallery save or auth backup/restore.
     */
    public void onStoragePermissionResult(boolean granted) {
        // The slot is read and cleared under the lock, so one permission result consumes a parked
        // save exactly once, even if results arrive twice.
        final PendingSave job;
        synchronized (this) {
            job = pendingSave;
            pendingSave = null;
        }
        // When a save was waiting, this result is used for it alone and the auth fields are left
        // set for a later permission result.
        if (job != null) {
            // Saving copies a possibly large file, so it runs on the pool and not on the thread
            // that delivered the permission result.
            executor.execute(() -> {
                try {
                    // A denial goes through the exception path so the page gets a failure and the
                    // finally block still deletes the parked temp file.
                    if (!granted) {
                        throw new IOException("storage permission denied");
                    }
                    String saved = saveMediaLegacy(job.src, job.name);
                    reportSaved(job.callbackId, true, saved);
                } catch (Exception e) {
                    Log.e(TAG, "saveToGallery (legacy) failed", e);
                    reportSaved(job.callbackId, false,
                            e.getMessage() != null ? e.getMessage() : "save failed");
                } finally {
                    //noinspection ResultOfMethodCallIgnored
                    job.src.delete();
                }
            });
            return;
        }

        final String backupJson;
        final boolean restore;
        // Both auth fields are snapshotted and cleared together, so a backup and a restore that
        // were waiting on the same dialog are both served by this one result.
        synchronized (this) {
            backupJson = pendingAuthBackup;
            restore = pendingAuthRestore;
            pendingAuthBackup = null;
            pendingAuthRestore = false;
        }
        // Nothing was waiting, for example after a duplicate callback, so the result is ignored.
        if (backupJson == null && !restore) {
            return;
        }
        // Backup runs before restore in the same task, so when both were pending the restore reads
        // the backup that was just written.
        executor.execute(() -> {
            if (backupJson != null) {
                if (!granted) {
                    reportAuthBackup(false, "storage permission denied");
                } else {
                    try {
                        writeAuthBackupLegacy(backupJson);
                        reportAuthBackup(true, "");
                    } catch (Exception e) {
                        Log.e(TAG, "backupAuthData (legacy) failed", e);
                        reportAuthBackup(false,
                                e.getMessage() != null ? e.getMessage() : "backup failed");
                    }
                }
            }
            if (restore) {
                if (!granted) {
                    emitAuthRestore("", "storage permission denied");
                } else {
                    doRestoreAuthLegacy();
                }
            }
        });
    }

    // ---- All-files access (Android 11+) ------------------------------------------

    public static final int ALL_FILES_PERMISSION_REQUEST = 1007;
    /**
     * Request code used for the notification-permission dialog shown before an update download.
     */
    private static final int NOTIF_PERMISSION_REQUEST = 1006;
    /**
     * Channel id shared by every update notification; createUpdateChannel must have run for it on
     * Android 8+.
     */
    private static final String UPDATE_CHANNEL_ID = "tp_update";
    /**
     * One id for progress, completion and failure, so each update notification replaces the
     * previous one in place.
     */
    private static final int UPDATE_NOTIFICATION_ID = 22434;

    /**
     * Report whether the app is allowed to manage all files.
     * Android 11+: MANAGE_EXTERNAL_STORAGE (all files).
     * Android 6-10: WRITE_EXTERNAL_STORAGE runtime permission.
     * Below that: legacy storage is implicitly granted.
     */
    @JavascriptInterface
    public boolean hasAllFilesAccess() {
        // Android 11+ checks the all-files special access, which is granted in system settings and
        // not by a runtime dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        // Android 6 to 10 check the runtime write permission, which needs an Activity; without one
        // the answer is false.
        Activity activity = findActivity(webView.getContext());
        if (activity == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        // Below Android 6, storage permissions are granted at install time, so access is assumed.
        return true;
    }

    /**
     * Ask the user to grant all-files access (asynchronous). Result arrives via
     * {@code window.__tpStorageAccess(granted)} once the permission flow completes.
     */
    @JavascriptInterface
    public void requestAllFilesAccess() {
        // Already-granted access is reported right away, so the page receives the same callback
        // whether or not a prompt was needed.
        if (hasAllFilesAccess()) {
            emitStorageAccess(true);
            return;
        }
        final Activity activity = findActivity(webView.getContext());
        if (activity == null) {
            emitStorageAccess(false);
            return;
        }
        activity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    // Opens the per-app settings page first and falls back to the general
                    // all-files list; on this path no __tpStorageAccess is emitted after settings
                    // opens, so the page has to call hasAllFilesAccess again to learn the outcome.
                    Intent it = new Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(it);
                } catch (Exception e) {
                    try {
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                    } catch (Exception e2) {
                        Log.e(TAG, "open all-files settings failed", e2);
                        emitStorageAccess(false);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The dialog's outcome comes back only through onAllFilesPermissionResult, which
                // relays it to the page.
                activity.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ALL_FILES_PERMISSION_REQUEST);
            } else {
                emitStorageAccess(true);
            }
        });
    }

    /** Called when the runtime-permission dialog (Android 6-10) returns. */
    public void onAllFilesPermissionResult(boolean granted) {
        // Forwards the dialog answer unchanged to __tpStorageAccess.
        emitStorageAccess(granted);
    }

    /**
     * Restart the app process: schedule a launch intent a few hundred ms out,
     * then finish the task and kill this process.
     */
    @JavascriptInterface
    public void restartApp() {
        // Schedules a fresh launch, then removes the task and kills this process; the scheduled
        // alarm lives on after the process dies.
        final Context ctx = webView.getContext();
        try {
            Intent launch = ctx.getPackageManager()
                    .getLaunchIntentForPackage(ctx.getPackageName());
            if (launch != null) {
                // NEW_TASK plus CLEAR_TASK starts the relaunched activity in a clean task.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // FLAG_IMMUTABLE is applied from Android 6 on, and newer Android versions refuse
                // PendingIntents without a mutability flag; ONE_SHOT lets the intent fire only
                // once.
                final PendingIntent pi = PendingIntent.getActivity(
                        ctx, 0, launch,
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? PendingIntent.FLAG_IMMUTABLE : 0)
                        | PendingIntent.FLAG_ONE_SHOT);
                AlarmManager am = (AlarmManager) ctx.getSystemService(
                        Context.ALARM_SERVICE);
                if (am != null) {
                    // A non-wakeup RTC alarm fires 300 ms from now, after this process has been
                    // killed below.
                    am.set(AlarmManager.RTC,
                            System.currentTimeMillis() + 300L, pi);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "restartApp schedule failed", e);
        }
        // Termination runs even if scheduling failed, in which case the app closes without coming
        // back.
        Activity activity = findActivity(ctx);
        if (activity != null) {
            activity.finishAndRemoveTask();
        }
        // Killing the process ends every thread, including pool tasks still running.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Only booleans are embedded here, so no escaping is needed.
     */
    private void emitStorageAccess(boolean granted) {
        final String script = "window.__tpStorageAccess && window.__tpStorageAccess("
                + (granted ? "true" : "false") + ");";
        // evaluateJavascript must run on the WebView's thread, and this may be called from a pool
        // thread, so the call is posted.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    // ------------------------------------------------------------
    // Media save: route to the public collection that matches the media kind.
    // All collected files land in one app-managed folder per kind (e.g. Movies/ToolPlatform).
    // ------------------------------------------------------------

    private static final int KIND_VIDEO = 0;
    /**
     * Kind codes returned by kindOf; they select both the public collection and the fallback MIME
     * type.
     */
    private static final int KIND_IMAGE = 1;
    private static final int KIND_AUDIO = 2;
    private static final int KIND_FILE  = 3;

    /**
     * Publishes src through MediaStore in four steps: insert a pending row, copy the bytes, clear
     * IS_PENDING, then return the relative path. For example "Clip.MP4" maps to the video
     * collection under the Movies subfolder with type video/mp4.
     */
    private String saveMediaQ(File src, String name) throws IOException {
        String lower = name.toLowerCase();
        int kind = kindOf(lower);
        String mime = mimeOf(lower, kind);

        Uri collection;
        String relativePath;
        switch (kind) {
            case KIND_IMAGE:
                collection = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                relativePath = Environment.DIRECTORY_PICTURES + "/" + "ToolPlatform";
                break;
            case KIND_AUDIO:
                collection = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                relativePath = Environment.DIRECTORY_MUSIC + "/" + "ToolPlatform";
                break;
            case KIND_VIDEO:
                collection = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                relativePath = Environment.DIRECTORY_MOVIES + "/" + "ToolPlatform";
                break;
            default:
                collection = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                relativePath = Environment.DIRECTORY_DOWNLOADS + "/" + "ToolPlatform";
                break;
        }

        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime);
        // RELATIVE_PATH is given with a trailing slash, the same form findAuthBackupUri searches
        // for.
        values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, relativePath + "/");
        // IS_PENDING keeps the row hidden from other apps until the copy completes and the flag is
        // cleared below.
        values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver resolver = webView.getContext().getContentResolver();
        // A null row means the provider refused the insert; nothing has been created yet, so there
        // is nothing to clean up.
        Uri item = resolver.insert(collection, values);
        if (item == null) {
            throw new IOException("MediaStore insert failed");
        }
        // If the copy throws, the half-written row is deleted before the exception propagates; a
        // failed delete is swallowed so the original error is the one reported.
        boolean ok = false;
        try {
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = resolver.openOutputStream(item)) {
                if (out == null) {
                    throw new IOException("MediaStore openOutputStream failed");
                }
                copyStream(in, out);
            }
            ok = true;
        } finally {
            if (!ok) {
                try { resolver.delete(item, null, null); } catch (Exception ignore) { }
            }
        }
        // The values are cleared so the update changes only IS_PENDING, which publishes the
        // finished file.
        values.clear();
        values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(item, values, null, null);
        // Returns a storage-relative path built from the requested name, not an absolute path as
        // the legacy variant does.
        return relativePath + "/" + name;
    }

    /**
     * Writes into the matching public directory's app subfolder, never overwriting, then asks the
     * media scanner to index the file. Returns the absolute path of the copy.
     */
    private String saveMediaLegacy(File src, String name) throws IOException {
        String lower = name.toLowerCase();
        int kind = kindOf(lower);
        String mime = mimeOf(lower, kind);

        File publicDir;
        switch (kind) {
            case KIND_IMAGE:
                publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                break;
            case KIND_AUDIO:
                publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                break;
            case KIND_VIDEO:
                publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                break;
            default:
                publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                break;
        }
        // The subfolder is created on first use; if creation fails, the save fails before any data
        // is written.
        File dir = new File(publicDir, "ToolPlatform");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create directory " + dir);
        }
        // An existing file of the same name is kept, and the new copy gets a numbered name
        // instead.
        File dest = uniqueFile(dir, name);
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            copyStream(in, out);
        }
        // Let the system index it so it shows up in gallery/file managers.
        android.media.MediaScannerConnection.scanFile(webView.getContext(),
                new String[]{dest.getAbsolutePath()}, new String[]{mime}, null);
        // The scan is asynchronous; the path is returned before indexing finishes.
        return dest.getAbsolutePath();
    }

    /**
     * Classifies by file extension alone and expects a lowercase name. Anything that is not a
     * listed video, playlist, image or audio suffix, for example "notes.txt", becomes KIND_FILE
     * and goes to Downloads.
     */
    private static int kindOf(String lowerName) {
        // Video / playlist
        if (lowerName.endsWith(".mp4") || lowerName.endsWith(".flv") || lowerName.endsWith(".mov")
                || lowerName.endsWith(".mkv") || lowerName.endsWith(".avi")
                || lowerName.endsWith(".ts") || lowerName.endsWith(".m3u8")) {
            return KIND_VIDEO;
        }
        // Images
        if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".png")
                || lowerName.endsWith(".gif") || lowerName.endsWith(".webp") || lowerName.endsWith(".bmp")) {
            return KIND_IMAGE;
        }
        // Audio
        if (lowerName.endsWith(".mp3") || lowerName.endsWith(".m4a") || lowerName.endsWith(".aac")
                || lowerName.endsWith(".wav") || lowerName.endsWith(".flac") || lowerName.endsWith(".ogg")) {
            return KIND_AUDIO;
        }
        return KIND_FILE;
    }

    /**
     * Specific extensions win; otherwise the kind's default is used. For example "data.json" gives
     * application/json and "pack.zip" gives application/octet-stream.
     */
    private static String mimeOf(String lowerName, int kind) {
        if (lowerName.endsWith(".mp4"))  return "video/mp4";
        if (lowerName.endsWith(".flv"))  return "video/x-flv";
        if (lowerName.endsWith(".mov"))  return "video/quicktime";
        if (lowerName.endsWith(".mkv"))  return "video/x-matroska";
        if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) return "image/jpeg";
        if (lowerName.endsWith(".png"))  return "image/png";
        if (lowerName.endsWith(".gif"))  return "image/gif";
        if (lowerName.endsWith(".webp")) return "image/webp";
        if (lowerName.endsWith(".bmp"))  return "image/bmp";
        if (lowerName.endsWith(".mp3"))  return "audio/mpeg";
        if (lowerName.endsWith(".m4a"))  return "audio/mp4";
        if (lowerName.endsWith(".aac"))  return "audio/aac";
        if (lowerName.endsWith(".wav"))  return "audio/wav";
        if (lowerName.endsWith(".flac")) return "audio/flac";
        if (lowerName.endsWith(".jsonl") || lowerName.endsWith(".json")) return "application/json";
        switch (kind) {
            case KIND_VIDEO: return "video/mp4";
            case KIND_IMAGE: return "image/jpeg";
            case KIND_AUDIO: return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }

    /**
     * Tries the bare name, then "base (1).ext" up to "base (9999).ext", then a timestamped name.
     * "clip.mp4" becomes "clip (1).mp4"; because dot must be above 0, ".nomedia" keeps the whole
     * name as base and becomes ".nomedia (1)".
     */
    private static File uniqueFile(File dir, String name) {
        File f = new File(dir, name);
        if (!f.exists()) return f;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; i < 10000; i++) {
            File cand = new File(dir, base + " (" + i + ")" + ext);
            if (!cand.exists()) return cand;
        }
        return new File(dir, base + "_" + System.currentTimeMillis() + ext);
    }

    /**
     * Turns a caller- or URL-supplied name into a single path segment: it trims, replaces
     * separators, reserved characters and control characters with "_", and rejects empty, "." and
     * "..". For example "a/b:c.mp4" becomes "a_b_c.mp4".
     */
    private static String sanitizeName(String name) {
        if (name == null) return null;
        String s = name.trim();
        // Replace path separators and characters invalid in file names before any filesystem use.
        s = s.replace('\\', '_').replace('/', '_');
        s = s.replaceAll("[:*?\"<>|\\p{Cntrl}]", "_");
        if (s.isEmpty() || ".".equals(s) || "..".equals(s)) return null;
        // Keeps the last 120 characters and not the first, so the extension that kindOf, mimeOf
        // and the .apk check depend on survives truncation.
        if (s.length() > 120) s = s.substring(s.length() - 120);
        return s;
    }

    /**
     * Copies through an 8 KiB buffer and flushes at the end; it does not close either stream,
     * because every caller owns them in try-with-resources.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.flush();
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it finds an Activity; it returns
     * null when the chain ends without one, and every caller treats null as "no UI available".
     */
    private Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * callbackId and message are placed inside single-quoted JavaScript literals, which is why
     * both pass through escapeJsString; a null message becomes an empty string.
     */
    private void reportSaved(String callbackId, boolean ok, String message) {
        final String script = "window.__tpSaved && window.__tpSaved('" + escapeJsString(callbackId) + "',"
                + (ok ? "true" : "false") + ",'" + escapeJsString(message == null ? "" : message) + "');";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    // ---- Auth backup / restore ----

    // Stored under public Downloads/ToolPlatform (same app-managed folder as collected media).
    // Uses MediaStore on Android 10+ and a plain shared-storage file below that.
    private static final String AUTH_REL_DIR =
            Environment.DIRECTORY_DOWNLOADS + "/" + "ToolPlatform";
    /**
     * Fixed file name that findAuthBackupUri matches exactly, together with the relative path.
     */
    private static final String AUTH_FILE_NAME = "auth-backup.json";
    /**
     * MIME type given both to the MediaStore row and to the legacy media scan.
     */
    private static final String AUTH_MIME = "application/json";
    /**
     * Restores over 1,048,576 bytes are rejected by readLimited instead of being loaded whole.
     */
    private static final long AUTH_MAX_BYTES = 1024 * 1024; // 1 MiB cap on restore

    /**
     * Back up the login JSON to public Downloads/ToolPlatform.
     * Result is reported asynchronously via {@code window.__tpAuthBackup(ok, message)}.
     */
    @JavascriptInterface
    public void backupAuthData(final String json) {
        // Runs on the pool and always ends either with a __tpAuthBackup report or with the JSON
        // parked for the permission dialog.
        executor.execute(() -> {
            try {
                // Null or empty input is rejected before any storage is touched.
                if (json == null || json.isEmpty()) {
                    reportAuthBackup(false, "empty backup");
                    return;
                }
                // Android 10+ writes through MediaStore without a runtime permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    writeAuthBackupQ(json);
                } else {
                    Activity activity = findActivity(webView.getContext());
                    boolean granted = activity != null && ContextCompat.checkSelfPermission(
                            activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED;
                    if (!granted) {
                        // Parked under the lock shared with onStoragePermissionResult, which
                        // writes it if the dialog grants access.
                        synchronized (this) {
                            pendingAuthBackup = json;
                        }
                        // Without an Activity no dialog can be shown, so the failure is reported
                        // now.
                        if (activity == null) {
                            reportAuthBackup(false, "activity unavailable");
                            return;
                        }
                        activity.runOnUiThread(() -> activity.requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                STORAGE_PERMISSION_REQUEST));
                        // Returns without reporting; the outcome is reported once
                        // onStoragePermissionResult runs.
                        return;
                    }
                    writeAuthBackupLegacy(json);
                }
                // Reached only after one of the writes has returned normally.
                reportAuthBackup(true, "");
            } catch (Exception e) {
                Log.e(TAG, "backupAuthData failed", e);
                reportAuthBackup(false, e.getMessage() != null ? e.getMessage() : "backup failed");
            }
        });
    }

    /**
     * Read the login JSON backup (if any) and emit it asynchronously via
     * {@code window.__tpAuthRestore(json, errorOrNull)}. A missing backup is reported
     * with the error "not_found".
     */
    @JavascriptInterface
    public void restoreAuthData() {
        // Restore runs on the pool; the result always arrives through __tpAuthRestore and never as
        // a return value.
        executor.execute(this::doRestoreAuth);
    }

    /**
     * Android 10+ finds the newest matching MediaStore row and reads it; older versions check the
     * write permission first, parking the restore if it is missing, then read the plain file.
     */
    private void doRestoreAuth() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = webView.getContext().getContentResolver();
                // A failed or empty query gives null, which is reported as "not_found" like a
                // backup that does not exist.
                Uri uri = findAuthBackupUri(resolver);
                if (uri == null) {
                    emitAuthRestore("", "not_found");
                    return;
                }
                try (InputStream in = resolver.openInputStream(uri)) {
                    if (in == null) throw new IOException("openInputStream returned null");
                    // The file is read whole, up to the size cap, and sent as a string; a file
                    // that is too large is reported through the catch block.
                    emitAuthRestore(readLimited(in, AUTH_MAX_BYTES), null);
                }
            } else {
                // This branch also checks WRITE_EXTERNAL_STORAGE, the permission the backup path
                // requests, so one grant serves both directions.
                Activity activity = findActivity(webView.getContext());
                boolean granted = activity != null && ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    synchronized (this) {
                        // The flag is consumed by onStoragePermissionResult, which calls
                        // doRestoreAuthLegacy if access is granted.
                        pendingAuthRestore = true;
                    }
                    if (activity == null) {
                        emitAuthRestore("", "activity unavailable");
                    } else {
                        activity.runOnUiThread(() -> activity.requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                STORAGE_PERMISSION_REQUEST));
                    }
                    // Returns without emitting in the dialog case; the result follows from
                    // onStoragePermissionResult.
                    return;
                }
                doRestoreAuthLegacy();
            }
        } catch (Exception e) {
            Log.e(TAG, "restoreAuthData failed", e);
            emitAuthRestore("", e.getMessage() != null ? e.getMessage() : "restore failed");
        }
    }

    /**
     * Shared by the direct path and the deferred permission path; it reports "not_found", the
     * file's content, or the error message.
     */
    private void doRestoreAuthLegacy() {
        try {
            File f = authBackupLegacyFile();
            if (!f.exists()) {
                emitAuthRestore("", "not_found");
                return;
            }
            try (InputStream in = new FileInputStream(f)) {
                emitAuthRestore(readLimited(in, AUTH_MAX_BYTES), null);
            }
        } catch (Exception e) {
            Log.e(TAG, "restoreAuthData (legacy) failed", e);
            emitAuthRestore("", e.getMessage() != null ? e.getMessage() : "restore failed");
        }
    }

    // SAF picker request code, separate from the storage-permission code above.
    public static final int AUTH_PICK_REQUEST = 7004;

    /**
     * User-initiated way to restore a backup: opens the system file picker;
     * the picked file is read in {@link #handleRestoreUri} and emitted via
     * {@code __tpAuthRestore}.
     */
    @JavascriptInterface
    public void pickAuthBackup() {
        // Needs an Activity to start the picker; without one the page gets an immediate restore
        // error.
        final Activity activity = findActivity(webView.getContext());
        if (activity == null) {
            emitAuthRestore("", "activity unavailable");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                it.addCategory(Intent.CATEGORY_OPENABLE);
                // Any file type can be picked; the content is not checked before it is read and
                // sent to the page.
                it.setType("*/*");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10+ the picker opens at the Downloads collection, where backups
                    // are written.
                    it.putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI,
                            android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI);
                }
                // The picked document's URI is expected under AUTH_PICK_REQUEST and must be passed
                // to handleRestoreUri.
                activity.startActivityForResult(it, AUTH_PICK_REQUEST);
            } catch (Exception e) {
                Log.e(TAG, "pickAuthBackup failed", e);
                emitAuthRestore("", "picker unavailable");
            }
        });
    }

    /**
     * Reads the backup from the URI the user picked and emits it.
     */
    public void handleRestoreUri(final Uri uri) {
        // A null URI, as when no document comes back, is reported as "not_found" so the page
        // always gets an answer.
        if (uri == null) {
            emitAuthRestore("", "not_found");
            return;
        }
        // Reading goes through the ContentResolver on the pool, with the same 1 MiB cap as the
        // automatic restore.
        executor.execute(() -> {
            try (InputStream in = webView.getContext().getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("cannot open picked file");
                emitAuthRestore(readLimited(in, AUTH_MAX_BYTES), null);
            } catch (Exception e) {
                Log.e(TAG, "handleRestoreUri failed", e);
                emitAuthRestore("", e.getMessage() != null ? e.getMessage() : "read failed");
            }
        });
    }

    // Locate the existing backup in public Downloads/ToolPlatform (API 29+). Null if absent.
    private Uri findAuthBackupUri(ContentResolver resolver) {
        // RELATIVE_PATH and the Downloads collection only exist from Android 10, so older versions
        // return no row.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        android.database.Cursor cursor = null;
        try {
            // Matches on exact folder and file name and sorts by DATE_MODIFIED descending, so if
            // duplicates exist the first row is the newest; only _ID is selected, which is why
            // column 0 is read.
            cursor = resolver.query(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    new String[]{android.provider.MediaStore.Downloads._ID},
                    android.provider.MediaStore.Downloads.RELATIVE_PATH + "=? AND "
                            + android.provider.MediaStore.Downloads.DISPLAY_NAME + "=?",
                    new String[]{AUTH_REL_DIR + "/", AUTH_FILE_NAME},
                    android.provider.MediaStore.Downloads.DATE_MODIFIED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                // Builds the item URI from the collection URI and the row id.
                return android.content.ContentUris.withAppendedId(
                        android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
            }
        } catch (Exception e) {
            // Query failures are logged and treated as "no backup", so a write then inserts a new
            // row and a restore reports "not_found".
            Log.w(TAG, "query auth backup failed: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    // Write the backup via MediaStore in public Downloads/ToolPlatform (API 29+).
    // MediaStore's DATE_MODIFIED sorts findAuthBackupUri to pick the newest when
    // duplicates coexist; existing entry is rewritten via "wt" when present.
    // is_pending dance protects against a partial-write leaving pending=1 on failure.
    private void writeAuthBackupQ(String json) throws IOException {
        // Reuses the newest existing row when there is one, or else inserts a pending row. The
        // bytes are written with truncation, and pending is then cleared whether or not the write
        // succeeded.
        ContentResolver resolver = webView.getContext().getContentResolver();
        // Encoded once as UTF-8, the same charset readLimited decodes with.
        byte[] payload = json.getBytes("UTF-8");

        Uri uri = findAuthBackupUri(resolver);
        boolean insertedNew = false;
        if (uri == null) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, AUTH_FILE_NAME);
            values.put(android.provider.MediaStore.Downloads.MIME_TYPE, AUTH_MIME);
            values.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, AUTH_REL_DIR + "/");
            values.put(android.provider.MediaStore.Downloads.IS_PENDING, 1);
            // A null result means the insert was refused, and the backup fails before anything is
            // written.
            uri = resolver.insert(
                    android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("MediaStore insert failed");
            insertedNew = true;
        } else {
            // An existing row is marked pending before it is rewritten, so other apps do not see
            // it half-written.
            android.content.ContentValues pre = new android.content.ContentValues();
            pre.put(android.provider.MediaStore.Downloads.IS_PENDING, 1);
            resolver.update(uri, pre, null, null);
        }

        boolean ok = false;
        try {
            // Mode "wt" truncates the existing content, so a shorter backup does not leave bytes
            // from a longer earlier one.
            try (OutputStream out = resolver.openOutputStream(uri, "wt")) {
                if (out == null) throw new IOException("MediaStore openOutputStream failed");
                out.write(payload);
                out.flush();
            }
            ok = true;
        } finally {
            // Clear is_pending on success AND failure, so a partially-written
            // file does not stay pending=1 in MediaStore.
            android.content.ContentValues done = new android.content.ContentValues();
            done.put(android.provider.MediaStore.Downloads.IS_PENDING, 0);
            try {
                // Clearing pending is best effort, so a failure here does not replace the write
                // error being reported.
                resolver.update(uri, done, null, null);
            } catch (Exception ignore) {
                // ignore; failed clear is non-fatal
            }
            // On pure-write failure (no prior entry to overwrite), delete the row
            // outright so the next backup retry starts clean instead of carrying
            // a stuck pending placeholder.
            if (!ok && insertedNew) {
                try { resolver.delete(uri, null, null); } catch (Exception ignore) { }
            }
        }
    }

    // Legacy (below API 29) backup file under public Downloads/ToolPlatform.
    private File authBackupLegacyFile() {
        // Builds the same public Downloads subfolder path that the Android 10+ branch targets
        // through MediaStore.
        File downloadsRoot = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        File dir = new File(downloadsRoot, "ToolPlatform");
        return new File(dir, AUTH_FILE_NAME);
    }

    /**
     * Creates the folder if needed, writes a hidden temp sibling, renames it over the backup,
     * copies instead if the rename fails, then indexes the result.
     */
    private void writeAuthBackupLegacy(String json) throws IOException {
        File backup = authBackupLegacyFile();
        File dir = backup.getParentFile();
        // Fails before writing anything if the folder cannot be created.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create directory " + dir);
        }
        // Write to a sibling temp file first, then rename over the target on
        // success. A crash/IO failure mid-write leaves the previous backup file
        // intact instead of truncating/corrupting it.
        File tmp = new File(dir, ".auth-backup.tmp");
        // The temp file sits in the same folder, so renaming it stays within one directory.
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(json.getBytes("UTF-8"));
            out.flush();
        }
        if (!tmp.renameTo(backup)) {
            // Rename failed: fall back to copying; the temp file is removed either way.
            try (InputStream in = new FileInputStream(tmp);
                 OutputStream out = new FileOutputStream(backup)) {
                // If this copy throws, the exception propagates to the caller after the temp file
                // has been deleted.
                copyStream(in, out);
            } finally {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        }
        // Let the media scanner index the backup file.
        android.media.MediaScannerConnection.scanFile(webView.getContext(),
                new String[]{backup.getAbsolutePath()}, new String[]{AUTH_MIME}, null);
    }

    /**
     * Counts bytes before buffering them and stops as soon as the total passes max. With max
     * 1,048,576, a file of exactly that size passes and one byte more throws. Bytes are decoded as
     * UTF-8 only after the whole stream has been read, so characters split across chunks come out
     * intact.
     */
    private static String readLimited(InputStream in, long max) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        long total = 0;
        while ((n = in.read(chunk)) > 0) {
            total += n;
            if (total > max) throw new IOException("backup file too large");
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), "UTF-8");
    }

    /**
     * The JSON travels as an escaped single-quoted string, so the page has to parse it; a null
     * error becomes a JavaScript null, which is how the page tells success from failure.
     */
    private void emitAuthRestore(String json, String error) {
        final String script = "window.__tpAuthRestore && window.__tpAuthRestore('"
                + escapeJsString(json == null ? "" : json) + "',"
                + (error == null ? "null" : "'" + escapeJsString(error) + "'") + ");";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * A null message becomes an empty string, matching the empty message sent on success.
     */
    private void reportAuthBackup(boolean ok, String message) {
        final String script = "window.__tpAuthBackup && window.__tpAuthBackup("
                + (ok ? "true" : "false") + ",'"
                + escapeJsString(message == null ? "" : message) + "');";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    // ---- APK update download (asynchronous, resumable with Range) ----

    /**
     * Download the update APK at {@code url} into the app-specific external dir
     * ({@code getExternalFilesDir(null)/updates}) as a single file.
     * Streams progress to the notification bar + {@code window.__tpApkDl} so the
     * JS overlay updates accordingly, then hands the file off to the system
     * package installer.
     */
    @JavascriptInterface
    public void downloadApk(final String url, final String fileName) {
        // Returns at once; progress and the final state reach the page through __tpApkDl.
        executor.execute(() -> doDownloadApk(url, fileName));
    }

    /**
     * Resolves an .apk file name, deletes any old file under it and downloads with up to eight
     * attempts. Each retry resumes with a Range request from the bytes already on disk. Progress
     * drives one notification and the __tpApkDl callback, and on success the installer is opened
     * or install permission is requested. Any failure becomes an error notification plus an
     * "error" state, and the partial file is deleted.
     */
    private void doDownloadApk(String url, String fileName) {
        File file = null;
        Exception attemptError = null;
        try {
            Context ctx = webView.getContext();
            Activity activity = findActivity(ctx);
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel must exist before any notification on Android 8+; the notification
            // permission is only requested here, and the download goes on without waiting for the
            // answer.
            createUpdateChannel(nm);
            requestNotificationPermission(activity);

            // A caller name is kept only if it ends in .apk; otherwise the URL's last segment is
            // tried, so fileName "update" with path "/files/app-2.apk" yields "app-2.apk", and
            // failing both a timestamped name is used.
            String name = sanitizeName(fileName);
            if (name == null || !name.toLowerCase().endsWith(".apk")) {
                String path = Uri.parse(url).getPath();
                if (path != null) {
                    int slash = path.lastIndexOf('/');
                    String cand = sanitizeName(slash >= 0 ? path.substring(slash + 1) : path);
                    if (cand != null && cand.toLowerCase().endsWith(".apk")) name = cand;
                }
            }
            if (name == null || !name.toLowerCase().endsWith(".apk")) {
                name = "toolplatform-update-" + System.currentTimeMillis() + ".apk";
            }

            // App-specific external dir keeps every retry on the same path so Range resume works.
            File externalFilesDir = ctx.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable, and the
            // download cannot proceed without it.
            if (externalFilesDir == null) {
                throw new IOException("external storage unavailable");
            }
            File dir = new File(externalFilesDir, "updates");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create updates dir");
            // The file name is fixed for the whole download, so every retry resumes the same file.
            file = new File(dir, name);
            // A file left by an earlier download may be another build under the same name: start afresh.
            if (file.exists() && !file.delete()) throw new IOException("cannot remove old file");

            // Eight attempts share totalBytes, the notification builder and the throttle clock, so
            // what is learned in one attempt carries into the next.
            int maxRetries = 8;
            boolean complete = false;
            NotificationCompat.Builder notif = null;
            long totalBytes = -1L;
            long lastUiMs = 0L;
            final int UI_THROTTLE_MS = 400;
            String abortMessage = null;

            for (int attempt = 0; attempt < maxRetries && !complete; attempt++) {
                // Fast-path: if the partial already holds the full size from a
                // previous attempt, just finalize it.
                if (totalBytes > 0 && file.exists() && file.length() >= totalBytes) {
                    // A file that already reaches the known total needs no further request.
                    complete = true;
                    break;
                }

                // Exponential backoff: 2s, 4s, 8s, then 15s.
                if (attempt > 0) {
                    // The delay doubles from 2 s and is capped at 15 s: attempt 1 waits 2000 ms, 2
                    // waits 4000, 3 waits 8000, and 4 would be 16000 but is capped at 15000, so
                    // seven waits add up to at most 74 s.
                    long delay = Math.min(1000L << Math.min(attempt, 4), 15000L);
                    try { Thread.sleep(delay); } catch (InterruptedException ie) {
                        // The interrupt flag is restored before aborting, so the pool thread still
                        // sees the interruption.
                        Thread.currentThread().interrupt();
                        throw new IOException("download interrupted");
                    }
                }

                HttpURLConnection conn = null;
                try {
                    // The current file length is where resuming starts; the first attempt always
                    // starts at 0 because any old file was deleted above.
                    long existing = file.exists() ? file.length() : 0L;
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setRequestMethod("GET");
                    conn.setInstanceFollowRedirects(true);
                    if (existing > 0) {
                        // For example, with 524288 bytes on disk the header is "bytes=524288-",
                        // asking only for the rest.
                        conn.setRequestProperty("Range", "bytes=" + existing + "-");
                    }
                    int code = conn.getResponseCode();
                    // 206 = server honored Range; 200 = server ignored Range
                    // (sending the full body — we reset the tmp file below).
                    boolean rangeOk = (code == HttpURLConnection.HTTP_PARTIAL);
                    // Any status other than 200 or 206 fails this attempt.
                    if (!rangeOk && code != HttpURLConnection.HTTP_OK) {
                        // 413 is not transient: give up right away with a
                        // message the user can act on instead of retrying.
                        if (code == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                            // A 413 sets a user-facing message and leaves the retry loop at once;
                            // after the loop, that message becomes the reported error.
                            abortMessage = "更新包被服务器拒绝（错误 413：服务器限制了文件大小），请稍后重试或联系客服处理";
                            break;
                        }
                        // Other statuses are treated as transient: the catch below records them
                        // and the loop retries after backing off.
                        throw new IOException("download failed: HTTP " + code);
                    }
                    if (rangeOk) {
                        // 206: total comes from Content-Range ("bytes start-end/total").
                        long rangeTotal = parseContentRangeTotal(conn.getHeaderField("Content-Range"));
                        if (rangeTotal >= 0) totalBytes = rangeTotal;
                    } else {
                        // getContentLengthLong returns -1 when the length is unknown, which leaves
                        // totalBytes unchanged and the progress indeterminate.
                        long contentLength = conn.getContentLengthLong();
                        if (contentLength > 0) totalBytes = contentLength;
                        if (existing > 0) {
                            // We asked for a Range but got a 200 (full body).
                            // Appending would double the file; truncate instead.
                            if (!file.delete()) throw new IOException("cannot reset partial file");
                            // Resetting existing makes the progress count start from zero for the
                            // full body that follows.
                            existing = 0;
                        }
                    }

                    // The notification is built on the first attempt that gets a usable response
                    // and reused afterwards; its bar is indeterminate when the total is unknown
                    // and is clamped to int range.
                    if (notif == null) {
                        notif = new NotificationCompat.Builder(ctx, UPDATE_CHANNEL_ID)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setContentTitle("正在下载更新")
                                .setContentText(name)
                                .setOngoing(true)
                                .setOnlyAlertOnce(true)
                                .setProgress(totalBytes > 0 ? (int) Math.min(totalBytes, Integer.MAX_VALUE) : 0,
                                        0, totalBytes <= 0);
                        nm.notify(UPDATE_NOTIFICATION_ID, notif.build());
                        // The page gets an initial progress event so its overlay can appear before
                        // any bytes arrive.
                        emitApk("progress", 0L, totalBytes, null);
                    }

                    // The count starts at the resumed offset, so progress shown after a resume
                    // includes bytes from earlier attempts.
                    long downloadedBytes = existing;
                    try (InputStream in = conn.getInputStream();
                         OutputStream out = new FileOutputStream(file, rangeOk)) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            downloadedBytes += n;
                            long now = System.currentTimeMillis();
                            // Bytes are always written, but UI updates happen at most once per 400
                            // ms; lastUiMs outlives each attempt, so a retry does not cause a
                            // burst of updates.
                            if (now - lastUiMs < UI_THROTTLE_MS) continue;
                            lastUiMs = now;
                            if (totalBytes > 0) {
                                notif.setProgress((int) Math.min(totalBytes, Integer.MAX_VALUE),
                                        (int) Math.min(downloadedBytes, Integer.MAX_VALUE), false);
                                // Percent is computed in long arithmetic before the int cast:
                                // 3,000,000 of 12,000,000 gives 25.
                                notif.setContentText(
                                        (int) (downloadedBytes * 100 / totalBytes) + "% · " + name);
                            } else {
                                notif.setContentText(name);
                            }
                            nm.notify(UPDATE_NOTIFICATION_ID, notif.build());
                            emitApk("progress", downloadedBytes, totalBytes, null);
                        }
                    }
                    // Size guard: if server closed mid-body, the file is shorter
                    // than totalBytes. Throw so the backoff retry resumes via Range.
                    if (totalBytes > 0 && file.length() < totalBytes) {
                        // The exception keeps the partial file on disk, and the next attempt asks
                        // for the rest with Range.
                        throw new IOException("connection closed at "
                                + file.length() + "/" + totalBytes);
                    }
                    // When the total is unknown, a normal end of stream is accepted as complete.
                    complete = true;
                } catch (Exception e) {
                    // Only the latest failure is kept; its message becomes the final error if
                    // every attempt fails.
                    attemptError = e;
                    Log.w(TAG, "update download attempt " + (attempt + 1) + " failed: "
                            + e.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
            // A 413 message takes priority over the last attempt's error; otherwise that error's
            // message is rethrown, or a generic one is used.
            if (!complete) {
                if (abortMessage != null) {
                    throw new IOException(abortMessage);
                }
                throw attemptError != null && attemptError.getMessage() != null
                        ? new IOException(attemptError.getMessage())
                        : new IOException("download failed");
            }

            // Download finished: success notification + "tap to install" action.
            PendingIntent pi = buildInstallPendingIntent(ctx, file);
            // The finished file is wrapped in a PendingIntent, so the notification can start the
            // installer after this method has returned.
            NotificationCompat.Action install = new NotificationCompat.Action.Builder(
                    android.R.drawable.stat_sys_download_done, "点击安装", pi).build();
            // The same notification id replaces the ongoing progress notification with one that
            // can be dismissed.
            nm.notify(UPDATE_NOTIFICATION_ID,
                    new NotificationCompat.Builder(ctx, UPDATE_CHANNEL_ID)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentTitle("更新包下载完成")
                            .setContentText("点击安装 " + name)
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setContentIntent(pi)
                            .addAction(install)
                            .build());
            // "done" carries the file's absolute path in the message field.
            emitApk("done", file.length(), totalBytes, file.getAbsolutePath());

            // Try immediate install; if the system install-permission is missing,
            // window.__tpApkDl(install_permission) cues the JS, and the notification
            // action lets the user re-trigger later.
            if (!promptInstaller(activity, file)) {
                // Sent when promptInstaller could not start the installer, either because install
                // permission was missing and settings was opened, or because it failed; the
                // notification action can still install later.
                emitApk("install_permission", file.length(), totalBytes, file.getAbsolutePath());
            }
        } catch (Exception e) {
            // Every failure after setup ends here, including the 413 abort and retries running
            // out.
            Log.e(TAG, "downloadApk failed", e);
            try {
                Context ctx = webView.getContext();
                NotificationManager nm =
                        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // The error notification replaces the progress one through the shared id; any
                // failure while posting it is swallowed so the page still gets its error event.
                if (nm != null) nm.notify(UPDATE_NOTIFICATION_ID,
                        new NotificationCompat.Builder(ctx, UPDATE_CHANNEL_ID)
                                .setSmallIcon(android.R.drawable.stat_notify_error)
                                .setContentTitle("更新下载失败")
                                .setContentText(e.getMessage() != null
                                        ? e.getMessage() : "download failed")
                                .setAutoCancel(true)
                                .build());
            } catch (Exception ignore) { }
            // The partial file is removed, so a new download never resumes into data from a failed
            // one.
            if (file != null) file.delete();
            // "error" carries the message in the message field, with zero counts.
            emitApk("error", 0, 0, e.getMessage() != null ? e.getMessage() : "download failed");
        }
    }

    /**
     * Channels exist only from Android 8; re-creating an existing id does not change the user's
     * settings. Low importance shows progress without sound.
     */
    private void createUpdateChannel(NotificationManager nm) {
        if (nm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        nm.createNotificationChannel(new NotificationChannel(
                UPDATE_CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Returns the total after the last "/", or -1 when the header is null, ends in "/", is "*" or
     * is not a number; for example "bytes 0-99/" gives -1.
     */
    private static long parseContentRangeTotal(String contentRange) {
        // "bytes 100-199/1000"; total may be "*" when size unknown -> -1.
        if (contentRange == null) return -1;
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0 || slash + 1 >= contentRange.length()) return -1;
        String total = contentRange.substring(slash + 1).trim();
        if ("*".equals(total)) return -1;
        try { return Long.parseLong(total); } catch (NumberFormatException e) { return -1; }
    }

    /**
     * Only Android 13+ needs a runtime permission to post notifications; any failure here is
     * ignored so the download is not blocked.
     */
    private void requestNotificationPermission(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        try {
            if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIF_PERMISSION_REQUEST);
            }
        } catch (Exception ignore) { }
    }

    /**
     * From Android 7 a content URI from FileProvider is used; this relies on a provider declared
     * with the authority package name + ".fileprovider" whose paths include the updates folder.
     */
    private Uri apkUri(Context ctx, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * FLAG_UPDATE_CURRENT lets a newer download refresh the stored intent, and IMMUTABLE is added
     * from Android 6.
     */
    private PendingIntent buildInstallPendingIntent(Context ctx, File file) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(ctx, 0, installIntent(ctx, file), flags);
    }

    /**
     * READ_URI_PERMISSION lets the installer read the FileProvider URI, and NEW_TASK lets it start
     * from a non-Activity context such as a notification.
     */
    private Intent installIntent(Context ctx, File file) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(apkUri(ctx, file), "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return i;
    }

    /**
     * Returns true only after the installer has started. On Android 8+, if this app may not
     * request installs, the unknown-sources settings page opens and false comes back; a missing
     * Activity or any exception also gives false.
     */
    private boolean promptInstaller(Activity activity, File file) {
        if (activity == null) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                Intent open = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(open);
                return false;
            }
            activity.startActivity(installIntent(activity, file));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "promptInstaller failed", e);
            return false;
        }
    }

    /**
     * Builds {state, downloaded, total, percent?, message?} as JSON and passes it as one escaped
     * string. percent is added only when total is positive; for example 6 of 8 MB gives 75. Any
     * failure is swallowed, so progress reporting never interrupts the download.
     */
    private void emitApk(String state, long downloaded, long total, String message) {
        try {
            JSONObject o = new JSONObject();
            o.put("state", state);
            o.put("downloaded", downloaded);
            o.put("total", total);
            if (total > 0) o.put("percent", (int) (downloaded * 100 / total));
            if (message != null) o.put("message", message);
            final String script = "window.__tpApkDl && window.__tpApkDl('"
                    + escapeJsString(o.toString()) + "');";
            webView.post(() -> webView.evaluateJavascript(script, null));
        } catch (Exception ignore) { }
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled. U+2028 and U+2029 end lines in older JavaScript string literals, so they are
     * escaped too. For example "it's" becomes "it\'s".
     */
    private String escapeJsString(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Notify JavaScript callback with the result of async invoke
     *
     * @param callbackID Unique callback ID
     * @param result Result data (can be null if error)
     * @param error Error message (can be null if success)
     */
    private void sendCallback(final String callbackID, final String result, final String error) {
        // Builds a call with the id and then either null and an escaped error, or an escaped
        // result and null; a null result becomes an empty string.
        String script;
        if (error != null) {
            // Error callback
            script = String.format(
                "window._dorrivelAndroidCallback && window._dorrivelAndroidCallback('%s', null, '%s');",
                escapeJsString(callbackID),
                escapeJsString(error)
            );
        } else {
            // Success callback
            script = String.format(
                "window._dorrivelAndroidCallback && window._dorrivelAndroidCallback('%s', '%s', null);",
                escapeJsString(callbackID),
                escapeJsString(result != null ? result : "")
            );
        }

        // Posted because this runs on a pool thread, and evaluateJavascript must be called on the
        // WebView's thread.
        webView.post(() -> {
            webView.evaluateJavascript(script, null);
        });
    }

    /**
     * Exposes the DEBUG constant so the page can switch its own debug behaviour.
     */
    @JavascriptInterface
    public boolean isDebug() {
        return DEBUG;
    }

}

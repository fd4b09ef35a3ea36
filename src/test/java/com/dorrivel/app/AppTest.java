/*
 * Base class for the Robolectric tests. Before each test it resets FileProvider and grants the
 * notification permission, registers a fake media provider, builds MainActivity, and takes out the
 * WebView and its registered DorrivelAndroid object so tests call the bridge as the page would. A
 * local HTTP server starts lazily for download tests and is stopped after each one. runUntil
 * drives the main looper while recording each newly evaluated script, and awaitJs waits on those
 * scripts. answerPermissionRequest and MediaProvider stand in for system parts the tests need.
 */
package com.dorrivel.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity and sees what its page would: the interface and the scripts sent back. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    MainActivity activity;
    WebView webView;
    DorrivelJSBridge page;
    MediaProvider media;
    private final List<String> scripts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void startApp() {
        // Host setup: FileProvider caches its roots for the process, and each test has new directories.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Granted up front so that code checking this permission before posting notifications
        // finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // "media" is the authority of MediaStore content URIs, so the bridge's MediaStore calls
        // land in this provider.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is the content frame's only child, because onCreate passes it to
        // setContentView.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = (DorrivelJSBridge) shadowOf(webView).getJavascriptInterface("DorrivelAndroid");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Serves path on 127.0.0.1 and answers its URL. */
    String serve(String path, HttpHandler handler) throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port; serve reads the real port back when
            // building the URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each test path needs its own context, because HttpServer rejects a path that is already
        // registered.
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper, collecting the scripts sent to the page, until done holds. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean ok = false;
        // There are at most 3000 rounds of about 10 ms, so the wait is about 30 s. done is checked
        // before each round, so a condition that already holds returns without running the looper.
        for (int i = 0; i < 3000 && !(ok = done.getAsBoolean()); i++) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                String last = shadowOf(webView).getLastEvaluatedJavascript();
                // Strings are compared by reference. Rereading the same last script after a task
                // that evaluated nothing adds nothing, while a new evaluation with equal text is
                // recorded again.
                if (last != null && (scripts.isEmpty() || last != scripts.get(scripts.size() - 1))) {
                    scripts.add(last);
                }
            }
            // The sleep gives background threads, such as server handlers and downloads, time to
            // post their work to the looper.
            Thread.sleep(10);
        }
        if (!ok) fail("timed out; the page got " + scripts);
    }

    /** Waits until the page got a script that contains fragment; answers it. */
    String awaitJs(String fragment) throws InterruptedException {
        runUntil(() -> scripts.stream().anyMatch(s -> s.contains(fragment)));
        // This returns the first script recorded with the fragment, so an earlier match wins over
        // later ones.
        return scripts.stream().filter(s -> s.contains(fragment)).findFirst().get();
    }

    /** Answers the open permission request the way the system does. */
    void answerPermissionRequest(int requestCode, String permission, int result) {
        // Delivers the answer through the activity's internal result path for requestPermissions,
        // so MainActivity.onRequestPermissionsResult gets the code, the one permission and its
        // result.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    static HttpHandler answer(int status, byte[] body) {
        return exchange -> {
            // A length of -1 tells HttpServer that no body follows; 0 would start a chunked body.
            // Writing the empty array then sends nothing.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    /** Host setup: Robolectric has no MediaStore, so the tests register this small one. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows are kept in insert order; a row's id is its index plus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // Ids start at 1, so the first insert answers the collection URI ending in /1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            // The selection string is ignored: args[0] is matched to relative_path and args[1] to
            // _display_name. Ids are walked from the highest, so the newest of two matching rows
            // comes first.
            for (int id = rows.size(); id >= 1; id--) {
                ContentValues row = rows.get(id - 1);
                if (args[0].equals(row.getAsString("relative_path"))
                        && args[1].equals(row.getAsString("_display_name"))) {
                    cursor.addRow(new Object[]{id});
                }
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the values into the row with the URI's id, for example to clear is_pending,
            // and always reports one row updated.
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // delete removes nothing and reports zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file depends only on the id, so Images /1 and Downloads /1 both open media-1 in
            // the cache directory.
            File file = new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }
}

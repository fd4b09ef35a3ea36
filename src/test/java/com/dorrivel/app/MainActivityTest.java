/*
 * Checks MainActivity's wiring: the start page, the WebView settings and the DorrivelAndroid
 * interface. It also checks that permission and document-picker results reach the bridge and come
 * back to the page as __tpStorageAccess and __tpAuthRestore callbacks.
 */
package com.dorrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithPageAndInterface() {
        assertNotNull(page);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("MainActivity started: page " + url + ", interface DorrivelAndroid -> "
                + page.getClass().getName() + ", package " + activity.getPackageName());
        assertEquals("file:///android_asset/index.html", url);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The package name is the one that the settings intents and the FileProvider authority are
        // checked against in the other tests.
        assertEquals("com.toolsvideo.app", activity.getPackageName());
    }

    @Test
    public void handsPermissionAndPickerResultsToTheBridge() throws Exception {
        // No request was opened first; a denial delivered with the all-files code is still routed
        // to the bridge and reported as false.
        answerPermissionRequest(DorrivelJSBridge.ALL_FILES_PERMISSION_REQUEST,
                "android.permission.WRITE_EXTERNAL_STORAGE", PackageManager.PERMISSION_DENIED);
        awaitJs("__tpStorageAccess(false)");

        page.pickAuthBackup();
        // The picker opens the document chooser under AUTH_PICK_REQUEST, the code MainActivity
        // routes to handleRestoreUri.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(DorrivelJSBridge.AUTH_PICK_REQUEST, pick.requestCode);
        File picked = File.createTempFile("picked", ".json");
        Files.write(picked.toPath(), "{\"token\":\"t1\"}".getBytes(StandardCharsets.UTF_8));
        // The picked file is given as a file: URI, and its content comes back to the page as the
        // restore data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        awaitJs("__tpAuthRestore('{\"token\":\"t1\"}',null)");

        page.pickAuthBackup();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick has no data, so MainActivity hands null to the bridge and the page gets
        // 'not_found'.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        awaitJs("__tpAuthRestore('','not_found')");
    }
}

/*
 * Hosts the page in a WebView with JavaScript and DOM storage on, and exposes a DorrivelJSBridge
 * built around a DorrivelBridge for this activity. Permission results are routed to the bridge by
 * request code. Results from the auth-backup picker are passed to the bridge as a Uri, or as null
 * when there is none.
 */
package com.dorrivel.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Start of the app: a WebView showing the start page, with DorrivelJSBridge registered as
 * "DorrivelAndroid". Permission and picker results are handed on to the bridge.
 */
public class MainActivity extends Activity {

    private DorrivelJSBridge jsBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The bridge is kept in a field so that the result callbacks below reach the same instance
        // that the page calls.
        jsBridge = new DorrivelJSBridge(new DorrivelBridge(this), webView);
        webView.addJavascriptInterface(jsBridge, "DorrivelAndroid");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array counts as denied; Android gives one when the request is
        // interrupted. Only the first permission's result is checked.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == DorrivelJSBridge.STORAGE_PERMISSION_REQUEST) {
            jsBridge.onStoragePermissionResult(granted);
        } else if (requestCode == DorrivelJSBridge.ALL_FILES_PERMISSION_REQUEST) {
            jsBridge.onAllFilesPermissionResult(granted);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DorrivelJSBridge.AUTH_PICK_REQUEST) {
            // A cancelled picker or a result without data hands null to the bridge, which the
            // tests expect to answer __tpAuthRestore('','not_found').
            jsBridge.handleRestoreUri(resultCode == RESULT_OK && data != null ? data.getData() : null);
        }
    }
}

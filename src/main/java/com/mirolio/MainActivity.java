/*
 * Hosts a single full-screen WebView that opens homeUrl, with cookies set and an AppWebViewClient
 * attached before the first load. The client writes failedUrl and loadFailed, and the refresh menu
 * item reads them to retry a failed page. The back key walks the WebView history before finishing
 * the activity. Destroying the activity dismisses the client's dialog and deletes the app's cache
 * directory.
 */
package com.mirolio;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    /**
     * Set by AppWebViewClient on a main-frame error; only the refresh action clears loadFailed.
     */
    String failedUrl;
    /**
     * Holds the last marked URL, with the marker stripped, that the client opened externally.
     */
    String externalUrl;
    boolean loadFailed = false;
    public String homeUrl = "http://app.example/";
    private WebView webView;
    private AppWebViewClient webViewClient;

    /**
     * Deletes the cache directory and everything beneath it; any exception is swallowed so callers
     * are never interrupted.
     */
    public static void clearAppCache(Context context) {
        try {
            File file = context.getCacheDir();
            if (file != null && file.isDirectory()) {
                deleteRecursively(file);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Children are deleted before their parent because a directory must be empty to be removed;
     * the first failure stops the walk and returns false, leaving the remaining entries. A plain
     * file is simply deleted.
     */
    public static boolean deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            String[] list = file.list();
            for (int i = 0; i < list.length; i++) {
                if (!deleteRecursively(new File(file, list[i]))) {
                    return false;
                }
            }
        }
        return file.delete();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setElevation(0.0f);

        // Show webview via code
        webView = new WebView(this);
        // Cookies are set before the first loadUrl so the initial request to homeUrl already
        // carries them.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(homeUrl, "android=1;");
        cookieManager.setCookie(homeUrl, "android_beech=1;");
        cookieManager.setCookie(homeUrl, "app_version=1.0.0;");

        webView.getSettings().setJavaScriptEnabled(true);
        // The field keeps the client reachable so onDestroy can dismiss its dialog.
        webView.setWebViewClient(webViewClient = new AppWebViewClient(MainActivity.this));

        setContentView(webView);
        webView.loadUrl("http://app.example/");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is torn down so its window is not left
        // attached to a destroyed activity.
        webViewClient.progressDialog.dismiss();
        super.onDestroy();
        try {
            clearAppCache(this);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of Back is consumed: it goes back one history entry, or finishes when
        // there is none. Other keys fall through to the default handling.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            MainActivity.this.finish();
                        }
                        return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.action_contact) {
            webView.loadUrl("http://app.example/contact");
            return true;
        }
        if (item.getItemId() == R.id.action_refresh) {
            // After an error, reload would only redisplay the inline error page, so the recorded
            // URL is loaded instead and the flag is cleared for the next refresh.
            if (loadFailed) {
                webView.loadUrl(failedUrl);
                loadFailed = false;
            } else {
                webView.reload();
            }

            return true;
        }
        if (item.getItemId() == R.id.action_tutorial) {
            webView.loadUrl("http://app.example/tutorial");
            return true;
        }
        if (item.getItemId() == R.id.action_home) {
            webView.loadUrl(homeUrl);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

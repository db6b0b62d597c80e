/*
 * Robolectric tests that launch MainActivity and drive its full-screen WebView through the
 * activity's menu, key and lifecycle callbacks and through the AppWebViewClient callbacks.
 * launch() builds the activity from the launcher intent and keeps the WebView, its shadow and its
 * client, so each test can call a callback directly and then read what the shadow recorded: the
 * last loaded URL or HTML, and the reload and go-back counts. The error tests also depend on state
 * the client and activity share: a main-frame failure sets activity.failedUrl and loadFailed, and
 * a later refresh consumes them.
 */
package com.mirolio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.io.File;
import java.lang.reflect.Proxy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * Shadow of the WebView; it records loadUrl, loadData, reload and goBack calls in place of
     * real page loading.
     */
    private ShadowWebView web;
    private AppWebViewClient client;

    @Before
    public void launch() {
        // The package's launch intent carries CATEGORY_LAUNCHER, which
        // launchShowsHomePageFullScreen checks on the started activity.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.mirolio");
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        activity = controller.get();
        // Assumes the WebView is the first child of the content frame; any other layout makes this
        // cast fail before every test.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = shadowOf(webView);
        // Cast to AppWebViewClient so tests can call its callbacks directly and reach its
        // progressDialog.
        client = (AppWebViewClient) web.getWebViewClient();
    }

    @Test
    public void launchShowsHomePageFullScreen() {
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        String cookies = CookieManager.getInstance().getCookie(activity.homeUrl);
        // The whole cookie string for homeUrl must match, so both the names and their order are
        // fixed.
        assertEquals("android=1; android_beech=1; app_version=1.0.0", cookies);
        assertEquals("http://app.example/", web.getLastLoadedUrl());
        assertEquals(0f, activity.getSupportActionBar().getElevation(), 0f);
    }

    @Test
    public void menuItemsLoadTheirPages() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        String[] titles = {"Home", "Contact", "Tutorial", "Refresh"};
        // Only three URLs, because the fourth item, Refresh, opens no page; urls[i] belongs to
        // menu item i.
        String[] urls = {activity.homeUrl, "http://app.example/contact", "http://app.example/tutorial"};
        // Last to first, so that Home loads after another page.
        for (int i = 2; i >= 0; i--) {
            activity.onOptionsItemSelected(menu.getItem(i));
            assertEquals(urls[i], web.getLastLoadedUrl());
        }
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
        }
    }

    @Test
    public void refreshReloadsThePage() {
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // With no failed load pending, refresh calls reload() once instead of loading a URL again.
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void backKeyGoesBackThenCloses() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        web.setCanGoBack(true);
        // A true return means the activity consumed the key by calling goBack(), so it must not
        // finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        // With no history, the key falls through to default handling, which finishes the activity;
        // the return value is not checked.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingDialogShowsWhileThePageLoads() {
        client.onPageStarted(webView, activity.homeUrl, null);
        // The message includes a trailing space after the two dots.
        assertEquals("Loading.. ", shadowOf(client.progressDialog).getMessage());
        assertTrue(client.progressDialog.isShowing());
        client.onPageFinished(webView, activity.homeUrl);
        assertFalse(client.progressDialog.isShowing());
    }

    @Test
    public void errorsShowErrorPageAndRefreshRetries() {
        // The four-argument overload reports the failing URL directly, and its numeric code shows
        // up in the error page as text.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://app.example/a");
        assertErrorPage("-2", "net::ERR_NAME_NOT_RESOLVED", "http://app.example/a");
        WebResourceError timeout = new WebResourceError() {
            public int getErrorCode() { return -8; }
            public CharSequence getDescription() { return "net::ERR_TIMED_OUT"; }
        };
        client.onReceivedError(webView, request("http://app.example/b", true), timeout);
        assertErrorPage("-8", "net::ERR_TIMED_OUT", "http://app.example/b");
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        client.onReceivedHttpError(webView, request("http://app.example/missing", true), notFound);
        assertErrorPage("404", "Not Found", "http://app.example/missing");
        // Requests with mainFrame false stand for subresources; their failures leave the error
        // page and failedUrl from the last main-frame error unchanged.
        client.onReceivedError(webView, request("http://app.example/logo.png", false), timeout);
        client.onReceivedHttpError(webView, request("http://app.example/logo.png", false), notFound);
        assertErrorPage("404", "Not Found", "http://app.example/missing");

        // After a failure, refresh loads failedUrl again instead of calling reload(), and clears
        // loadFailed.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals("http://app.example/missing", web.getLastLoadedUrl());
        assertFalse(activity.loadFailed);
        assertEquals(0, web.getReloadInvocations());
    }

    @Test
    public void linksAreRouted() {
        assertEquals(Intent.ACTION_VIEW + " http://other.example/page 0", route("http://other.example/page#IGH-Extreme"));
        assertEquals(Intent.ACTION_SENDTO + " mailto:info@app.example " + Intent.FLAG_ACTIVITY_NEW_TASK,
                route("mailto:info@app.example"));
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.mirolio 0", route("market://details?id=com.mirolio"));
        // A link on the app's own host starts no activity; the client loads it in the WebView and
        // shows the loading dialog.
        assertNull(route("http://app.example/page"));
        assertEquals("http://app.example/page", web.getLastLoadedUrl());
        assertTrue(client.progressDialog.isShowing());
        // No app can open these now.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With no activity able to handle them, these links start nothing, yet route still
        // requires shouldOverrideUrlLoading to return true.
        assertNull(route("market://details?id=com.mirolio"));
        assertNull(route("mailto:info@app.example"));
    }

    @Test
    public void closingDeletesTheCache() throws Exception {
        File cached = new File(activity.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        // Destroying the activity is what deletes files in the cache directory.
        controller.pause().stop().destroy();
        assertFalse(cached.exists());
    }

    /** The action, data and flags of the activity that following url starts, or null. */
    private String route(String url) {
        // Every URL is reported as handled, including app-host links that the client loads itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getAction() + " " + started.getDataString() + " " + started.getFlags();
    }

    private void assertErrorPage(String code, String description, String url) {
        String page = web.getLastLoadData().data;
        // The page is the failure message, so a mismatch prints the whole generated HTML.
        assertTrue(page, page.contains("<b>Error code:</b> " + code + " <br><b>Error description:</b> " + description + "</p>"));
        assertEquals(url, activity.failedUrl);
        assertTrue(activity.loadFailed);
    }

    /** A request for url, as the WebView hands it to the client. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed URL and every other method with mainFrame,
        // which is what isForMainFrame needs.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }
}

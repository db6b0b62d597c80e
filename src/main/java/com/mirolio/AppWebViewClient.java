/*
 * Drives the page lifecycle of MainActivity's WebView. A reused modal progress dialog is shown
 * when a page starts and dismissed when it finishes. Main-frame network and HTTP errors all go to
 * one handler, which replaces the page with an inline error message and records the failing URL on
 * the activity. Link clicks are sent either to external apps or back into the same WebView. The
 * activity's failedUrl and loadFailed fields are the state shared with its refresh menu action.
 */
package com.mirolio;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AppWebViewClient extends WebViewClient {
    final MainActivity activity;
    /**
     * One dialog instance serves every load; it is built with the activity as its context, and the
     * activity dismisses it in onDestroy.
     */
    final ProgressDialog progressDialog;

    AppWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.progressDialog = new ProgressDialog(mainActivity);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // Guarded so that a finish callback arriving with no dialog on screen does nothing.
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        this.progressDialog.setMessage("Loading.. ");
        // Touching outside cannot close the dialog, so it stays up until onPageFinished dismisses
        // it.
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // Replaces the current page with an inline HTML message that includes errorCode and
        // description as given.
        webView.loadData("<html><head><meta charset='utf-8' /><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1.0, user-scalable=no' /></head><body><div class='container' style='margin: 5px auto; padding: 20px; font-family: sans-serif;'><h1 style='margin-top: 0; margin-bottom: 0;'>Error</h1><p style='margin-top: 0; margin-bottom: 0; font-size: 13px;'>Unable to load data. Please check your network connection or try restarting the app and if that doesn't work, please contact us! <br><br><b>Error code:</b> " + errorCode + " <br><b>Error description:</b> " + description + "</p></div></body></html>", "text/html", null);
        // Recording the URL and setting the flag lets the activity's refresh action retry the real
        // page instead of reloading this error page.
        this.activity.failedUrl = failingUrl;
        this.activity.loadFailed = true;
    }

    @Override
    @TargetApi(23)
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Only main-frame failures are shown; failures of sub-resources such as images or scripts
        // go to the superclass only.
        if (webResourceRequest.isForMainFrame()) {
            onReceivedError(webView, webResourceError.getErrorCode(), webResourceError.getDescription().toString(), webResourceRequest.getUrl().toString());
        }
        super.onReceivedError(webView, webResourceRequest, webResourceError);
    }

    @Override
    @TargetApi(21)
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        if (webResourceRequest.isForMainFrame()) {
            // The HTTP status stands in as the error code and the reason phrase as the
            // description, so a 404 on the main frame shows error code 404.
            onReceivedError(webView, webResourceResponse.getStatusCode(), webResourceResponse.getReasonPhrase(), webResourceRequest.getUrl().toString());
        }
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (url.endsWith("#IGH-Extreme")) {
            this.activity.externalUrl = url.replaceAll("#IGH-Extreme", "");
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.activity.externalUrl)));
        } else if (url.startsWith("mailto:")) {
            // ACTION_SENDTO hands the mailto address to an email app; if none is installed, the
            // exception is caught and the click has no effect.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                this.activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        } else if (url.startsWith("market://")) {
            try {
                // Store links are opened the same way, and also do nothing when no app can handle
                // them.
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
            }
        } else {
            // Any other URL stays in this WebView, with the dialog shown right away rather than
            // waiting for onPageStarted.
            this.progressDialog.show();
            webView.loadUrl(url);
        }
        // Returning true in every branch tells the WebView the navigation was handled here, so it
        // does not load the URL itself.
        return true;
    }
}

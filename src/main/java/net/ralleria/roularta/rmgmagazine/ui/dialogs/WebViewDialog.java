/*
 * Shows one URL in a WebView that fills a full-screen dialog with no action bar, with JavaScript
 * enabled. onStart and onStop set and clear the URL in RMGApplication, so that value is non-null
 * only while the dialog is started.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatDialog;

import net.ralleria.roularta.rmgmagazine.RMGApplication;

/**
 * A full-screen web page. While it shows, RMGApplication knows its URL, so that a restarted home
 * screen opens it again.
 */
public class WebViewDialog extends AppCompatDialog {
    private final String url;

    public WebViewDialog(Context context, String url) {
        super(context, android.R.style.Theme_Material_Light_NoActionBar);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links that the page follows inside this WebView, instead of
        // passing them to a browser app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        RMGApplication.getInstance().setCurrentlyShowedUrl(url);
    }

    @Override
    protected void onStop() {
        // Null tells RMGApplication that no web page is showing any more.
        RMGApplication.getInstance().setCurrentlyShowedUrl(null);
        super.onStop();
    }
}

/*
 * Shows one web address given in the intent in a full-screen WebView.
 */
package com.allalin.articlelibrary.ui.activities.browser;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.allalin.articlelibrary.ui.TWXNavigator;

/**
 * The in-app browser: one WebView on the given address.
 */
public class TWXBrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With a WebViewClient set, links the user follows load in this view rather than in
        // another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(TWXNavigator.EXTRA_URL));
    }
}

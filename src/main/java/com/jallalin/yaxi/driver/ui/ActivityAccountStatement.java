/*
 * Builds a WebView in code as the whole content view instead of inflating a layout.
 */
package com.jallalin.yaxi.driver.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.jallalin.yaxi.driver.BaseActivity;

/**
 * Shows the page in the "html" extra under the "title" extra.
 */
public class ActivityAccountStatement extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        WebView webView = new WebView(this);
        setContentView(webView);
        // With a null base URL the page loads against about:blank, so relative links in the HTML
        // don't point at any server.
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra("html"), "text/html", "UTF-8", null);
    }
}

/*
 * Full-screen web view that loads the configured info page and keeps navigation inside the app.
 */
package com.soldezo.message;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        WebView webView = findViewById(R.id.webView);
        webView.loadUrl(Config.webView);
        webView.setWebChromeClient(new WebChromeClient());
        // Without a WebViewClient, link clicks would be handed to an external browser.
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        //支援變焦
        // 建置可縮放收參數
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Overview mode together with a wide viewport starts the page zoomed out to fit the screen
        // width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
    }
}

package com.jaltevia.lms.mobile;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The portal screen: the Lumina LMS web portal in a WebView.
 */
public class MainActivity extends Activity {

    private WebView webView;
    private ProgressBar loadingBar;
    private View errorState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.web_view);
        loadingBar = findViewById(R.id.loading_bar);
        errorState = findViewById(R.id.error_state);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // http and https links stay in the WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                loadingBar.setProgress(newProgress);
                loadingBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });

        if (ServerConfig.hasServerUrl(this)) {
            loadServer();
        } else {
            showError(R.string.no_server_title, R.string.no_server_message);
            getActionBar().setSubtitle(R.string.subtitle_not_configured);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void loadServer() {
        String url = ServerConfig.getServerUrl(this);
        getActionBar().setSubtitle(Uri.parse(url).getHost());
        errorState.setVisibility(View.GONE);
        webView.loadUrl(url);
    }

    private void showError(int title, int message) {
        ((TextView) findViewById(R.id.error_title)).setText(title);
        ((TextView) findViewById(R.id.error_message)).setText(message);
        errorState.setVisibility(View.VISIBLE);
    }
}

/*
 * Shows the configured portal in a WebView and handles what the page can't do by itself: non-web
 * links, file picking, downloads and load failures. onCreate wires the WebViewClient,
 * WebChromeClient and download listener. It then either loads the saved server URL through
 * loadServer, or shows the no-server error and opens the setup dialog. The error overlay is shared
 * state: showError shows it, while loadServer and the retry button hide it. filePathCallback holds
 * the page's pending upload request from onShowFileChooser until onActivityResult answers it. An
 * update check runs at start when AppUpdateManager allows it, and again on demand from the menu.
 */
package com.jaltevia.lms.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

/**
 * The portal screen: the Lumina LMS web portal in a WebView.
 */
public class MainActivity extends Activity {

    /**
     * onActivityResult ignores any result that arrives with a different request code.
     */
    private static final int FILE_CHOOSER_REQUEST = 1;

    private WebView webView;
    private ProgressBar loadingBar;
    private View errorState;
    /**
     * Set only once the chooser activity has started, and cleared after one answer, so a later
     * result can't be delivered to the page twice.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.web_view);
        loadingBar = findViewById(R.id.loading_bar);
        errorState = findViewById(R.id.error_state);
        // The overlay is hidden before the reload; if the reload fails again, onReceivedError
        // shows it again.
        findViewById(R.id.retry_button).setOnClickListener(v -> {
            errorState.setVisibility(View.GONE);
            webView.reload();
        });
        findViewById(R.id.change_server_button).setOnClickListener(v -> showServerDialog(false));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The String forms: WebView calls them for every link, and only for main-frame errors.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links stay in the WebView; mailto:, tel: and others go to an app.
                if (URLUtil.isNetworkUrl(url)) {
                    // Returning false lets the WebView load the link itself.
                    return false;
                }
                openExternal(url);
                return true;
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error code and description are ignored, so every main-frame failure shows
                // the same connection message.
                showError(R.string.connection_error_title, R.string.connection_error_message);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the page instead of proceeding past the certificate error, so
                // nothing loads and only the SSL message is shown.
                handler.cancel();
                showError(R.string.ssl_error_title, R.string.ssl_error_message);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                loadingBar.setProgress(newProgress);
                // Progress 40 shows the bar at 40 percent; 100 hides it.
                loadingBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                try {
                    startActivityForResult(Intent.createChooser(params.createIntent(),
                            getString(R.string.choose_file)), FILE_CHOOSER_REQUEST);
                    // Assigned only after the chooser starts. If no app can pick a file, the catch
                    // answers the callback with null right away, so the page isn't left waiting.
                    filePathCallback = callback;
                } catch (ActivityNotFoundException e) {
                    callback.onReceiveValue(null);
                    toast(getText(R.string.cannot_open_file_picker));
                }
                // Returning true tells the WebView the app owns this request and will answer the
                // callback.
                return true;
            }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // The Content-Disposition filename wins when present, so "attachment;
            // filename=\"notes.pdf\"" saves as notes.pdf.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            // DownloadManager makes its own HTTP request, so the WebView's cookies and user agent
            // for that URL are copied in to fetch as the same session.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                    .addRequestHeader("User-Agent", userAgent)
                    .setDescription(getString(R.string.download_description))
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            toast(getText(R.string.download_started));
        });

        // Without a saved URL nothing is loaded: the overlay explains why, and the setup dialog
        // (with a Close button) asks for one.
        if (ServerConfig.hasServerUrl(this)) {
            loadServer();
        } else {
            showError(R.string.no_server_title, R.string.no_server_message);
            getActionBar().setSubtitle(R.string.subtitle_not_configured);
            showServerDialog(true);
        }
        // fromMenu is false here, so the start-up check reports only an available update, never
        // "none" or a failure.
        if (AppUpdateManager.shouldCheckForUpdate(this)) {
            checkForUpdate(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item returns true; unknown ids fall through to the superclass.
        int id = item.getItemId();
        if (id == R.id.action_home) {
            loadServer();
        } else if (id == R.id.action_refresh) {
            webView.reload();
        } else if (id == R.id.action_open_browser) {
            // Nothing is loaded in the no-server state.
            openExternal(Objects.toString(webView.getUrl(), ""));
        } else if (id == R.id.action_change_server) {
            showServerDialog(false);
        } else if (id == R.id.action_check_update) {
            checkForUpdate(true);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null callback means no chooser is pending, for example because the request was already
        // answered.
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) {
            return;
        }
        // One file, as WebView's own FileChooserParams.parseResult reads the result.
        Uri picked = resultCode == RESULT_OK && data != null ? data.getData() : null;
        // A cancelled pick or a result without data sends null, which the page takes as no file
        // chosen.
        filePathCallback.onReceiveValue(picked == null ? null : new Uri[] {picked});
        filePathCallback = null;
    }

    private void checkForUpdate(boolean fromMenu) {
        // The callbacks come on AppUpdateManager's thread.
        AppUpdateManager.checkForUpdate(this, new AppUpdateManager.UpdateCallback() {
            @Override
            public void onUpdateAvailable(String version, String downloadUrl, String releaseNotes) {
                // Dialogs must be built on the UI thread, hence the hop from AppUpdateManager's
                // thread.
                runOnUiThread(() -> AppUpdateManager.showUpdateDialog(MainActivity.this, version, downloadUrl, releaseNotes));
            }

            // The check at start stays silent.
            @Override
            public void onNoUpdateAvailable() {
                // toast posts to the UI thread itself, so it can be called from this thread
                // directly.
                if (fromMenu) toast("No update available");
            }

            @Override
            public void onError(String error) {
                if (fromMenu) toast("Update check failed: " + error);
            }
        });
    }

    private void toast(CharSequence text) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so any
        // thread may call this.
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    private void showServerDialog(boolean setup) {
        View view = getLayoutInflater().inflate(R.layout.dialog_server_url, null);
        EditText input = view.findViewById(R.id.server_url_input);
        // The field starts with the current URL, so editing it changes the server rather than
        // retyping it.
        input.setText(ServerConfig.getServerUrl(this));
        new AlertDialog.Builder(this)
                .setTitle(setup ? R.string.setup_server_title : R.string.change_server_title)
                .setView(view)
                .setPositiveButton(R.string.save_server_button, (dialog, which) -> {
                    String rawUrl = input.getText().toString();
                    // An empty normalized form (blank text, or a scheme with no host) is rejected:
                    // nothing is saved, and the dialog has already closed.
                    if (ServerConfig.normalizeUrl(rawUrl).isEmpty()) {
                        toast(getText(R.string.invalid_server_url));
                        return;
                    }
                    ServerConfig.saveServerUrl(this, rawUrl);
                    loadServer();
                })
                .setNegativeButton(setup ? R.string.close_button : R.string.cancel_button, null)
                .show();
    }

    /**
     * A link no app resolves, including the empty string used when no page is loaded, ends in a
     * toast instead of a crash.
     */
    private void openExternal(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            toast(getText(R.string.cannot_open_link));
        }
    }

    private void loadServer() {
        String url = ServerConfig.getServerUrl(this);
        // Only the host goes in the subtitle, not the scheme or path.
        getActionBar().setSubtitle(Uri.parse(url).getHost());
        // Any earlier error is hidden before the new load starts.
        errorState.setVisibility(View.GONE);
        webView.loadUrl(url);
    }

    private void showError(int title, int message) {
        ((TextView) findViewById(R.id.error_title)).setText(title);
        ((TextView) findViewById(R.id.error_message)).setText(message);
        errorState.setVisibility(View.VISIBLE);
    }
}

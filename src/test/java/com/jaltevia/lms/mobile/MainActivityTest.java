/*
 * Checks MainActivity's wiring under Robolectric by calling the shadowed WebView's clients and
 * listeners directly instead of loading real pages. Each test starts from a freshly set-up
 * activity. The assertions expect a server URL already configured, so onCreate loads it and shows
 * no setup dialog. The tests cover the portal load and progress bar, the server dialog and URL
 * normalization, the error overlay, link and menu routing, downloads and file uploads.
 */
package com.jaltevia.lms.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.*;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;

    @Before
    public void launch() {
        // setupActivity runs onCreate through resume and also creates the options menu that later
        // clicks rely on.
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.web_view);
        web = shadowOf(webView);
    }

    @Test
    public void opensThePortal() {
        assertEquals("https://portal.example/", web.getLastLoadedUrl());
        assertEquals("portal.example", activity.getActionBar().getSubtitle());
        // Five is the item count in main_menu.
        assertEquals(5, shadowOf(activity).getOptionsMenu().size());
        View loadingBar = activity.findViewById(R.id.loading_bar);
        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, loadingBar.getVisibility());
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, loadingBar.getVisibility());
    }

    @Test
    public void changesTheServerAndRejectsBlankInput() {
        shadowOf(activity).clickMenuItem(R.id.action_change_server);
        // Three spaces normalize to empty, so the save is refused with a toast and the stored URL
        // stays as it was.
        saveInDialog("   ");
        assertEquals("Enter a valid server URL", ShadowToast.getTextOfLatestToast());
        assertEquals("https://portal.example/", ServerConfig.getServerUrl(activity));

        // The overlay's button opens the same dialog as the menu item, both passing setup as
        // false.
        activity.findViewById(R.id.change_server_button).performClick();
        saveInDialog("lms.school.edu/LMS");
        assertEquals("http://lms.school.edu/LMS/", web.getLastLoadedUrl());
        assertEquals("lms.school.edu", activity.getActionBar().getSubtitle());
    }

    @Test
    public void normalizesServerUrls() {
        assertEquals("http://lms.school.edu/", ServerConfig.normalizeUrl("  lms.school.edu "));
        assertEquals("https://lms.school.edu/LMS/", ServerConfig.normalizeUrl("https://lms.school.edu/LMS"));
        assertEquals("", ServerConfig.normalizeUrl(null));
        assertEquals("", ServerConfig.normalizeUrl("http://"));
        assertEquals("Https://a.b/", ServerConfig.normalizeUrl("Https://a.b"));
    }

    private void saveInDialog(String typed) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Both entry points pass setup as false, hence this title.
        assertEquals("Change server", shadowOf(dialog).getTitle());
        EditText input = dialog.findViewById(R.id.server_url_input);
        assertEquals("https://portal.example/", input.getText().toString());
        input.setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs anything posted through runOnUiThread, such as the invalid-URL toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsLoadFailuresAndRetries() {
        View errorState = activity.findViewById(R.id.error_state);
        TextView errorTitle = activity.findViewById(R.id.error_title);
        // The arguments don't matter; any main-frame error shows the connection title.
        web.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", "");
        assertEquals("Connection error", errorTitle.getText().toString());
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, errorState.getVisibility());
        // One retry means the overlay was hidden and exactly one reload was issued.
        assertEquals(1, web.getReloadInvocations());

        SslErrorHandler handler = new SslErrorHandler();
        web.getWebViewClient().onReceivedSslError(webView, handler, null);
        // After the retry hid the overlay, the SSL error must cancel the handler and show the
        // overlay again with its own title.
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals(View.VISIBLE, errorState.getVisibility());
        assertEquals("Secure connection failed", errorTitle.getText().toString());
    }

    @Test
    public void menuAndLinksLeaveTheAppWhereAnAppTakesThem() {
        ShadowActivity shadow = shadowOf(activity);
        // The shadow records loadUrl, so getUrl returns this page and "open in browser" must send
        // exactly it.
        webView.loadUrl("https://portal.example/course/7");
        shadow.clickMenuItem(R.id.action_open_browser);
        assertEquals("https://portal.example/course/7", shadow.getNextStartedActivity().getDataString());
        shadow.clickMenuItem(R.id.action_refresh);
        assertEquals(1, web.getReloadInvocations());
        shadow.clickMenuItem(R.id.action_home);
        assertEquals("https://portal.example/", web.getLastLoadedUrl());

        WebViewClient client = web.getWebViewClient();
        // A web link stays in the WebView (false), while mailto is sent out as an ACTION_VIEW
        // intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://portal.example/page"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:office@school.edu"));
        assertEquals("mailto:office@school.edu", shadow.getNextStartedActivity().getDataString());
        // With activity checking on, a start that resolves to nothing throws
        // ActivityNotFoundException, which drives openExternal's toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "tel:5550100");
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void queuesDownloadsWithCookiesAndUserAgent() {
        String url = "https://portal.example/files/get.php?id=3";
        CookieManager.getInstance().setCookie(url, "sid=abc");
        // The content length of 120 is passed but never used by the listener.
        web.getDownloadListener().onDownloadStart(url, "LuminaTest/1",
                "attachment; filename=\"notes.pdf\"", "application/pdf", 120);
        // Index 0 is the first and only request queued in this test.
        ShadowRequest request = shadowOf(shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0));
        assertEquals("Downloading file", request.getDescription());
        // The file goes under the public Download directory, named from Content-Disposition.
        assertTrue(request.getDestination().getPath().endsWith("/Download/notes.pdf"));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "LuminaTest/1")));
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadsThePickedFileAndNoneWithoutPicker() {
        // A one-element array lets the lambda record what the page would receive.
        Uri[][] sent = new Uri[1][];
        ValueCallback<Uri[]> callback = files -> sent[0] = files;
        // Only createIntent is called by the activity; the other methods just satisfy the abstract
        // class.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return null; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
        web.getWebChromeClient().onShowFileChooser(webView, callback, params);
        // The started intent is the chooser wrapper, whose title comes from the choose_file
        // string.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Choose file", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Uri picked = Uri.parse("content://docs/1");
        // receiveResult routes the result to onActivityResult with the matching request code.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, sent[0]);

        // With no picker app, the chooser fails to start, so the callback gets null immediately
        // and a toast explains why.
        shadowOf(activity.getApplication()).checkActivities(true);
        web.getWebChromeClient().onShowFileChooser(webView, callback, params);
        assertNull(sent[0]);
        assertEquals("No app can pick a file", ShadowToast.getTextOfLatestToast());
    }
}

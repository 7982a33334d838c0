/*
 * Checks a JSON endpoint for a newer build, offers it in a dialog, downloads the APK and passes it
 * to the system installer once its package name and signing certificates match the running app.
 * checkForUpdate and downloadAndInstall each do their network work on a new thread. checkForUpdate
 * reports through UpdateCallback from that thread, and the dialog's Update Now button leads into
 * downloadAndInstall. A private preferences file, shared by the helper methods, holds the last
 * check time and a version name the user chose to skip.
 */
package com.jaltevia.lms.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * AppUpdateManager handles checking for app updates from the LMS API,
 * downloading the APK, and prompting the user to install it.
 */
public class AppUpdateManager {

    private static final String UPDATE_API_URL = "https://portal.example/api/app_update.php";
    private static final String PREFS_NAME = "lumina_update_prefs";
    private static final String KEY_LAST_UPDATE_CHECK = "last_update_check";
    /**
     * Holds a version name string, not a version code, so it is matched against the server's
     * version field.
     */
    private static final String KEY_SKIP_VERSION = "skip_version";
    /**
     * 86,400,000 ms; shouldCheckForUpdate needs strictly more than this to have passed since the
     * last saved check.
     */
    private static final long UPDATE_CHECK_INTERVAL = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * These methods are called on the background thread started by checkForUpdate, so implementers
     * must switch to the UI thread before touching views.
     */
    public interface UpdateCallback {
        void onUpdateAvailable(String version, String downloadUrl, String releaseNotes);
        void onNoUpdateAvailable();
        void onError(String error);
    }

    /**
     * Check for app updates from the API.
     */
    public static void checkForUpdate(Context context, UpdateCallback callback) {
        // Keeps network I/O off the calling thread; the thread is not tracked, so overlapping
        // calls each run their own request.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(UPDATE_API_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connecting and reading each get ten seconds; a timeout surfaces as an exception
                // and goes to onError.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Accept", "application/json");

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line breaks, which the JSON parser does not need.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    JSONObject response = new JSONObject(sb.toString());
                    if (response.optString("status", "").equals("success")) {
                        // data, version and downloadUrl are required, because getJSONObject and
                        // getString throw when they are absent, ending in onError; releaseNotes
                        // and versionCode are optional.
                        JSONObject data = response.getJSONObject("data");
                        String latestVersion = data.getString("version");
                        String downloadUrl = data.getString("downloadUrl");
                        String releaseNotes = data.optString("releaseNotes", "");
                        // Without versionCode the current code is used, which fails the
                        // greater-than test below, so no update is reported.
                        int latestVersionCode = data.optInt("versionCode", BuildConfig.VERSION_CODE);

                        // Save check time
                        saveLastCheckTime(context);

                        // Check if current version is outdated
                        if (latestVersionCode > BuildConfig.VERSION_CODE) {
                            // Check if user skipped this version
                            String skipped = getSkippedVersion(context);
                            // Only an exact match of the skipped version name suppresses the
                            // offer. For example, with "1.0.4" skipped and the server sending
                            // versionCode 5, version "1.0.4" gives no update, but "1.0.5" is
                            // offered again.
                            if (skipped != null && skipped.equals(latestVersion)) {
                                callback.onNoUpdateAvailable();
                            } else {
                                callback.onUpdateAvailable(latestVersion, downloadUrl, releaseNotes);
                            }
                        } else {
                            callback.onNoUpdateAvailable();
                        }
                    } else {
                        // A non-success status leaves the last check time unsaved, so
                        // shouldCheckForUpdate keeps returning true.
                        callback.onError("Invalid API status");
                    }
                } else {
                    // Any status other than 200 is reported with its code, for example "HTTP 404".
                    callback.onError("HTTP " + responseCode);
                }
            } catch (Exception e) {
                // Parse, I/O and timeout failures all arrive here, as does an exception thrown by
                // a callback inside the try.
                callback.onError(e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Download and install the APK update.
     */
    public static void downloadAndInstall(Context context, String downloadUrl, String version) {
        // Every failure path casts context to MainActivity to post a Toast on the UI thread, so
        // callers must pass that activity.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // The timeouts are longer than the check's (30 s connect, 60 s read) to allow for
                // a large APK; the read timeout applies to each read, not to the whole download.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Save APK to the app-specific downloads directory
                    String fileName = "Lumina-" + version + ".apk";
                    // For example, version "1.0.4" gives Lumina-1.0.4.apk in the app's external
                    // downloads directory; an existing file with that name is overwritten.
                    File file = new File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), fileName);
                    
                    // Both streams are closed before the signature check, so the archive is fully
                    // written when the package manager reads it.
                    try (FileOutputStream fos = new FileOutputStream(file);
                         InputStream is = conn.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                        }
                    }

                    // Install the APK only if it is this app, signed with the same certificate
                    if (matchesInstalledPackage(context, file)) {
                        installApk(context, file);
                    } else {
                        // The rejected file is removed so it does not stay in the downloads
                        // directory.
                        file.delete();
                        ((MainActivity) context).runOnUiThread(() ->
                                Toast.makeText(context, "Download failed: package signature mismatch", Toast.LENGTH_LONG).show());
                    }
                } else {
                    ((MainActivity) context).runOnUiThread(() ->
                            Toast.makeText(context, "Download failed: HTTP " + responseCode, Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
                ((MainActivity) context).runOnUiThread(() ->
                        Toast.makeText(context, "Download error: " + e.getMessage(), Toast.LENGTH_LONG).show());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Check that the downloaded APK has this app's package name and signing certificates.
     */
    @SuppressWarnings("deprecation")
    private static boolean matchesInstalledPackage(Context context, File file) {
        try {
            PackageManager pm = context.getPackageManager();
            // GET_SIGNATURES reads the archive's certificates; a null result means the file could
            // not be parsed as a package.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            // The running app's own certificates are the reference; an empty list fails rather
            // than matching an empty archive list.
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Set equality ignores order and duplicates, so both sides must carry exactly the same
            // distinct certificates; an archive with one extra certificate fails.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            // Any failure while reading either package counts as a mismatch.
            return false;
        }
    }

    /**
     * Install the downloaded APK.
     */
    private static void installApk(Context context, File file) {
        try {
            // The authority must match a FileProvider registered under the package name plus
            // ".fileprovider" whose paths cover this file; otherwise getUriForFile throws and the
            // Toast below is shown.
            Uri apkUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Without this read grant the installer cannot open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Needed when starting an activity from a Context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            ((MainActivity) context).runOnUiThread(() ->
                    Toast.makeText(context, "Install error: " + e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Skip the current update version.
     */
    public static void skipVersion(Context context, String version) {
        // Overwrites any earlier skipped version, so only one version is skipped at a time.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_SKIP_VERSION, version).apply();
    }

    /**
     * Show the update dialog.
     */
    public static void showUpdateDialog(Context context, String version, String downloadUrl, String releaseNotes) {
        StringBuilder message = new StringBuilder();
        message.append("Version ").append(version).append(" is available.\n\n");
        // releaseNotes must be non-null; the check supplies "" when the field is absent, which
        // omits the What's new section.
        if (!releaseNotes.isEmpty()) {
            message.append("What's new:\n").append(releaseNotes).append("\n\n");
        }
        message.append("Would you like to update now?");

        // Must be called from the UI thread with a Context that can host a dialog.
        new AlertDialog.Builder(context)
                .setTitle("Update Available")
                .setMessage(message.toString())
                .setPositiveButton("Update Now", (dialog, which) -> {
                    // Starts the download thread; the dialog closes as soon as the button is
                    // pressed.
                    downloadAndInstall(context, downloadUrl, version);
                })
                .setNegativeButton("Later", null)
                .setNeutralButton("Skip", (dialog, which) -> {
                    skipVersion(context, version);
                })
                .setCancelable(true)
                .show();
    }

    private static void saveLastCheckTime(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putLong(KEY_LAST_UPDATE_CHECK, System.currentTimeMillis()).apply();
    }

    /**
     * Returns null when nothing was skipped, which the caller treats as no match.
     */
    private static String getSkippedVersion(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SKIP_VERSION, null);
    }

    public static boolean shouldCheckForUpdate(Context context) {
        long lastCheck = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_LAST_UPDATE_CHECK, 0);
        // A missing check time defaults to 0, so the first call returns true; after that, a check
        // saved 25 hours ago gives true and one saved 23 hours ago gives false.
        return (System.currentTimeMillis() - lastCheck) > UPDATE_CHECK_INTERVAL;
    }
}

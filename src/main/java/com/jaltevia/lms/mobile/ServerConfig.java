/*
 * Stores the LMS server URL in private preferences, normalizing it on save, and falls back to the
 * normalized build default when nothing usable is saved.
 */
package com.jaltevia.lms.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Centralized storage for the Lumina LMS server URL used by the wrapper.
 */
public final class ServerConfig {
    private static final String PREFS_NAME = "lumina_mobile_prefs";
    private static final String KEY_SERVER_URL = "server_url";

    private ServerConfig() {
        // Prevent instantiation.
    }

    @NonNull
    public static String getServerUrl(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedUrl = preferences.getString(KEY_SERVER_URL, "");
        // An empty saved string, which is what null or blank input is stored as, counts as
        // unsaved.
        if (!TextUtils.isEmpty(savedUrl)) {
            return savedUrl;
        }
        return normalizeUrl(BuildConfig.DEFAULT_SERVER_URL);
    }

    public static boolean hasServerUrl(@NonNull Context context) {
        // True whenever the default URL normalizes to a non-empty value, even if the user saved
        // nothing.
        return !TextUtils.isEmpty(getServerUrl(context));
    }

    public static void saveServerUrl(@NonNull Context context, @Nullable String rawUrl) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(KEY_SERVER_URL, normalizeUrl(rawUrl)).apply();
    }

    @NonNull
    public static String normalizeUrl(@Nullable String rawUrl) {
        if (rawUrl == null) {
            return "";
        }

        String normalized = rawUrl.trim();
        if (normalized.isEmpty()) {
            return "";
        }

        if (!normalized.regionMatches(true, 0, "http://", 0, 7) && !normalized.regionMatches(true, 0, "https://", 0, 8)) {
            normalized = "http://" + normalized;
        }

        Uri uri = Uri.parse(normalized);
        // Input with no parsable host returns "" instead of a malformed URL.
        if (uri.getScheme() == null || TextUtils.isEmpty(uri.getHost())) {
            return "";
        }

        if (!normalized.endsWith("/")) {
            normalized = normalized + "/";
        }
        return normalized;
    }
}

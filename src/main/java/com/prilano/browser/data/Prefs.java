/*
 * Stores the browser's home URL, search URL template, auto-fullscreen video flag and clear-on-exit
 * flag in the private "syno_browser_prefs" file, whose "search_url" key SearchEngines also reads
 * and writes. Getters return a built-in default only while a key is unset, and setters write with
 * apply. The constructor runs the legacy-host migration before any getter can be called.
 */
package com.prilano.browser.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public final class Prefs {
    private static final String KEY_HOME    = "home_url";
    private static final String KEY_SEARCH  = "search_url";
    private static final String KEY_AUTO_FULLSCREEN = "auto_fullscreen_video";
    private static final String KEY_CLEAR_EXIT = "clear_on_exit";
    private static final String KEY_SEARCH_HOST_MIGRATED = "synosearch_host_migrated";
    private final SharedPreferences prefs;
    public Prefs(@NonNull Context context) {
        this.prefs = context.getApplicationContext()
            .getSharedPreferences("syno_browser_prefs", Context.MODE_PRIVATE);
        migrateLegacySearchHost();
    }

    // One-time migration: a stored home or search URL on the legacy search
    // host is replaced by the current default, then the step is marked done.
    private void migrateLegacySearchHost() {
        // Once the flag is set, stored URLs are never rewritten again, even if a later setter
        // stores a legacy-host URL.
        if (prefs.getBoolean(KEY_SEARCH_HOST_MIGRATED, false)) return;
        SharedPreferences.Editor e = prefs.edit();
        String home = prefs.getString(KEY_HOME, null);
        if (home != null && home.contains("old-search.example")) {
            e.putString(KEY_HOME, "https://search.example/");
        }
        String search = prefs.getString(KEY_SEARCH, null);
        if (search != null && search.contains("old-search.example")) {
            e.putString(KEY_SEARCH, "https://search.example/search?q=");
        }
        // The flag is written even when neither URL matched, so an unset or already-current value
        // still counts as migrated.
        e.putBoolean(KEY_SEARCH_HOST_MIGRATED, true).apply();
    }

    public @NonNull String getHomeUrl() {
        return prefs.getString(KEY_HOME, "https://search.example/");
    }
    public @NonNull String getSearchUrl() {
        return prefs.getString(KEY_SEARCH, "https://search.example/search?q=");
    }
    public boolean getAutoFullscreenVideo() {
        // Video goes fullscreen automatically unless the user has turned it off.
        return prefs.getBoolean(KEY_AUTO_FULLSCREEN, true);
    }
    public boolean getClearHistoryOnExit() {
        return prefs.getBoolean(KEY_CLEAR_EXIT, false);
    }

    public void setHomeUrl(@NonNull String v)   { prefs.edit().putString(KEY_HOME, v.trim()).apply(); }
    public void setSearchUrl(@NonNull String v) { prefs.edit().putString(KEY_SEARCH, v.trim()).apply(); }
    public void setAutoFullscreenVideo(boolean v) {
        prefs.edit().putBoolean(KEY_AUTO_FULLSCREEN, v).apply();
    }
    public void setClearHistoryOnExit(boolean v) {
        prefs.edit().putBoolean(KEY_CLEAR_EXIT, v).apply();
    }
}

/*
 * Reads three boolean cache settings from the default SharedPreferences of the application
 * context. Each getter goes through get(), which returns the given default while
 * AndromoApplication has no context yet. The defaults are cache on, auto-download off and
 * downloads allowed, and they apply both then and whenever a key was never saved.
 */
package com.elrizo.gospel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Cache settings, read from the app's default preferences.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    private static boolean get(String key, boolean defValue) {
        Context context = AndromoApplication.getAppContext();
        if (context == null)
            return defValue;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defValue);
    }

    /** Downloaded files are kept in the cache. */
    public static boolean isCacheEnabled() {
        return get("audio_cache_enabled", true);
    }

    /** Queued tracks are downloaded by the screens without being asked again. */
    public static boolean isAutoDownloadEnabled() {
        return get("audio_cache_auto_download", false);
    }

    /** Tracks may be downloaded into (and deleted from) the cache. */
    public static boolean isDownloadAllowed() {
        return get("audio_cache_download_allowed", true);
    }
}

/*
 * Answers player-setting queries with fixed values; the Context argument is never read.
 */
package com.elrizo.gospel;

import android.content.Context;

/**
 * The player preferences the screens read.
 */
public class PodcastPreferences {
    /** The app has no setting for it: tracks are always streamed. */
    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}

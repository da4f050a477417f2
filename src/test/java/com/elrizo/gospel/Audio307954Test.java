/*
 * Runs the shared expandable-list screen tests on Audio307954 from start-screen entry 1. It hands
 * over the playlist manager class, the status getter that the base polls until SAVED, and a
 * current-playlist getter.
 */
package com.elrizo.gospel;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of screen Audio307954 (an expandable list: the media host's M3U list and a live stream), opened from the
 * start screen; its playlist manager runs the intents the screen sends, one after another as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio307954Test extends ExpandableListScreenTest<Audio307954> {
    public Audio307954Test() {
        super(Audio307954.class, 1, Audio307954_PlaylistManager.class, Audio307954_PlaylistManager::getStatus,
                Audio307954_PlaylistManager::getCurrentPlaylist);
    }
}

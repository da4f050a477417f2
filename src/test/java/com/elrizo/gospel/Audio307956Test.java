/*
 * Runs the shared expandable-list screen tests on Audio307956 from start-screen entry 3. It hands
 * over the playlist manager class, the status getter that the base polls until SAVED, and a
 * current-playlist getter.
 */
package com.elrizo.gospel;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of screen Audio307956 (an expandable list: the media host's M3U list and a live stream), opened from the
 * start screen; its playlist manager runs the intents the screen sends, one after another as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio307956Test extends ExpandableListScreenTest<Audio307956> {
    public Audio307956Test() {
        super(Audio307956.class, 3, Audio307956_PlaylistManager.class, Audio307956_PlaylistManager::getStatus,
                Audio307956_PlaylistManager::getCurrentPlaylist);
    }
}

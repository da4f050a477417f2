/*
 * Runs the shared fixed-list screen tests on Audio307955, opened through start-screen entry 2,
 * with the bundled silence asset as its first track.
 */
package com.elrizo.gospel;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of screen Audio307955 (a fixed list: an asset, a remote file, a live stream), opened from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio307955Test extends FixedListScreenTest<Audio307955> {
    public Audio307955Test() {
        super(Audio307955.class, 2, "Audio307955/playlist_790403_695047_307955/silence.wav");
    }
}

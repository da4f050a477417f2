/*
 * Runs the shared fixed-list screen tests on Audio308004, opened through start-screen entry 5,
 * with the bundled silence asset as its first track.
 */
package com.elrizo.gospel;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of screen Audio308004 (a fixed list: an asset, a remote file, a live stream), opened from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio308004Test extends FixedListScreenTest<Audio308004> {
    public Audio308004Test() {
        super(Audio308004.class, 5, "Audio308004/playlist_790403_695047_308004/silence.wav");
    }
}

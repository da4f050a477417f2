/*
 * Runs the shared fixed-list screen tests on Audio307953, opened through entry 0 of the start
 * screen with the bundled silence asset as its first track. It overrides the rotation test so that
 * the dialog kept over the rotation is the live stream's.
 */
package com.elrizo.gospel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of screen Audio307953 (a fixed list: an asset, a remote file, a live stream), opened from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio307953Test extends FixedListScreenTest<Audio307953> {
    public Audio307953Test() {
        super(Audio307953.class, 0, "Audio307953/playlist_790403_695047_307953/silence.wav");
    }

    /** Here the dialog kept over the rotation is a live stream's, with its statistics. */
    @Override
    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheTitle() throws InterruptedException {
        row(1).performClick();
        run(200);
        Dialog before = trackInfo(2);
        // recreate() makes a new activity, so screen is fetched again before shown() reads the
        // title. The dialog found afterwards is a new object the screen rebuilt, still with the
        // stream's online statistics and with row 1's track as title.
        controller.recreate();
        screen = controller.get();
        run(100);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertNotSame(before, info);
        assertEquals("Live stream" + EOL + EOL + "one", text(info.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("One", shown(R.id.track_title));
    }
}

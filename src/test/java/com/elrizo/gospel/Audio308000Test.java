/*
 * Runs the shared expandable-list screen tests on Audio308000 from start-screen entry 4, with the
 * manager's playlist read through getPlaylist. It overrides the track-info test with this screen's
 * dialogs: the remote file's tags, then the live stream's statistics while the host runs, then the
 * stream's own title and description once the host is stopped.
 */
package com.elrizo.gospel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.elrizo.gospel.host.MediaHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The jobs of screen Audio308000 (an expandable list: the media host's M3U list and a live stream), opened from the
 * start screen; its playlist manager runs the intents the screen sends, one after another as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio308000Test extends ExpandableListScreenTest<Audio308000> {
    public Audio308000Test() {
        super(Audio308000.class, 4, Audio308000_PlaylistManager.class, Audio308000_PlaylistManager::getStatus,
                Audio308000_PlaylistManager::getPlaylist);
    }

    /** Here a remote file's tags show. */
    @Override
    @Test
    public void trackInfoOfEachKindOfTrackFollowsTheProgressDialogAndAFailedLookupClosesIt() throws Exception {
        // The artist is registered for row 0's source before the dialog is asked for. No album is
        // given, so the album view must be hidden.
        ShadowMediaMetadataRetriever.addMetadata(ONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        Dialog info = trackInfo(0);
        assertTrue(info instanceof android.support.v7.app.AlertDialog && info.isShowing());
        assertEquals("one", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Singer", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        info.dismiss();

        info = trackInfo(2);
        assertEquals("Live stream" + EOL + EOL + "one", text(info.getWindow().getDecorView(), R.id.title_text));
        String stats = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Stream is online" + EOL));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 32)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.dismiss();

        // With the host down the statistics cannot be fetched, so the dialog falls back to the
        // stream's stored title and description and hides the statistics view.
        host.stop();
        info = trackInfo(2);
        assertEquals("Live stream", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The live stream of the media host", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The host is started again on the same port and folder because tearDown stops it after
        // every test.
        host = MediaHost.start(8765, new File("stubs/host/media"));
    }
}

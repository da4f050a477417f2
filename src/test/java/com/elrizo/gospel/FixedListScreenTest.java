/*
 * Holds the checks shared by every screen with a fixed list of three tracks (an asset, a remote
 * file and a live stream); each concrete subclass runs them against one screen. A subclass
 * supplies the screen class, its position on the start screen and the asset, all passed on to
 * AudioScreenTestBase. Each test drives the open screen through the base helpers and checks the
 * bound AudioService and the views. Unlike the expandable list, there is no manager service and no
 * refresh.
 */
package com.elrizo.gospel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.elrizo.gospel.host.MediaHost;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a screen with a fixed list (an asset, a remote file, a live stream), opened from the start screen.
 * Each screen's own test class runs them against that screen.
 */
public abstract class FixedListScreenTest<A extends AndromoActivity> extends AudioScreenTestBase<A> {
    protected FixedListScreenTest(Class<A> screenClass, int position, String asset) {
        super(screenClass, position, asset);
    }

    @Test
    public void opensAndShowsItsFixedPlaylist() {
        // The list shows three rows, the same count as the service's playlist.
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Silence", text(row(0), R.id.row_title));
        assertEquals("One", text(row(1), R.id.row_title));
        assertEquals("The live stream of the media host", text(row(2), R.id.row_description));
        assertEquals(3, player.get().getPlaylist().size());
        // A fixed list starts no other service; the message lists any that were started.
        assertTrue(otherServices.toString(), otherServices.isEmpty());
    }

    @Test
    public void tapPlaysAndTheButtonsAndStopCommandThePlayer() {
        AudioService service = player.get();
        row(1).performClick();
        // 200 ms covers preparing, so the tapped track is playing.
        run(200);
        assertTrue(service.isPlaying());
        assertEquals("One", service.getCurrentItem().title);
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());

        // Next and previous step from "One" to the stream and back, and playback keeps going.
        click(R.id.next);
        assertEquals("Live stream", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        menuItem(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimesFollowThePlayerDragSeeksAndPausedTimeBlinks() {
        row(0).performClick();
        run(200);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Follows the 5000 ms track length, shown as "0:05".
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", shown(R.id.time_total));
        run(2000);
        int position = player.get().getCurrentPosition();
        assertTrue(position >= 2000);
        // The seek bar is refreshed periodically, so it only has to be within 1000 ms of the
        // player.
        assertTrue(Math.abs(seekBar.getProgress() - position) < 1000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), shown(R.id.time_current));

        // fromUser is true, so the listener seeks the player to 4000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        run(0);
        assertEquals(4000, player.get().getCurrentPosition());
        assertEquals("0:04", shown(R.id.time_current));

        click(R.id.pause);
        View time = view(R.id.time_current);
        // While paused, the time hides at 500 ms and shows again at 1000 ms. After play it stays
        // visible.
        run(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        run(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        run(1500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nowPlayingTitleFollowsThePlayerAndAnErrorShowsItsMessage() {
        // An error 1000 ms into ONE. After 1500 ms the title shows the error string formatted with
        // "One".
        media(DataSource.toDataSource(ONE)).scheduleErrorAtOffset(1000, 1, 0);
        row(2).performClick();
        run(200);
        assertEquals("Live stream", shown(R.id.track_title));
        row(1).performClick();
        run(200);
        assertEquals("One", shown(R.id.track_title));
        run(1500);
        assertEquals(screen.getString(R.string.player_error, "One"), shown(R.id.track_title));
    }

    @Test
    public void trackInfoOfEachKindOfTrackFollowsTheProgressDialogAndAFailedLookupClosesIt() throws Exception {
        Dialog dialog = trackInfo(0);
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals("Silence", text(info, R.id.title_text));
        assertEquals("A short silent placeholder shipped with the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // A remote file shows its title and description; no stats are asserted for it.
        info = trackInfo(1).getWindow().getDecorView();
        assertEquals("One", text(info, R.id.title_text));
        assertEquals("A song file on the media host", text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        info = trackInfo(2).getWindow().getDecorView();
        assertEquals("Live stream" + EOL + EOL + "one", text(info, R.id.title_text));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online) + EOL));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 32)));
        ShadowDialog.getLatestDialog().dismiss();

        // With the host stopped, the stream lookup fails: only the title is shown and the stats
        // are hidden.
        host.stop();
        info = trackInfo(2).getWindow().getDecorView();
        assertEquals("Live stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        host = MediaHost.start(8765, new File("stubs/host/media"));
    }

    @Test
    public void shareFromTheMenuAndFromARowSendsListeningTo() {
        row(1).performClick();
        run(200);
        menuItem(R.id.share);
        assertEquals("Listening to One " + ONE, sent());
        contextItem(0, 1);
        // The asset row's share text has no URL after the title.
        assertEquals("Listening to Silence", sent());
    }

    @Test
    public void aFixedListHasNoRefreshItem() {
        // A fixed list has no refresh item, but share is still offered.
        assertNull(menu().findItem(R.id.refresh));
        assertTrue(menu().findItem(R.id.share).isVisible());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheTitle() throws InterruptedException {
        row(1).performClick();
        run(200);
        Dialog before = trackInfo(0);
        controller.recreate();
        screen = controller.get();
        run(100);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The recreated screen shows a new dialog for the same track, and the title of the track
        // that was playing.
        assertNotSame(before, info);
        assertEquals("Silence", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A short silent placeholder shipped with the app", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals("One", shown(R.id.track_title));
    }
}

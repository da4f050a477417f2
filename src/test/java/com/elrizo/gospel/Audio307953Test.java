package com.elrizo.gospel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.elrizo.gospel.host.MediaHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of screen Audio307953 (a fixed list: an asset, a remote file, a live stream), opened from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio307953Test extends AudioScreenTestBase<Audio307953> {
    public Audio307953Test() {
        super(Audio307953.class, 0, "Audio307953/playlist_790403_695047_307953/silence.wav");
    }

    @Test
    public void opensAndShowsItsFixedPlaylist() {
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Silence", text(row(0), R.id.row_title));
        assertEquals("One", text(row(1), R.id.row_title));
        assertEquals("The live stream of the media host", text(row(2), R.id.row_description));
        assertEquals(3, player.get().getPlaylist().size());
        assertTrue(otherServices.toString(), otherServices.isEmpty());
    }

    @Test
    public void tapPlaysAndTheButtonsAndStopCommandThePlayer() {
        AudioService service = player.get();
        row(1).performClick();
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

        click(R.id.next);
        assertEquals("Live stream", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("One", service.getCurrentItem().title);

        menuItem(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimesFollowThePlayerDragSeeksAndPausedTimeBlinks() {
        row(0).performClick();
        run(200);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
        run(2000);
        int position = player.get().getCurrentPosition();
        assertTrue(position >= 2000);
        assertTrue(Math.abs(seekBar.getProgress() - position) < 1000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(screen.getWindow().getDecorView(), R.id.time_current));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        run(0);
        assertEquals(4000, player.get().getCurrentPosition());
        assertEquals("0:04", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        View time = view(R.id.time_current);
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
        media(DataSource.toDataSource(ONE)).scheduleErrorAtOffset(1000, 1, 0);
        row(2).performClick();
        run(200);
        assertEquals("Live stream", text(screen.getWindow().getDecorView(), R.id.track_title));
        row(1).performClick();
        run(200);
        assertEquals("One", text(screen.getWindow().getDecorView(), R.id.track_title));
        run(1500);
        assertEquals(screen.getString(R.string.player_error, "One"), text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuReachThePlayerAndAreRestored() throws InterruptedException {
        AudioService service = player.get();
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        Object off = shuffle.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Object on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(on, repeat.getColorFilter());

        menuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());

        controller.pause().stop().destroy();
        open();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(on, ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        assertEquals(off, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void trackInfoOfEachKindOfTrackFollowsTheProgressDialogAndAFailedLookupClosesIt() throws Exception {
        View info = trackInfo(0).getWindow().getDecorView();
        assertEquals("Silence", text(info, R.id.title_text));
        assertEquals("A short silent placeholder shipped with the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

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
        assertEquals("Listening to Silence", sent());
    }

    @Test
    public void aFixedListHasNoRefreshItem() {
        assertNull(menu().findItem(R.id.refresh));
        assertTrue(menu().findItem(R.id.share).isVisible());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheTitle() throws InterruptedException {
        row(1).performClick();
        run(200);
        trackInfo(2);
        Dialog before = ShadowDialog.getLatestDialog();
        controller.recreate();
        screen = controller.get();
        run(100);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertNotSame(before, info);
        assertEquals("Live stream" + EOL + EOL + "one", text(info.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("One", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void upReturnsToTheStartScreen() {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}

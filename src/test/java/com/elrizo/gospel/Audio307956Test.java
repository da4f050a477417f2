package com.elrizo.gospel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrizo.gospel.host.MediaHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of screen Audio307956 (an expandable list: the media host's M3U list and a live stream), opened from the
 * start screen; its playlist manager runs the intents the screen sends, one after another as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio307956Test extends AudioScreenTestBase<Audio307956> {
    public Audio307956Test() {
        super(Audio307956.class, 3, Audio307956_PlaylistManager.class, Audio307956_PlaylistManager::getStatus);
    }

    @Test
    public void opensWithItsListExpandedFromTheM3uSavedAndThenLoadedFromTheSavedFile() throws Exception {
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        assertEquals("one", text(row(0), R.id.row_title));
        assertEquals("two", text(row(1), R.id.row_title));
        assertEquals("Live stream", text(row(2), R.id.row_title));
        assertTrue(new File(app.getFilesDir(), "Audio307956_playlist.json").isFile());
        assertEquals(3, player.get().getPlaylist().size());

        controller.pause().stop().destroy();
        managerActions.clear();
        host.stop();
        screen = open();
        assertEquals("[SAVE, LOAD, SAVE]", managerActions.toString());
        assertEquals("two", text(row(1), R.id.row_title));
        assertEquals(ONE, Audio307956_PlaylistManager.getCurrentPlaylist().urlAt(0));
        host = MediaHost.start(8765, new File("stubs/host/media"));
    }

    @Test
    public void tapPlaysAndTheButtonsAndStopCommandThePlayer() {
        AudioService service = player.get();
        row(0).performClick();
        run(200);
        assertTrue(service.isPlaying());
        assertEquals("one", service.getCurrentItem().title);
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());

        click(R.id.next);
        assertEquals("two", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("one", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        menuItem(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimesFollowThePlayerDragSeeksAndPausedTimeBlinks() {
        row(1).performClick();
        run(200);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", ((TextView) view(R.id.time_total)).getText().toString());
        run(2000);
        int position = player.get().getCurrentPosition();
        assertTrue(position >= 2000);
        assertTrue(Math.abs(seekBar.getProgress() - position) < 1000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), ((TextView) view(R.id.time_current)).getText().toString());

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        run(0);
        assertEquals(4000, player.get().getCurrentPosition());
        assertEquals("0:04", ((TextView) view(R.id.time_current)).getText().toString());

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
        assertEquals("Live stream", ((TextView) view(R.id.track_title)).getText().toString());
        row(0).performClick();
        run(200);
        assertEquals("one", ((TextView) view(R.id.track_title)).getText().toString());
        run(1500);
        assertEquals(screen.getString(R.string.player_error, "one"), ((TextView) view(R.id.track_title)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuReachThePlayerAndAreRestored() throws InterruptedException {
        AudioService service = player.get();
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        Object off = shuffle.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Object on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(on, repeat.getColorFilter());

        menuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());

        controller.pause().stop().destroy();
        screen = open();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(on, ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        assertEquals(off, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoOfEachKindOfTrackFollowsTheProgressDialogAndAFailedLookupClosesIt() throws Exception {
        Dialog info = trackInfo(0);
        assertTrue(info instanceof android.support.v7.app.AlertDialog && info.isShowing());
        assertEquals("one", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        info = trackInfo(2);
        String eol = System.getProperty("line.separator");
        assertEquals("Live stream" + eol + eol + "one", text(info.getWindow().getDecorView(), R.id.title_text));
        String stats = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Stream is online" + eol));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 32)));
        info.dismiss();

        host.stop();
        info = trackInfo(2);
        assertEquals("Live stream", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        host = MediaHost.start(8765, new File("stubs/host/media"));
    }

    @Test
    public void shareFromTheMenuAndFromARowSendsListeningTo() {
        row(0).performClick();
        run(200);
        menuItem(R.id.share);
        assertEquals("Listening to one " + ONE, sent());
        contextItem(1, 1);
        assertEquals("Listening to two http://localhost:8765/audio/two.wav", sent());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerWhileItRuns() throws InterruptedException {
        managerActions.clear();
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        await(() -> !refresh.isActionViewExpanded());
        assertEquals("[EXPAND]", managerActions.toString());
        assertSame(Audio307956_PlaylistManager.getCurrentPlaylist(), player.get().getPlaylist());
        assertEquals("two", text(row(1), R.id.row_title));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheTitle() throws InterruptedException {
        row(0).performClick();
        run(200);
        Dialog before = trackInfo(2);
        controller.recreate();
        screen = controller.get();
        run(100);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertNotSame(before, info);
        String eol = System.getProperty("line.separator");
        assertEquals("Live stream" + eol + eol + "one", text(info.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Stream is online"));
        assertEquals("one", ((TextView) view(R.id.track_title)).getText().toString());
    }

    @Test
    public void upReturnsToTheStartScreen() {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}

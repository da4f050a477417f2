/*
 * Holds the checks shared by every screen whose list is expanded by a playlist manager service;
 * each concrete subclass runs them against one screen. A subclass supplies the screen class, its
 * position on the start screen, the manager service class, a status reader and a supplier of the
 * manager's current playlist. The tests work on the screen that is already open, and the
 * AudioService it binds, through helpers such as row, click, run and trackInfo. They check rows,
 * button visibility, dialog contents and the recorded manager actions. Tests that stop the media
 * host start it again at their end.
 */
package com.elrizo.gospel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.ContextWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.elrizo.gospel.host.MediaHost;

import java.io.File;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a screen with an expandable list (the media host's M3U list and a live stream), opened from the start
 * screen; its playlist manager runs the intents the screen sends, one after another as on a device. Each screen's own
 * test class runs them against that screen.
 */
public abstract class ExpandableListScreenTest<A extends AndromoActivity> extends AudioScreenTestBase<A> {
    /** The playlist the screen's manager holds now. */
    private final Supplier<Playlist> managerPlaylist;

    /**
     * The first four arguments go to the base class. The playlist supplier is kept and called only
     * when an assertion needs it, so it sees the playlist after each reload.
     */
    protected ExpandableListScreenTest(Class<A> screenClass, int position, Class<? extends Service> managerClass,
            Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> managerPlaylist) {
        super(screenClass, position, managerClass, status);
        this.managerPlaylist = managerPlaylist;
    }

    @Test
    public void opensWithItsListExpandedFromTheM3uSavedAndThenLoadedFromTheSavedFile() throws Exception {
        // Opening records a load and then an expand, in that order.
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        assertEquals("one", text(row(0), R.id.row_title));
        assertEquals("two", text(row(1), R.id.row_title));
        assertEquals("Live stream", text(row(2), R.id.row_title));
        // The saved list is a JSON file named after the screen class's simple name.
        assertTrue(new File(app.getFilesDir(), screen.getClass().getSimpleName() + "_playlist.json").isFile());
        assertEquals(3, player.get().getPlaylist().size());

        // The screen is destroyed, the log is cleared and the host is stopped, so the reopened
        // screen cannot fetch the M3U and must rebuild its list from the saved file.
        controller.pause().stop().destroy();
        managerActions.clear();
        host.stop();
        open();
        assertEquals("[SAVE, LOAD, SAVE]", managerActions.toString());
        assertEquals("two", text(row(1), R.id.row_title));
        // The first URL is still ONE, which shows the list came from the saved file.
        assertEquals(ONE, managerPlaylist.get().urlAt(0));
        host = MediaHost.start(8765, new File("stubs/host/media"));
    }

    @Test
    public void tapPlaysAndTheButtonsAndStopCommandThePlayer() {
        AudioService service = player.get();
        row(0).performClick();
        // 200 ms covers preparing, so the tapped track is playing.
        run(200);
        assertTrue(service.isPlaying());
        assertEquals("one", service.getCurrentItem().title);
        // Play and pause swap visibility: only the action that is possible is shown.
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

        // Stop is reached from the options menu; it shows the play button again.
        menuItem(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimesFollowThePlayerDragSeeksAndPausedTimeBlinks() {
        row(1).performClick();
        run(200);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The seek bar's maximum and the total time both follow the 5000 ms track length, shown as
        // "0:05".
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", shown(R.id.time_total));
        run(2000);
        int position = player.get().getCurrentPosition();
        assertTrue(position >= 2000);
        // The seek bar is refreshed periodically, so it only has to be within 1000 ms of the
        // player.
        assertTrue(Math.abs(seekBar.getProgress() - position) < 1000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), shown(R.id.time_current));
        View time = view(R.id.time_current);
        assertEquals(View.VISIBLE, time.getVisibility());

        // fromUser is true, so the listener seeks the player to 4000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        run(0);
        assertEquals(4000, player.get().getCurrentPosition());
        assertEquals("0:04", shown(R.id.time_current));

        click(R.id.pause);
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms. Once playing, it stays visible.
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
        // An error scheduled 1000 ms into ONE. The 1500 ms run below passes that point, and the
        // title becomes the error string formatted with the track title.
        media(DataSource.toDataSource(ONE)).scheduleErrorAtOffset(1000, 1, 0);
        row(2).performClick();
        run(200);
        assertEquals("Live stream", shown(R.id.track_title));
        row(0).performClick();
        run(200);
        assertEquals("one", shown(R.id.track_title));
        run(1500);
        assertEquals(screen.getString(R.string.player_error, "one"), shown(R.id.track_title));
    }

    @Test
    public void trackInfoOfEachKindOfTrackFollowsTheProgressDialogAndAFailedLookupClosesIt() throws Exception {
        Dialog dialog = trackInfo(0);
        // The info dialog is the support library's AlertDialog and is shown at once.
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals("one", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        info = trackInfo(2).getWindow().getDecorView();
        // For the stream, the stream title and the current song title are separated by a blank
        // line.
        assertEquals("Live stream" + EOL + EOL + "one", text(info, R.id.title_text));
        assertEquals("The live stream of the media host", text(info, R.id.description_text));
        String stats = text(info, R.id.shoutcast_text);
        // The stats start with the online status line and include the listener limit.
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online) + EOL));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 32)));
        ShadowDialog.getLatestDialog().dismiss();

        // With the host stopped the lookup fails: only the stream title is shown and the stats are
        // hidden.
        host.stop();
        info = trackInfo(2).getWindow().getDecorView();
        assertEquals("Live stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        host = MediaHost.start(8765, new File("stubs/host/media"));
    }

    @Test
    public void shareFromTheMenuAndFromARowSendsListeningTo() {
        row(0).performClick();
        run(200);
        menuItem(R.id.share);
        assertEquals("Listening to one " + ONE, sent());
        // Context item 1 on row 1 shares that row: the title and URL follow "Listening to".
        contextItem(1, 1);
        assertEquals("Listening to two http://localhost:8765/audio/two.wav", sent());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerWhileItRuns() throws InterruptedException {
        managerActions.clear();
        // While the refresh runs, its menu item shows an expanded action view; await waits until
        // it collapses.
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        await(() -> !refresh.isActionViewExpanded());
        assertEquals("[EXPAND]", managerActions.toString());
        // After a refresh, the service holds the very playlist object the manager holds.
        assertSame(managerPlaylist.get(), player.get().getPlaylist());
        assertEquals("two", text(row(1), R.id.row_title));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheTitle() throws InterruptedException {
        row(0).performClick();
        run(200);
        trackInfo(2);
        Dialog before = ShadowDialog.getLatestDialog();
        // Recreation gives a new dialog instance that is still shown and still filled from the
        // lookup.
        controller.recreate();
        screen = controller.get();
        run(100);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertNotSame(before, info);
        assertEquals("Live stream" + EOL + EOL + "one", text(info.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("one", shown(R.id.track_title));
    }
}

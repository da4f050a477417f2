package com.elrizo.gospel;

import static com.elrizo.gospel.Audio307953Test.EOL;
import static com.elrizo.gospel.Audio307953Test.ONE;
import static com.elrizo.gospel.Audio307953Test.media;
import static com.elrizo.gospel.Audio307953Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.elrizo.gospel.host.MediaHost;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of screen Audio307954 (an expandable list: the media host's M3U list and a live stream), opened from the
 * start screen; its playlist manager runs the intents the screen sends, one after another as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio307954Test {
    private static final String PM = "com.elrizo.gospel.Audio307954.PlaylistManager.action.";
    private Application app;
    private MediaHost host;
    private ServiceController<AudioService> player;
    private ServiceController<Audio307954_PlaylistManager> manager;
    private final List<String> managerActions = new ArrayList<String>();
    private ActivityController<Audio307954> controller;
    private Audio307954 screen;

    @Before
    public void setUp() throws IOException, InterruptedException {
        app = RuntimeEnvironment.getApplication();
        host = MediaHost.start(8765, new File("stubs/host/media"));
        media(DataSource.toDataSource(ONE));
        media(DataSource.toDataSource("http://localhost:8765/audio/two.wav"));
        media(DataSource.toDataSource("http://localhost:8765/stream"));
        Intent bind = new Intent("com.elrizo.gospel.audio.action.START", null, app, AudioService.class);
        player = Robolectric.buildService(AudioService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.get().onBind(bind));
        manager = Robolectric.buildService(Audio307954_PlaylistManager.class).create();
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.stop();
        player.destroy();
        manager.destroy();
        DataSource.reset();
    }

    /** Taps the screen's entry on the start screen and opens what it starts, until its list is shown and saved. */
    private void open() throws InterruptedException {
        Activity000 start = Robolectric.setupActivity(Activity000.class);
        ((ListView) start.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        controller = Robolectric.buildActivity(Audio307954.class, shadowOf(start).getNextStartedActivity()).setup().visible();
        screen = controller.get();
        await(() -> ((RecyclerView) view(R.id.recycler)).getAdapter() != null
                && ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount() == 3);
        await(() -> Audio307954_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        run(100);
    }

    /** Hands the intents the screen started to AudioService and the playlist manager, then lets ms pass. */
    private void run(long ms) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                player.withIntent(i).startCommand(0, 1);
            } else if (Audio307954_PlaylistManager.class.getName().equals(i.getComponent().getClassName())) {
                managerActions.add(i.getAction().substring(PM.length()));
                manager.withIntent(i).startCommand(0, managerActions.size());
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            run(0);
        }
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private View row(int i) {
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    private Menu menu() {
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((Toolbar) column.getChildAt(0)).getMenu();
    }

    private void click(int id) {
        view(id).performClick();
        run(200);
    }

    private void menuItem(int id) {
        menu().performIdentifierAction(id, 0);
        run(200);
    }

    /** Long-presses row i and picks entry n of its context menu (0 = track info, 1 = share). */
    private void contextItem(int i, int n) {
        row(i).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(n);
    }

    /** Asks for row i's track info; the progress dialog shows, then closes when the answer arrives. */
    private View trackInfo(int i) throws InterruptedException {
        contextItem(i, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        await(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private String sent() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsListExpandedFromTheM3uSavedAndThenLoadedFromTheSavedFile() throws Exception {
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        assertEquals("one", text(row(0), R.id.row_title));
        assertEquals("two", text(row(1), R.id.row_title));
        assertEquals("Live stream", text(row(2), R.id.row_title));
        assertTrue(new File(app.getFilesDir(), "Audio307954_playlist.json").isFile());
        assertEquals(3, player.get().getPlaylist().size());

        controller.pause().stop().destroy();
        managerActions.clear();
        host.stop();
        open();
        assertEquals("[SAVE, LOAD, SAVE]", managerActions.toString());
        assertEquals("two", text(row(1), R.id.row_title));
        assertEquals(ONE, Audio307954_PlaylistManager.getCurrentPlaylist().urlAt(0));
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
        assertEquals("0:05", shown(R.id.time_total));
        run(2000);
        int position = player.get().getCurrentPosition();
        assertTrue(position >= 2000);
        assertTrue(Math.abs(seekBar.getProgress() - position) < 1000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), shown(R.id.time_current));
        View time = view(R.id.time_current);
        assertEquals(View.VISIBLE, time.getVisibility());

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        run(0);
        assertEquals(4000, player.get().getCurrentPosition());
        assertEquals("0:04", shown(R.id.time_current));

        click(R.id.pause);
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
        assertEquals("Live stream", shown(R.id.track_title));
        row(0).performClick();
        run(200);
        assertEquals("one", shown(R.id.track_title));
        run(1500);
        assertEquals(screen.getString(R.string.player_error, "one"), shown(R.id.track_title));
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
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoOfEachKindOfTrackFollowsTheProgressDialogAndAFailedLookupClosesIt() throws Exception {
        View info = trackInfo(0);
        assertEquals("one", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        info = trackInfo(2);
        assertEquals("Live stream" + EOL + EOL + "one", text(info, R.id.title_text));
        assertEquals("The live stream of the media host", text(info, R.id.description_text));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online) + EOL));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 32)));
        ShadowDialog.getLatestDialog().dismiss();

        host.stop();
        info = trackInfo(2);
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
        assertSame(Audio307954_PlaylistManager.getCurrentPlaylist(), player.get().getPlaylist());
        assertEquals("two", text(row(1), R.id.row_title));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheTitle() throws InterruptedException {
        row(0).performClick();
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
        assertEquals("one", shown(R.id.track_title));
    }

    @Test
    public void upReturnsToTheStartScreen() {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}

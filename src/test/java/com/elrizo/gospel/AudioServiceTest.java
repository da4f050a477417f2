/*
 * Runs AudioService on Robolectric's paused main looper and checks what it does after each
 * command, through its getters and the broadcasts it sends. The setup does four things in order:
 * it registers every playlist track with the shadow player, registers one receiver for all
 * broadcasts, binds like a screen, and installs the playlist. Each test then sends start commands
 * through command or playTrack and moves simulated time with idle, so the shadow's preparing,
 * completion and scheduled errors fire when the test chooses. One list keeps every broadcast in
 * arrival order, and states and last read it.
 */
package com.elrizo.gospel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven the way the screens drive it: bound with the START intent, handed the
 * playlist of Audio307953 (an asset, a remote file and a live stream), commanded with intents
 * whose actions come from its getters, and followed through the broadcasts the screens register
 * for. Robolectric's shadow MediaPlayer is the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, extra and broadcast name. The joined strings must equal the
     * service's own, or the filter matches nothing and getters return their defaults.
     */
    private static final String P = "com.elrizo.gospel.";
    /**
     * The shadow player's prepare delay. A play command reaches "Playing" only after the looper
     * has idled this long.
     */
    private static final int PREPARE_MS = 100;
    /**
     * Length of every track. Idling this long from the start of playback triggers completion, and
     * getDuration reports it.
     */
    private static final int LENGTH_MS = 5000;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * The receiver fills this list on the main looper, so a broadcast appears only after an idle.
     * Arrival order is kept, so index 0 holds the first state sent.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void bindLikeAScreen() throws IOException {
        app = RuntimeEnvironment.getApplication();

        // The device: every track of the list can be opened and lasts LENGTH_MS. An asset is
        // handed over as (fd, offset, length); the fd differs on every openFd, so the shadow keys
        // it by asset offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset path must be the one the playlist resolves from its builder path and track
        // file, or the shadow has no media info for the asset track and preparing it fails.
        AssetFileDescriptor afd = app.getAssets().openFd("Audio307953/playlist_790403_695047_307953/silence.wav");
        // The key passes through the fd transform above and becomes "asset@" plus the start
        // offset. That is why closing the descriptor afterwards does not lose the entry.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new ShadowMediaPlayer.MediaInfo(LENGTH_MS, PREPARE_MS));
        afd.close();
        // The remote file and the live stream are keyed by their URL strings, which must match the
        // playlist's URIs character for character.
        for (String url : new String[] { "http://localhost:8765/audio/one.wav", "http://localhost:8765/stream" }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH_MS, PREPARE_MS));
        }

        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent matches a filter only if each of its categories is in the filter. Adding
        // DEFAULT therefore admits broadcasts that carry it, and broadcasts with no category match
        // anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(receiver, filter);

        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        // create() runs only onCreate. onStartCommand runs later, once for each command().
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // Robolectric's bindService hands over the binder registered here instead of creating a
        // service. The binder must come from this controller's instance so that the bound
        // reference and the commands reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                controller.get().onBind(bind));
        final AudioService[] bound = new AudioService[1];
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Reads the service instance the binder refers to, which the test then drives
                // directly.
                bound[0] = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Delivers the posted onServiceConnected. Without this, bound[0] is still null when it is
        // read.
        idle(0);
        service = bound[0];

        // The builder path is the asset folder. addTracks reads four parallel resource arrays, one
        // entry per track.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio307953/playlist_790403_695047_307953";
        playlist = builder.addTracks(app, R.array.Audio307953_track_files, R.array.Audio307953_track_titles,
                R.array.Audio307953_track_descriptions, R.array.Audio307953_track_types).build();
        // Mirrors the screens: start from position 0, with autoplay off so nothing plays until a
        // play command arrives.
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        app.unregisterReceiver(receiver);
        controller.destroy();
        // Clears the static fd transform so it does not carry over to the next test.
        DataSource.reset();
    }

    /**
     * Moves the looper clock forward by ms and runs every task that is due. With 0 it runs only
     * tasks due now, such as posted broadcasts.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Delivers a command as the screens' startService does, with the service's action string. */
    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Pause, stop, next and previous pass -1 and carry no track extras. Only play names a
        // track.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        // Calls onStartCommand with flags 0 and startId 1. The idle that follows delivers whatever
        // the command broadcast.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    /** The screens' playTrack: the list, start from the top, no autoplay, then the play action. */
    private void playTrack(int index) {
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setAutoPlay(false);
        command(service.getPlayAction(), index);
        // After PREPARE_MS the shadow has finished preparing, so the track is playing when this
        // returns.
        idle(PREPARE_MS);
    }

    /**
     * For example, a play command followed by idle(PREPARE_MS) yields ["Preparing", "Playing"].
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent i : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(i.getAction())) {
                states.add(i.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the newest broadcast with that name, because later matches overwrite earlier ones.
     * Returns null if none was sent.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent i : broadcasts) {
            if ((P + "broadcast." + name).equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void playsTheChosenTrack() {
        // Before any idle, only "Preparing" has been sent, but the now-playing text and the track
        // change have already been broadcast.
        command(service.getPlayAction(), 0);
        assertEquals("Preparing", states().get(0));
        assertEquals("Silence", service.getNowPlayingText());
        assertEquals("Silence", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(last("TRACK_CHANGED") != null);

        idle(PREPARE_MS);
        assertEquals("Playing", states().get(1));
        Intent playing = last("STATE_CHANGED");
        assertEquals(0, playing.getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertEquals("silence.wav", ((AudioItem) playing.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        assertTrue(service.hasTrack());
        assertFalse(service.isStreaming());
        assertEquals(LENGTH_MS, service.getDuration());
        assertEquals(0, playlist.getCurrentIndex());

        // Position is exact: 1000 ms of simulated playback reports 1000.
        idle(1000);
        assertEquals(1000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void pausesAndPlaysOnFromThere() {
        playTrack(1);
        // Pauses at 1500 ms. The further 2000 ms of idling must not move the position.
        idle(1500);
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        idle(2000);
        assertEquals(1500, service.getCurrentPosition());

        // Playing the same index resumes at 1500 without preparing again, so "Playing" is sent
        // without an idle.
        command(service.getPlayAction(), 1);
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals(1500, service.getCurrentPosition());
    }

    @Test
    public void stops() {
        playTrack(0);
        command(service.getStopAction(), -1);
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertFalse(service.hasTrack());
        // With no track loaded, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousStopAtTheEndWhenRepeatIsOff() {
        // Track order is 0 the asset "Silence", 1 the remote "One", 2 the live stream. A remote
        // file also counts as streaming.
        playTrack(0);
        command(service.getNextAction(), -1);
        idle(PREPARE_MS);
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isStreaming());

        command(service.getNextAction(), -1);
        idle(PREPARE_MS);
        assertEquals("http://localhost:8765/stream", service.getCurrentItem().uri);

        command(service.getPreviousAction(), -1);
        idle(PREPARE_MS);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("One", service.getNowPlayingText());

        idle(LENGTH_MS);    // One ends, the live stream follows
        idle(PREPARE_MS);
        assertEquals(2, playlist.getCurrentIndex());
        idle(LENGTH_MS);    // the last track ends: nothing follows
        // Repeat is off, so completion of the last track stops the player instead of wrapping.
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatOneTrackPlaysItAgainAndRepeatAllWraps() {
        playTrack(2);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Cleared so that states().get(0) is the "Preparing" of the replay after completion.
        broadcasts.clear();
        idle(LENGTH_MS);
        assertEquals("Preparing", states().get(0));
        idle(PREPARE_MS);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS makes next from index 2 wrap to index 0.
        command(service.getNextAction(), -1);
        idle(PREPARE_MS);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Silence", service.getNowPlayingText());
    }

    @Test
    public void shuffledListIsPlayedInItsNewOrder() {
        // The screen's shuffle button: the mode and a new order on the list the service holds.
        Playlist original = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio307953_track_files,
                R.array.Audio307953_track_titles, R.array.Audio307953_track_descriptions, R.array.Audio307953_track_types).build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A shuffle of three tracks can come out unchanged (a 1 in 6 chance), so it repeats until
        // the order differs. The service holds this same Playlist object, so it reads the new
        // shuffle mode.
        do {
            playlist.shuffle();
        } while (playlist.hasSameOrder(original));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        List<String> played = new ArrayList<String>();
        List<String> unshuffled = new ArrayList<String>();
        // Index 0 now refers to the first track in the shuffled order.
        playTrack(0);
        for (int i = 0; i < 3; i++) {
            played.add(service.getCurrentItem().uri);
            unshuffled.add(original.getItem(i).uri);
            command(service.getNextAction(), -1);
            idle(PREPARE_MS);
        }
        assertEquals(playlist.getItem(0).uri, played.get(0));
        assertEquals(playlist.getItem(1).uri, played.get(1));
        assertEquals(playlist.getItem(2).uri, played.get(2));
        // Holds because the loop above made sure the shuffled order differs from the original.
        assertNotEquals(unshuffled, played);
    }

    @Test
    public void seeksAndHonoursTheStartPosition() {
        service.setPlaylist(playlist);
        // The start position is applied once preparing ends, so playback begins at 2000 ms.
        service.startPosition = 2000;
        command(service.getPlayAction(), 1);
        idle(PREPARE_MS);
        assertEquals(2000, service.getCurrentPosition());

        service.seekTo(4000);
        // Runs the shadow's seek completion and delivers the position broadcast that carries 4000.
        idle(0);
        assertEquals(4000, service.getCurrentPosition());
        assertEquals(4000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void aTrackThePlayerCannotOpenEndsInAnErrorBroadcast() {
        // Makes opening this URL throw, so playTrack(1) fails before preparing. The error message
        // uses the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/one.wav"),
                new IOException("Cannot open"));
        playTrack(1);
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals("Unable to play One", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // A player error while playing ends the same way.
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(LENGTH_MS, PREPARE_MS);
        // Fires a player error 1000 ms into playback. This media info replaces the stream's entry
        // from setup.
        breaking.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/stream"), breaking);
        // Cleared so that last("ERROR") is the stream's error and not the one before it.
        broadcasts.clear();
        playTrack(2);
        idle(1000);
        assertEquals("Unable to play Live stream", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}

/*
 * Runs one MediaPlayer over a Playlist: a screen binds, calls setPlaylist, then sends start,
 * pause, stop, previous or next intents that onStartCommand routes to play, pause, stop and
 * playOrStop. Loading resets the player, sets an asset or URI source and prepares asynchronously;
 * onPrepared then seeks to startPosition and starts or stays paused according to autoPlay. The
 * fields state, prepared, currentItem and nowPlayingText are shared by the callbacks and getters,
 * and each state change is broadcast as STATE_CHANGED. While playing, positions go out every
 * second. Completion moves on through the playlist, and errors stop the player and broadcast
 * ERROR.
 */
package com.elrizo.gospel;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of the Playlist it is given through a MediaPlayer. The screens bind to it, hand
 * it their list, command it with intents whose actions come from the getters below, and follow it
 * through the broadcasts it sends (com.elrizo.gospel.broadcast.*).
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Playing only after start(); Paused after pause() or when a prepared track was not set to
     * autoplay; Stopped initially and after stop() or fail().
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_START = "com.elrizo.gospel.audio.action.START";
    private static final String ACTION_PAUSE = "com.elrizo.gospel.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.elrizo.gospel.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.elrizo.gospel.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.elrizo.gospel.audio.action.NEXT";
    private static final String PREFIX = "com.elrizo.gospel.";

    /** Where (ms) the next prepared track starts; used once, then back to 0. */
    public int startPosition;

    /**
     * Bound to the looper of the thread that creates the service, so the ticker runs there
     * alongside the player callbacks.
     */
    private final Handler handler = new Handler();
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next load or stop; it guards every call that asks the
     * player for duration, position or seek.
     */
    private boolean prepared;
    /**
     * Read in onPrepared to start the track or leave it paused; play and playOrStop set it, pause
     * clears it.
     */
    private boolean autoPlay;
    /**
     * Copied from the start intent's PLAYER_TYPE extra (0 when absent) and echoed in every state
     * broadcast.
     */
    private int playerType;

    /** Sends the position every second while playing. */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while Playing, so pausing or stopping ends the loop at its
            // next run.
            if (state == PlaybackState.Playing) {
                sendPosition(getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            // Without a TRACK_INDEX extra the playlist's current index is used, or 0 with no
            // playlist; a current index of -1 becomes 0 in play.
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous() moves the index first; playOrStop then loads the new current track,
                // or stops when the list is empty and the index is -1.
                playlist.previous();
                playOrStop(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // Past the last track next() gives -1 unless repeating all, so next at the end
                // stops playback.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playOrStop(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the position loop before the player goes, so no position broadcasts follow
        // destruction.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        super.onDestroy();
    }

    /** Track index of the playlist; -1 = the first. The same track, if loaded, just resumes. */
    private void play(int index) {
        // Negative indices, including -1 for none, become the first track; an index past the end
        // returns with nothing changed.
        if (index < 0) {
            index = 0;
        }
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        autoPlay = true;
        final AudioItem item = playlist.getItem(index);
        // Same track already prepared: only the index is updated, and a paused track resumes. A
        // track still preparing has prepared false, so it is loaded afresh.
        if (prepared && AudioItem.isSameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                start();
            }
        } else {
            load(index);
        }
    }

    /**
     * Unlike play, this always reloads, even the same track, which is how repeat-one restarts it;
     * an invalid index such as -1 stops instead.
     */
    private void playOrStop(int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            autoPlay = true;
            load(index);
        } else {
            stop();
        }
    }

    /** Opens track index: an asset from the app under the playlist folder, anything else by URL. */
    private void load(int index) {
        handler.removeCallbacks(positionTicker);
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = (currentItem.title != null) ? currentItem.title : "";
        // Cleared before the reset, so the duration and position getters return -1 and seekTo is
        // ignored until onPrepared.
        prepared = false;
        state = PlaybackState.Preparing;
        // The broadcasts go out before the player is touched, so screens show the new title while
        // it prepares.
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        sendState();
        // Created once and reused through reset(), with this service as all three listeners.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        try {
            // reset() brings the player back to idle from any state, which setDataSource needs.
            player.reset();
            if (currentItem.isAsset()) {
                final String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null or
                // empty folder opens the uri as is.
                final String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + currentItem.uri : currentItem.uri;
                final AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // setDataSource keeps its own hold on the descriptor, so it is closed as soon
                    // as the call returns.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Asynchronous preparation keeps network sources from blocking this thread; onPrepared
            // or onError follows.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // startPosition serves one preparation only: 30000 seeks 30 s in, then it returns to 0 so
        // the next track starts at its beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        // autoPlay is false after pause or setAutoPlay(false) during preparation; the track then
        // waits Paused at its start position.
        if (autoPlay) {
            start();
        } else {
            state = PlaybackState.Paused;
            sendState();
        }
    }

    private void start() {
        player.start();
        state = PlaybackState.Playing;
        sendState();
        // Removing first keeps a single pending ticker, since two copies would double the position
        // broadcasts.
        handler.removeCallbacks(positionTicker);
        handler.postDelayed(positionTicker, 1000);
    }

    private void pause() {
        // Cleared even when not playing, so a track still preparing stays paused once ready.
        autoPlay = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionTicker);
            state = PlaybackState.Paused;
            sendState();
        }
    }

    private void stop() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.reset();
        }
        // currentItem and the playlist index survive, so a later start command with no index loads
        // the same track again.
        prepared = false;
        state = PlaybackState.Stopped;
        sendState();
    }

    /** At the end of a track: the same one again when repeating it, else the next (see Playlist.next). */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            playOrStop(playlist.getCurrentIndex());
        } else {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playOrStop(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** The track cannot be played: the player stops and the screens get the message. */
    private void fail() {
        stop();
        // The message is the player_error string formatted with the title, which stop() leaves in
        // place.
        sendBroadcast(newBroadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.player_error, nowPlayingText)));
    }

    private Intent newBroadcast(String name) {
        // Example: "ERROR" becomes the action com.elrizo.gospel.broadcast.ERROR with the default
        // category.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void sendState() {
        // The state goes out as its enum name, such as "Paused", together with the player type and
        // the current item, which is null before the first load.
        sendBroadcast(newBroadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private void sendPosition(int position) {
        sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replacing the list leaves the player alone: a playing track keeps playing, and next or
        // previous then move within the new list from its own current index.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes over the network rather than from the app. */
    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset();
    }

    /** A track is prepared, so its duration and position are valid. */
    public boolean hasTrack() {
        return prepared;
    }

    /** -1 = unknown. */
    public int getDuration() {
        // The player is asked only when prepared; while Preparing or Stopped this is -1.
        return prepared ? player.getDuration() : -1;
    }

    /** -1 = unknown. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // Broadcasts the target at once instead of waiting up to a second for the ticker.
            sendPosition(ms);
        }
    }

    /** Whether a track still preparing starts once it is ready; a play command turns it on. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored without a playlist; the mode is stored on the list, so it travels with the list
        // rather than the service.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_START;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}

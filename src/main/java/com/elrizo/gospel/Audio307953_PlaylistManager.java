/*
 * IntentService that loads a playlist from a file, expands it with tracks from string-array
 * resources and saves it back, taking LOAD, EXPAND and SAVE intents one at a time on its worker
 * thread. The static currentPlaylist carries the playlist between these steps, so LOAD or
 * setCurrentPlaylist must supply it before EXPAND or SAVE. Each status change goes through
 * setStatus, which persists it so the static getStatus helpers can report progress to other
 * components. Results go out as broadcasts, and CANCEL sets flags in onStartCommand that the
 * worker checks after its steps.
 */
package com.elrizo.gospel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.elrizo.gospel.Playlist.PlaylistBuilder;
import com.elrizo.gospel.Playlist.PlaylistLoader;
import com.elrizo.gospel.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio307953_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; the worker sets it only after a successful
     * load or expansion, and setCurrentPlaylist can replace it from outside.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing in this class clears it once set.
     */
    private volatile boolean cancelled;
    /**
     * The current builder and loader are kept in fields so CANCEL and onDestroy can reach the work
     * in progress.
     */
    private volatile PlaylistBuilder playlistExpander;
    private volatile PlaylistLoader playlistReader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio307953_PlaylistManager() {
        super(Audio307953_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context;
     * with no STATUS key it returns UNKNOWN, and setStatus stores name() so valueOf maps the value
     * back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.elrizo.gospel.Audio307953.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private Playlist loadPlaylist(String playlistFile, long maxPlaylistAge) {
        Playlist playlist = null;
        // Each load replaces the field, so a later CANCEL targets this loader.
        this.playlistReader = new PlaylistLoader();
        if (this.playlistReader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                this.playlistReader.load(this, playlistFile);
                // A cancelled or failed load leaves the result null and does not change the status
                // here.
                if (!this.playlistReader.isCancelled() && !this.playlistReader.hasFailed()) {
                    long lastPlaylistAge = now - this.playlistReader.lastModified;
                    // maxPlaylistAge <= 0 turns off the age check. A negative age (lastModified in the
                    // future) counts as stale. Example: max 86400000 ms and saved 25 h ago gives
                    // STALE.
                    if (maxPlaylistAge > 0 && (lastPlaylistAge < 0 || lastPlaylistAge > maxPlaylistAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistReader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFile) {
        // Invalid input fails before any I/O; the error broadcast carries the filename only when
        // it is not null.
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
            return;
        }
        // Set here as well as by SAVE, because EXPAND calls this method directly.
        setStatus(PlaylistStatus.SAVING);
        this.playlistReader = new PlaylistLoader(playlist);
        if (this.playlistReader != null) {
            try {
                this.playlistReader.save(this, playlistFile);
                setStatus(PlaylistStatus.SAVED);
                Intent saveBroadcastIntent = new Intent();
                saveBroadcastIntent.setAction("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveBroadcastIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", playlistFile);
                sendBroadcast(saveBroadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFile, null);
            }
        }
    }

    /**
     * Updates the field and the shared preferences; commit writes synchronously, so the new status
     * is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.elrizo.gospel.Audio307953.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFile, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so callers set the status first.
        errorBroadcastIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFile != null) {
            errorBroadcastIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", playlistFile);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorBroadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like getStatus, these helpers read only the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent processes intents in
        // order, and a queued CANCEL would run only after the current work; the intent is still
        // queued, where its branch does nothing.
        if (intent != null && "com.elrizo.gospel.Audio307953.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistReader != null) {
                this.playlistReader.state = LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only when the status is not SAVING and the loader is loading or
        // saving, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistReader == null || (!this.playlistReader.isLoading() && !this.playlistReader.isSaving()))) {
            this.playlistReader.state = LoadState.CANCELLED;
        }
        // The builder is cancelled only when it is pending or running.
        if (!(this.playlistExpander == null || (!this.playlistExpander.isPending() && !this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            String playlistId;
            Intent loadedIntent;
            Intent errorBroadcastIntent;
            if ("com.elrizo.gospel.Audio307953.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours.
                long maxPlaylistAge = intent.getLongExtra("com.elrizo.gospel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
                playlist = loadPlaylist(playlistFile, maxPlaylistAge);
                // Cancellation from any of three sources wins over a loaded playlist, so a
                // cancelled load never replaces currentPlaylist.
                if (this.cancelled || ((this.playlistReader != null && this.playlistReader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        loadedIntent = new Intent();
                        loadedIntent.setAction("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get it; the status is already FRESH from
                        // loadPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", playlistFile);
                        sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                } else {
                    // No playlist without cancellation: the status extra tells STALE, NOT_FOUND or
                    // ERROR_LOADING apart, and stays LOADING when the loader failed without an
                    // exception.
                    errorBroadcastIntent = new Intent();
                    errorBroadcastIntent.setAction("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorBroadcastIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.STATUS", this.status.name());
                    errorBroadcastIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", playlistFile);
                    sendBroadcast(errorBroadcastIntent);
                    return;
                }
            } else if ("com.elrizo.gospel.Audio307953.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the in-memory playlist, so a LOAD or setCurrentPlaylist must
                // come first.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // Each id must name a string-array resource; 0 is the value used when an extra is
                // missing.
                int filesResId = intent.getIntExtra("com.elrizo.gospel.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.elrizo.gospel.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.elrizo.gospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.elrizo.gospel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String playlistFile = intent.getStringExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a non-empty name; a null filename passes this check,
                // and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(playlistFile) && intent.getBooleanExtra("com.elrizo.gospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources appResources = getResources();
                    if (appResources != null) {
                        // The builder keeps the playlist's id and title, takes its artist, image,
                        // album and description, and gets its tracks from the four arrays.
                        this.playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
                        if (this.playlistExpander != null) {
                            PlaylistBuilder expander = this.playlistExpander;
                            String[] files = appResources.getStringArray(filesResId);
                            String[] titles = appResources.getStringArray(titlesResId);
                            String[] descriptions = appResources.getStringArray(descriptionsResId);
                            String[] trackTypes = appResources.getStringArray(typesResId);
                            expander.artist = playlist.artist;
                            expander.imageUrl = playlist.imageUrl;
                            expander.album = playlist.album;
                            expander.description = playlist.description;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled builder gives CANCELLED_EXPANDING and leaves currentPlaylist
                // unchanged.
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save follows the EXPANDED broadcast, so receivers see EXPANDED
                            // before SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, playlistFile);
                            return;
                        }
                        return;
                    }
                    // No result without cancellation, for example when getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if ("com.elrizo.gospel.Audio307953.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes the shared playlist; with none set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.elrizo.gospel.Audio307953.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }
}

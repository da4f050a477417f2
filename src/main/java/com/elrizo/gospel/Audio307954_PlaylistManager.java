/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a playlist file
 * and keeps it only if it is fresh enough. EXPAND rebuilds the current playlist with tracks from
 * resource string arrays and can then save it. SAVE writes the current playlist to a file. Results
 * go out as broadcasts, and a successful load or expand replaces the static current playlist. Each
 * status change is stored in a volatile field and in shared preferences, so other components can
 * poll it through the static helpers. CANCEL is handled in onStartCommand, which flags and cancels
 * the active loader or builder.
 */
package com.elrizo.gospel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio307954_PlaylistManager extends IntentService {

    /**
     * Actions of the result broadcasts; every broadcast this service sends also adds
     * CATEGORY_DEFAULT, so receivers must match both.
     */
    private static final String BROADCAST_LOADED =
            "com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
            "com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
            "com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
            "com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.ERROR";
    /**
     * Request actions; LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL is acted
     * on in onStartCommand so it is not queued behind a running job.
     */
    private static final String ACTION_LOAD =
            "com.elrizo.gospel.Audio307954.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.elrizo.gospel.Audio307954.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.elrizo.gospel.Audio307954.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.elrizo.gospel.Audio307954.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.elrizo.gospel.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.elrizo.gospel.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elrizo.gospel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.elrizo.gospel.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.elrizo.gospel.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elrizo.gospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elrizo.gospel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS =
            "com.elrizo.gospel.PlaylistManager.extra.STATUS";
    /**
     * Read only by EXPAND; when true, the expanded playlist is also written to EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elrizo.gospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by the whole process; set after a successful load or expand, read by expand and save,
     * and reachable from other components through the static getter.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Once set, this stays true for the life of this service instance, so each later load or
     * expand it handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; broadcasts read it for EXTRA_STATUS, and onDestroy checks it
     * before cancelling the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * The name is used for the IntentService worker thread.
     */
    public Audio307954_PlaylistManager() {
        super("Audio307954_PlaylistManager");
    }

    /**
     * Returns the playlist only when it loaded and is fresh; in every other case it returns null.
     * Example: maxage 86,400,000 and a file modified two hours ago gives an age of 7,200,000,
     * which is within range, so the result is FRESH. A maxage of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // When the loader was cancelled or failed, no status is written here, so the
                // stored status stays LOADING and null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAge = currentTime - playlistLoader.lastModified;
                    // a negative age counts as stale when a maximum age is given
                    if ( !(maxage > 0) || ((playlistAge >= 0) && (playlistAge <= maxage)) ) {
                        loadedPlaylist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Can be called from any component, because it reads the same preferences file that setStatus
     * writes. It returns UNKNOWN when nothing has been stored yet. The stored value outlives the
     * service, so it shows the last status written.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus retstatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.elrizo.gospel.Audio307954.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            retstatus = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retstatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio307954_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and broadcasts
     * BROADCAST_SAVED with the filename. Invalid input or an IOException sets ERROR_SAVING and
     * sends an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader lets onStartCommand cancel the save, but onDestroy leaves
            // it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // Set only after save returns without throwing, so any IOException falls
                    // through to the error path below.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio307954_PlaylistManager.BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio307954_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the field and the preferences together. commit() writes synchronously on the worker
     * thread, so getStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus nextStatus) {
        status = nextStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.elrizo.gospel.Audio307954.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", nextStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must set the status before calling this; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio307954_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio307954_PlaylistManager.EXTRA_STATUS,
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio307954_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio307954_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a check of either sees an
     * expand in progress.
     */
    static boolean isLoading(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Runs before IntentService queues the intent, so a cancel reaches the job that is running
     * now. It sets the loader state directly and cancels the builder, and the worker's isCancelled
     * checks then see this. The cancel intent is still passed to super and queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled while the status is SAVING, so stopping the
        // service does not cut a save short; any other active load or save is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving()) ) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning()) ) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a bad request briefly shows
                // LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000*60*60*24 = 86,400,000 ms; passing 0 or less turns off the
                // freshness check in loadPlaylist.
                long maxage =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // if omitted, default to a day
                if ((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxage);
                    // Checks the flag, the loader and the builder; if any of them shows
                    // cancellation, a playlist that did load is dropped and CANCELLED_LOADING is
                    // reported.
                    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
                            ((playlistBuilder == null) || !playlistBuilder.isCancelled()) ) {
                        // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, or a
                        // failed loader with the status still LOADING; the NOT_LOADED broadcast
                        // carries whichever status is set.
                        if (loadedPlaylist != null) {
                        // playlist is loaded, broadcast "success"
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        Audio307954_PlaylistManager.BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist get the new playlist; the status
                                // stays FRESH from loadPlaylist.
                                setCurrentPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra(Audio307954_PlaylistManager.EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                        // playlist wasn't loaded, broadcast the status
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audio307954_PlaylistManager.BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Audio307954_PlaylistManager.EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(Audio307954_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // no filename provided, broadcast "error"
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String expandedPlaylistID = null;
                Playlist expandedPlaylist = null;
                // This local shadows the static field, and the code below uses the value read
                // here.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    expandedPlaylistID = currentPlaylist.id;
                    // Each resource id defaults to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is excluded here; a null filename with the flag set
                    // still reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before building starts reports CANCELLED_EXPANDING
                    // with the playlist id and returns, so the flag is checked once, not during
                    // the build.
                    if (cancelled) { // cancel was requested
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the current one's id, title, description,
                            // location, creator and image url, and takes its tracks from the four
                            // resource string arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);
                                playlistBuilder.description = currentPlaylist.description;
                                playlistBuilder.location = currentPlaylist.location;
                                playlistBuilder.creator = currentPlaylist.creator;
                                playlistBuilder.imageUrl = currentPlaylist.imageUrl;
                                expandedPlaylist = playlistBuilder
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // If the builder was cancelled during the build, CANCELLED_EXPANDING is
                    // reported even when build returned a playlist.
                    if ((playlistBuilder == null) || !playlistBuilder.isCancelled()) {
                        if (expandedPlaylist != null) { // success
                            // EXPANDED is set first; if a save follows, the status then moves to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        Audio307954_PlaylistManager.BROADCAST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(Audio307954_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedPlaylistID);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistID);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; SAVING is set even when savePlaylist then
                // rejects a null playlist or an empty filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

}

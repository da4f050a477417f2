/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts with the default category. Progress is kept as a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can query it through the static status checks without binding to the service. The loaded or
 * expanded playlist lives in a static field that outlives the service instance and is read through
 * getPlaylist. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * active loader and builder while onHandleIntent is still busy with an earlier request.
 */
package com.elrizo.gospel;

import android.app.IntentService;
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
public class Audio308004_PlaylistManager extends IntentService {

    // Actions this IntentService can perform
    public static final String ACTION_LOAD = "com.elrizo.gospel.Audio308004.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.elrizo.gospel.Audio308004.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.elrizo.gospel.Audio308004.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.elrizo.gospel.Audio308004.PlaylistManager.action.CANCEL";

    /**
     * NOT_LOADED and ERROR broadcasts carry the status name in EXTRA_STATUS, so a receiver can
     * tell a stale file from a missing or unreadable one.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private SharedPreferences file where setStatus persists the status and getStatus
     * reads it back.
     */
    public static final String SHARED_PREFERENCES_KEY = "com.elrizo.gospel.Audio308004.PlaylistManager";

    /**
     * Extra keys used both by the request intents this service reads and by the broadcasts it
     * sends; FILENAME is read from requests and also echoed in broadcasts.
     */
    static class Extras {
        public static final String EXTRA_FILENAME = "com.elrizo.gospel.PlaylistManager.extra.FILENAME";
        public static final String EXTRA_PLAYLIST_ID = "com.elrizo.gospel.PlaylistManager.extra.PLAYLIST_ID";
        public static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.gospel.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String EXTRA_STATUS = "com.elrizo.gospel.PlaylistManager.extra.STATUS";
        public static final String EXTRA_FILES_RES_ID = "com.elrizo.gospel.PlaylistManager.extra.FILES_RES_ID";
        public static final String EXTRA_TITLES_RES_ID = "com.elrizo.gospel.PlaylistManager.extra.TITLES_RES_ID";
        public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.gospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.gospel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.gospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    static class SharedPreferencesKeys {
        public static final String STATUS = "STATUS";
    }

    /**
     * Latest status, written only through setStatus; volatile because the worker thread writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and checked by the worker after a load and before
     * an expansion; nothing in this class sets it back to false.
     */
    private volatile boolean cancelRequested;
    /**
     * Process-wide playlist shared by every instance and by callers of getPlaylist and
     * setPlaylist; it stays set after the service is destroyed and is replaced on each successful
     * load or expand.
     */
    private static Playlist currentPlaylist;

    /* -- Interface methods -- */
    public Audio308004_PlaylistManager() {
        super("Audio308004_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the instance field, so the answer reflects whichever
     * service instance last called setStatus, even one that has since been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus s = getStatus(wrapper);
        return ((s==PlaylistStatus.LOADING) ||
                (s==PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper wrapper){
        return (getStatus(wrapper)==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus s = getStatus(wrapper);
        return ((s==PlaylistStatus.SAVING) ||
                (s==PlaylistStatus.EXPANDING));
    }
    /* -- End of interface methods -- */

    /* -- Playlist accessors -- */
    static Playlist getPlaylist(){
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }
    /* -- End of playlist accessors -- */

    /* -- Private helper methods -- */
    private void broadcastError(String filename, String playlistId){
        // Sends the current status name with the error, so callers set the failure status before
        // calling this; the filename and playlist id are added only when they are non-null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Extras.EXTRA_STATUS,status.name());
        if (filename!=null)
            broadcastIntent.putExtra(Extras.EXTRA_FILENAME,filename);
        if (playlistId!=null)
            broadcastIntent.putExtra(Extras.EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field first and then persists the name with commit, which writes synchronously,
     * so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus s){
        status=s;
        SharedPreferences sPreferences=this.getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
        if (sPreferences != null){
            SharedPreferences.Editor e = sPreferences.edit();
            if (e!=null){
                e.putString(SharedPreferencesKeys.STATUS, s.name());
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is turned back
     * into a constant with valueOf, so it must match a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper){
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sPreferences=wrapper.getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
        if ((sPreferences != null)&&(sPreferences.contains(SharedPreferencesKeys.STATUS)))
            s= PlaylistStatus.valueOf(sPreferences.getString(SharedPreferencesKeys.STATUS, PlaylistStatus.UNKNOWN.name()));
        return s;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file passes
     * the age check; otherwise it returns null, and the status, if changed, says why.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark this load cancelled from the
        // main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the file's
                // measured age.
                long now=System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled())&&(!loader.hasFailed())) {
                    long duration=now-loader.lastModified;
                    // A maxAge of zero or less turns the check off. Example: with the one-day
                    // default of 86400000 ms and a file last modified 90000000 ms ago, the
                    // duration exceeds maxAge, so the status becomes STALE and null is returned; a
                    // negative duration, meaning a modification time later than now, also counts
                    // as stale.
                    if ((maxAge>0)&&((duration<0)||(duration > maxAge))){
                        setStatus(PlaylistStatus.STALE);
                    }
                    else{
                        playlist= loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename. Success sets SAVED and broadcasts
     * the filename; every other path, including an IOException, falls through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if ((playlist!=null)&&(filename!=null)&&(!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader=new Playlist.PlaylistLoader(playlist);
                if (loader != null){
                        try {
                            loader.save(this, filename);
                            setStatus(PlaylistStatus.SAVED);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    }
    /* -- End of private helper methods -- */

    /* -- Private members -- */
    volatile private Playlist.PlaylistLoader loader;
    /**
     * Held in a field, like the loader, so a cancel or onDestroy can stop an expansion in
     * progress.
     */
    volatile private Playlist.PlaylistBuilder builder;
    /* -- End of Private members -- */

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        // The loader is marked cancelled only when the status is not SAVING, so a save in progress
        // is left to finish; the builder is cancelled when it is pending or running.
        if (((status!=PlaylistStatus.SAVING)) && (loader!=null))
            if ((loader.isLoading())||(loader.isSaving()))
                loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
        if ((builder!=null) && (builder.isPending()||builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Requests reach this method one at a time on the worker thread, in the order they
            // were started.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extras.EXTRA_FILENAME);
                // Default maximum age: one day
                final long maxAge = intent.getLongExtra(Extras.EXTRA_MAX_AGE_MILLISECS,86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if ((filename==null)||("".equals(filename))){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist=loadPlaylistFile(filename,maxAge);
                    // Cancellation takes precedence over the result, so a playlist that loaded
                    // fully is still discarded if a cancel arrived meanwhile.
                    if ((cancelRequested)||((loader!=null)&&(loader.isCancelled()))||((builder!=null)&&(builder.isCancelled()))){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (playlist != null){
                        if (playlist != null){
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so a
                            // receiver can fetch it with getPlaylist straight away.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylistFile returned null; the status extra is STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported a
                        // failure.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Extras.EXTRA_STATUS,status.name());
                        broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
            }
            else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load, expand or setPlaylist left
                // in the shared field; with none, it fails with ERROR_EXPANDING and no id.
                Playlist playlistToExpand=currentPlaylist;
                if (playlistToExpand!=null) {
                    final String playlistId = playlistToExpand.id;
                    // Each ID defaults to 0 when its extra is absent, and each is passed to
                    // getStringArray, so it must name a string array resource.
                    final int files_res_id = intent.getIntExtra(Extras.EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(Extras.EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(Extras.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(Extras.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Extras.EXTRA_FILENAME);
                    // A null filename passes this emptiness test, so saving can still be requested
                    // and then fails in savePlaylist with ERROR_SAVING.
                    final boolean save_after_expanding = (!"".equals(filename))?
                            intent.getBooleanExtra(Extras.EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist playlist;
                    if (cancelRequested){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        playlist = null;
                        return;
                    }
                    else{
                        Resources resources = getResources();
                        if (resources == null){
                            playlist = null;
                        }
                        else{
                            // The builder is stored in the field before the arrays are read, so a
                            // cancel can reach it while tracks are added.
                            builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] trackTypes = resources.getStringArray(track_types_res_id);
                            Playlist.PlaylistBuilder expandingBuilder = builder;
                            // Copying these fields means the expanded playlist keeps the source's
                            // id, name, description, creator, category and language.
                            expandingBuilder.description = playlistToExpand.description;
                            expandingBuilder.creator = playlistToExpand.creator;
                            expandingBuilder.category = playlistToExpand.category;
                            expandingBuilder.language = playlistToExpand.language;
                            playlist = expandingBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during building wins even when build returned a playlist.
                    if ((builder!=null)&&(builder.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }                    
                    else if (playlist!=null){
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist!=null){
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Extras.EXTRA_PLAYLIST_ID,playlist.id);
                            sendBroadcast(broadcastIntent);
                            }
                        // The save runs on this same worker thread after the expanded broadcast,
                        // so the persisted status moves from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING.
                        if(save_after_expanding){
                            savePlaylist(playlist, filename);
                        }                
                    }
                    else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports its own outcome, including
                // ERROR_SAVING when no playlist is loaded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(Extras.EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)){
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // This runs on the main thread before the intent is queued, so a cancel can interrupt the
        // request the worker is running. The cancel intent still goes on to super and later
        // reaches onHandleIntent, which ignores it.
        if ((intent!=null) &&  (ACTION_CANCEL.equals(intent.getAction()))){
            cancelRequested = true;
            if (loader!=null)
                loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (builder!=null)
                builder.cancel();
            // Stopping the service leads to onDestroy, which again cancels the loader and builder
            // if they are still active.
            stopSelf();
        }
        return super.onStartCommand(intent,flags, startId);
    }
}

/*
 * Runs one audio playlist screen: it lists the tracks in a RecyclerView through PlaylistAdapter,
 * drives playback by sending intents to a bound AudioService, and mirrors that service's state
 * from its broadcasts. onCreate inflates the controls and either builds the playlist from resource
 * arrays or asks Audio307956_PlaylistManager to load it, and the manager's reply broadcasts
 * replace the shared playlist field. onStart binds the service and registers three receivers, and
 * onStop must undo both and save the playlist. Shuffle and repeat modes persist in shared
 * preferences, and a long-press menu offers track info, sound setting, sharing and cache actions.
 */
package com.elrizo.gospel;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

//--------------------------------------------------------------------------------------------
public class Audio307956 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Resource id of the app name, used by the menu share and the context-menu share as the
     * fallback text when no track text can be built; onCreate fills it in once.
     */
    int appNameResId = -1;

    private static boolean sEnabled = true;
    /**
     * One helper shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached, passing the style name "material".
     */
    private static AndromoActivity.NavigationHelper sActivityHelper = new AndromoActivity.NavigationHelper();

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it back to null, and
     * updateSeekBar treats null as the cue to refresh the title from the service's now-playing
     * text.
     */
    private TextView trackTitleView;
    /**
     * Filled in by audioConnection when the bind completes and cleared only in onDestroy, so most
     * code null-checks it before sending intents or reading playback state.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so onStart does not issue a second bind while the first is
     * still pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean bindRequested = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state, restored in onCreate, and compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Tint for the transport buttons, title and times; applyColorScheme replaces this starting
     * value once the toolbar colours are known.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; it starts equal to
     * primaryColor and applyColorScheme blends it against the toolbar background.
     */
    private int secondaryColor = primaryColor;

    private AudioCacheService cacheService;
    private AudioCacheStore cacheLoader;

    /**
     * The playlist this screen shows. It is replaced by manager broadcasts, by the resource-built
     * list in onCreate, or by the service's own instance when onServiceConnected finds the two
     * match.
     */
    private Playlist playlist;
    /**
     * When true, the next onServiceConnected or refreshTrackList starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean refreshOnConnect;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item kept from the last options menu, so showRefreshAction and hideRefreshAction
     * can expand or collapse its action view; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It decides whether the
     * playlist goes through the manager for loading, saving in onStop and expansion in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * These flags choose which entries populateContextMenu adds, and onContextItemSelected checks
     * the same flag again before acting on a choice.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is forced into the toolbar with its own icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction = true;

    /**
     * Flipped on each blinker tick so the current time alternates between shown and hidden while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts run on the thread that built the activity; showTrackInfo
     * and the asset failure path post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * True while the track info dialog (id 2) is up or should be shown again after recreation;
     * both dialog buttons and cancel set it back to false.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live item whose metadata lookup returned null; hasChangedHtml compares
     * against it, and it survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). onPrepareDialog reads it to
     * start a lookup, and onSaveInstanceState stores it so onCreate can tell the lookup was
     * interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * The lookup task in flight, kept so cancelling the progress dialog or onDestroy can cancel
     * it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1 when
     * none. The same number is used as the storage permission request code, so
     * onRequestPermissionsResult can map the answer back.
     */
    private int pendingSoundType = -1;
    /**
     * Track index paired with pendingSoundType; every path that finishes or abandons the request
     * puts both back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode streamingMode = PlayerMode.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    private int toolbarColor;

    /**
     * Cancelled and dropped in onStop so a running reconciliation stops touching the cache service
     * after the screen is hidden.
     */
    private CacheUpdateTask cacheTask;
    private boolean cacheBound;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private int displayRotation = -1;

    //----------------------------------------------------------------------------------------------
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        // Ticked by the blinker; starts when playback pauses and stops on Playing, Stopped or
        // Preparing, where the receiver also forces the time visible again.
        @Override
        public final void run()
        {
            // currentTimeView is looked up lazily by setCurrentTime, so a tick that comes first
            // does nothing.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // Toggled after the visibility is set, so with blinkVisible starting false the
                // first tick hides the time, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });


    //==============================================================================================
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Reconciles the cache service's records with files on disk and with the player's state,
         * off the UI thread, then redraws the list if anything changed. doInBackground
         * dereferences this field without a check, so it must be assigned before execute.
         */
        Audio307956 activity;

        /**
         * Returns a Boolean telling onPostExecute whether any cache record was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set whenever a record is changed, so onPostExecute redraws the list only when
            // needed.
            boolean updated = false;

            // Nothing can be reconciled without both a playlist and the cache service, so the task
            // reports no change.
            if (activity.playlist == null || activity.cacheService == null)
            {
                return (new Boolean(updated));
            }

            // Both settings are read once, so every track in this run is judged by the same
            // values.
            boolean cacheEnabled = CachePrefs.isCacheEnabled();
            boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

            // With the service present, playback state is also pushed into the records; without it
            // only the downloaded flag is checked.
            if (activity.audioService != null)
            {
                // True only when the service is playing this same playlist; otherwise its current
                // item belongs to another list and must not mark a row here.
                boolean alsoCheckCurrent = activity.playlist.matches(
                    activity.audioService.getPlaylist());

                // When the lists differ, each track is compared against AudioItem.empty() rather
                // than against a track from another playlist.
                AudioItem item = (alsoCheckCurrent ? activity.audioService.getCurrentItem() :
                    AudioItem.empty());

                int trackCount = activity.playlist.size();

                // The cancelled check lets onStop end a long pass early.
                for (int i = 0; i < trackCount && !isCancelled(); i++)
                {
                    AudioItem item2 = activity.playlist.getItem(i);

                    // Empty slots in the playlist have no uri to look up, so they are skipped.
                    if (item2 == null)
                        continue;

                    String filename = item2.uri;
                    boolean currentTrack = item2.matches(item);

                    if (activity.cacheService.contains(filename))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(filename);

                        // A record that claims a download is cleared when caching is off or the
                        // file is gone. For example, with caching on and the file deleted,
                        // isCachedFilePresent returns false and setDownloaded(filename, false)
                        // runs.
                        if (cacheItem.downloaded &&
                            !(cacheEnabled && activity.isCachedFilePresent(filename)))
                        {
                            activity.cacheService.setDownloaded(filename, false);
                            updated = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued tracks start downloading only when auto download is on and the
                        // item is downloadable and not a live stream.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED)
                        {
                            if (item2.isDownloadable() && !item2.type.isLive())
                            {
                                activity.cacheService.download(item2.uri, false, false);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING ||
                            state == CacheItem.CacheState.STREAMING)
                        {
                            if (!alsoCheckCurrent || !currentTrack)
                            {
                                activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }


                    }

                    // For the service's current track the record is set from the live state:
                    // STREAMING or PLAYING while playing, PAUSED while paused; any other state
                    // leaves the record as it was.
                    if (alsoCheckCurrent && currentTrack)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                updated = true;
                            }
                            else
                            {
                                activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                updated = true;
                            }
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            }
            else
            {
                // Without the service only the downloaded flag is checked, using the same rule as
                // above.
                int trackCount = activity.playlist.size();

                for (int i = 0; i < trackCount && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    String filename;

                    if (item == null)
                        continue;

                    filename = item.uri;

                    if (activity.cacheService.contains(filename))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(filename);
                        if (cacheItem.downloaded &&
                            !(cacheEnabled && activity.isCachedFilePresent(filename)))
                        {
                            activity.cacheService.setDownloaded(filename, false);
                            updated = true;
                        }
                    }
                }
            }

            // Boxed because this AsyncTask is raw-typed and passes its result as Object.
            return (new Boolean(updated));
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            // A cancelled run, a run with no changes, or a missing list skips the redraw.
            if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    //==============================================================================================
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts need no handling here
        }
    }


    //----------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for the two ringtone service actions below.
            String action = intent.getAction();

            if ("com.elrizo.gospel.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.elrizo.gospel.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the playlist manager's replies: loaded and expanded lists replace the
            // playlist, a failed load starts an expansion, and an expansion error hides the
            // refresh progress.
            String action = intent.getAction();

            if ("com.elrizo.gospel.Audio307956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field changes: true when the service has no
                // playlist or holds one matching the old one, so the new list can take its place
                // in the service.
                boolean reattachPlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                // The modes come from preferences before the swap, so the incoming list takes the
                // user's current choices rather than whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static current-playlist slot, not
                // through the intent.
                Playlist newPlaylist = Audio307956_PlaylistManager.getCurrentPlaylist();


                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and player state onto the new list
                    // before the service receives it.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list, with the modes just applied, back through the manager.
                    savePlaylist();

                    if (reattachPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        // Every hand-over to the service in this class resets startPosition to 0
                        // in the same way.
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this list, the blinking time is restarted so the
                    // paused state still shows after the reload.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.elrizo.gospel.Audio307956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be read, so one is built from the resource arrays and
                // expanded.
                expandPlaylist();
            }
            else if ("com.elrizo.gospel.Audio307956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.elrizo.gospel.Audio307956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED, but without a save here, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean reattachPlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio307956_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (reattachPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist arrived, so the refresh progress always ends with
                // the expansion.
                hideRefreshAction();
            }
            else if ("com.elrizo.gospel.Audio307956.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.elrizo.gospel.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException when the extra is not an existing
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        //------------------------------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every action is ignored unless the service's playlist matches this screen's, so
            // broadcasts about another list leave this screen untouched.
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying())
            {
                if ("com.elrizo.gospel.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateStr = intent.getStringExtra("com.elrizo.gospel.extra.STATE");
                    intent.getIntExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra makes valueOf throw, so the service must
                    // always send one of the PlaybackState names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                    switch (state)
                    {
                        case Stopped:
                            // onStop drops the cached seek bar, so it is looked up again here.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;

                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }

                    // After any state change the whole list is redrawn so each row shows the new
                    // state; recyclerView is set in onCreate and is not null-checked here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.elrizo.gospel.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The seek position uses the same units as the seek bar's maximum, which
                        // updateSeekBar sets from getDuration.
                        int seekPosition = intent.getIntExtra("com.elrizo.gospel.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.elrizo.gospel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.elrizo.gospel.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track. Otherwise, while the service is stopped and
                    // the title is not already no_track, the text is replaced by an empty string,
                    // so a stopped player keeps a blank title.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }

                    setTrackTitle(text);
                }
                else if ("com.elrizo.gospel.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.elrizo.gospel.broadcast.ERROR".equals(action))
                {
                    // A missing message leaves the title as it was.
                    String errorStr = intent.getStringExtra("com.elrizo.gospel.extra.ERROR_MESSAGE");
                    if (errorStr != null)
                        setTrackTitle(errorStr);
                }
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    private Runnable progressUpdater = new Runnable()
    {
        // Polls the service once a second while it plays; updateSeekBar starts it and it reposts
        // itself until isPlaying turns false.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getCurrentPosition();

                    // A position of -1 is passed straight to the seek bar and the time reads 0:00.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        //------------------------------------------------------------------------------------------
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder is a ServiceBinder whose serviceRef holds the service instance.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;


            // The seek bar can be filled in only now that the service is known.
            updateSeekBar();


            // A service that is already paused restarts the blinking time.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();


                // An empty service takes this screen's list without auto-play. A matching one wins
                // instead: the screen adopts the service's instance so both share one index and
                // state, and the adapter is switched to it.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(currentPlaylist))
                {
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }

                // A pending request to start from the top is carried out once and cleared.
                if (refreshOnConnect)
                {
                    playTrack(0);
                    refreshOnConnect = false;
                }
            }

            // Indicators are redrawn from preferences now that the service is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        //------------------------------------------------------------------------------------------
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };


    //----------------------------------------------------------------------------------------------
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        //------------------------------------------------------------------------------------------
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // Once connected, the cache service is asked to load this screen's cache data file.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio307956_cache.dat");
        }

        //------------------------------------------------------------------------------------------
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clearing cacheBound lets other code tell the cache service has gone.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    //----------------------------------------------------------------------------------------------
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE only recolours the button and keeps whatever drawable it already has; SEQUENTIAL
        // and any other mode reset the shuffle drawable in the secondary colour.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // The screen's own list is reordered and redrawn only when shuffle is turned on; switching
        // to SEQUENTIAL just records the mode.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        // The service may hold a different Playlist object, so it gets the mode too.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when there is no screen playlist or
                // hasSameOrder says the two orders differ.
                boolean sync = (playlist == null) || !servicePlaylist.hasSameOrder(playlist);

                if (sync)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Both modes live in the "com.elrizo.gospel.AudioActivity" preferences, which
        // getShuffleMode and getRepeatMode read back. commit writes synchronously, so the next
        // read already sees the new value.
        SharedPreferences preferences =
            getSharedPreferences("com.elrizo.gospel.AudioActivity", MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the on-screen indicator shows a toast.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK shows the repeat-one icon; ALL_TRACKS and ONE_TRACK use the primary colour,
        // while OFF and any other mode use the secondary colour.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The mode goes to the service, the screen's list, the indicator and preferences, so all
        // four agree.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);


        SharedPreferences preferences =
            getSharedPreferences("com.elrizo.gospel.AudioActivity", MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // Stored under REPEAT_MODE in the same file getRepeatMode reads.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Toasts only for the indicator button; menu callers pass null.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener that switches on the button id; a back press or outside
        // tap goes to cancelListener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.
            setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }


    //----------------------------------------------------------------------------------------------
    private void updatePlayPauseButtons(boolean playing)
    {
        // The playing flag is honoured only when the service holds this screen's list, so another
        // list's playback shows the play button here.
        if (playing && isCurrentPlaylistPlaying())
            playing = true;
        else
            playing = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Exactly one of play and pause is visible: pause while playing, play otherwise.
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    //----------------------------------------------------------------------------------------------
    private boolean isCachedFilePresent(String uri)
    {
        // False without the cache service or a uri; otherwise it asks the cache service for the
        // file path and checks the file exists.
        return (cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getFilePath(uri)).exists());
    }

    //----------------------------------------------------------------------------------------------
    private boolean hasChangedHtml(String url)
    {
        // True when the url differs from the last failed lookup. A null url gives false; while
        // lastBadHtml is null any non-null url gives true.
        if (url != null && !url.equals(lastBadHtml))
            return (true);
        return (false);
    }

    //----------------------------------------------------------------------------------------------
    private void loadPlaylist(long expiration)
    {
        // Asks the manager to load the saved playlist file; the reply arrives as a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.elrizo.gospel.Audio307956.PlaylistManager.action.LOAD",
            null, this, Audio307956_PlaylistManager.class);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME",
            "Audio307956_playlist.json");
        // Callers pass 86400000 ms (24 hours) normally and 0 when track info was pending across
        // recreation.
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.MAX_AGE_MILLISECS",
            expiration);

        startService(intent);
    }

    //----------------------------------------------------------------------------------------------
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // The lookup is finished, so the refs are cleared first; the dialog work is posted to the
        // handler.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removes the progress dialog (id 3) before the info dialog (id 2) is shown.
                    removeDialog(3);

                    String lineBreak = System.getProperty("line.separator");

                    // With no result, only the item's title and description are shown and the
                    // stats block stays empty, which hides its section.
                    if (result == null || result == DownloadResult.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                    }
                    else
                    {
                        // With a song title the dialog title becomes the item title, two line
                        // breaks, then the song; for example "Morning" and "Hymn" give "Morning",
                        // a blank line, "Hymn".
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status counts as online.
                        String status = ((result.status != 0) ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline));

                        // The stats block is one line each for status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                            status + lineBreak +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                    result.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                    }

                    showingTrackInfo = true;

                    // onPrepareDialog fills dialog 2 from the fields set above, so they must be
                    // set before showDialog.
                    showDialog(2);

                    Audio307956.this.hasChangedHtml(item.uri);
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------
    private void setTrackTitle(String title)
    {
        // The text is kept even when the view is missing, so it can be saved and shown later.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    //----------------------------------------------------------------------------------------------
    private void setCurrentTime(String timeStr)
    {
        // Looked up once and cached; onStop does not clear this one.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeStr);
    }

    //----------------------------------------------------------------------------------------------
    private void setTotalTime(String timeStr)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeStr);
    }

    //----------------------------------------------------------------------------------------------
    private void showToast(String text)
    {
        // Empty or null text is ignored.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void applyColorScheme(int color)
    {
        // A colour of -1 means none was supplied, so the primary colour is taken as the text
        // colour suited to the toolbar theme's background; if the theme attribute is missing, the
        // previous primary stays.
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeId != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveBackgroundColor(this, themeId));
        }
        else
            primaryColor = color;

        // Without a toolbar theme the secondary colour stays equal to the primary.
        secondaryColor = primaryColor;

        {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            // The secondary colour is the toolbar background blended with the primary, giving the
            // dimmer inactive tint for shuffle and repeat.
            if (themeId != 0)
                secondaryColor = ThemeUtils.blendColor(ThemeUtils.resolveBackgroundColor(this, themeId), primaryColor);
        }

        // Transport buttons, title and times take the primary colour; the shuffle and repeat
        // indicators take the secondary.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(primaryColor);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(primaryColor);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(primaryColor);
    }

    //----------------------------------------------------------------------------------------------
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds "title (artist, album, year)" with missing parts dropped, then wraps it in the
        // listening_to string. For example, title "Grace", artist "Choir", no album, year "1990"
        // gives "Grace (Choir, 1990)".
        String trackName = "";

        if (item != null)
        {
            trackName = item.title;

            if (trackName != null && trackName.length() > 0)
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

                if (hasArtist || hasAlbum || hasYear)
                {
                    trackName += " (";

                    if (hasArtist)
                    {
                        trackName += trackArtist;
                        if (hasAlbum)
                            trackName += (", " + trackAlbum);
                        if (hasYear)
                            trackName += (", " + trackYear);
                    }
                    else if (hasAlbum)
                    {
                        trackName += trackAlbum;
                        if (hasYear)
                            trackName += (", " + trackYear);
                    }
                    else if (hasYear)
                    {
                        trackName += trackYear;
                    }

                    trackName += ")";
                }

                // Remote items also carry their uri after a space, so the shared text links to the
                // stream.
                if (item.isRemote())
                {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += item.uri;
                }
            }
            else
            {
                // An item without a title is named by its uri alone, or by an empty name when it
                // has no uri.
                String url = item.uri;

                if (url != null && url.length() > 0)
                    trackName = item.uri;
                else
                    trackName = "";
            }
        }

        return (getString(R.string.listening_to, trackName));
    }

    //----------------------------------------------------------------------------------------------
    private void setTrackAsSound(int trackIndex, int type)
    {
        // The ringtone service works only with mounted external storage, so nothing is sent
        // otherwise.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    // Live streams cannot become a sound, and a ringtone is refused on devices
                    // without phone service.
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, its playlist folder and the RingtoneManager type are handed to
                        // SetRingtoneService, which answers with the broadcasts
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elrizo.gospel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elrizo.gospel.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.elrizo.gospel.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    //----------------------------------------------------------------------------------------------
    private String getSoundTypeName(int type)
    {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (typeName);
    }

    //----------------------------------------------------------------------------------------------
    private void playTrack(int trackIndex)
    {
        // The index is set even when the service is missing, so the list still marks the chosen
        // row.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so an index outside its range ends the call without
        // playing.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null))
        {
            // Auto-play is turned off because the play intent names the track to start.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.elrizo.gospel.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next updateSeekBar refreshes the title from the service.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind it; otherwise
            // the seek bar is refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service, first carrying over the service's current track and
        // player state when the two lists match.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                Playlist.prepare();

                // Compared with the playlist field, which both callers have already set to
                // newPlaylist. When they differ and the service's list does not match the new one,
                // the method returns and the service keeps its own list.
                if (!oldPlaylist.isEqualTo(playlist))
                {
                    if (!oldPlaylist.matches(newPlaylist))
                        return;

                    int index = oldPlaylist.getCurrentIndex();

                    // The old index is kept only if it still points at the service's current item;
                    // otherwise that item is searched in the new list, first as an item, then by
                    // uri, and -1 means not found.
                    if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index),
                        audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }

                    // An index not found in the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto the new list so row icons match.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //----------------------------------------------------------------------------------------------
    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the resource arrays and save it
        // afterwards; the reply is PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent(
            "com.elrizo.gospel.Audio307956.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio307956_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio307956/playlist_790403_695047_307956";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // The empty builder result goes into the manager's static slot before the intent is sent,
        // carrying the path and modes the expansion starts from.
        Audio307956_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio307956_track_files);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio307956_track_titles);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio307956_track_descriptions);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio307956_track_types);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME",
            "Audio307956_playlist.json");
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);
        // Shows the refresh progress, which the PLAYLIST_EXPANDED or ERROR broadcast hides.
        showRefreshAction();
    }

    //----------------------------------------------------------------------------------------------
    private void savePlaylist()
    {
        // The intent carries only the file name, so the list to save must first be placed in the
        // manager's slot.
        Intent intent = new Intent("com.elrizo.gospel.Audio307956.PlaylistManager.action.SAVE",
            null, this, Audio307956_PlaylistManager.class);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME",
            "Audio307956_playlist.json");

        Audio307956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //----------------------------------------------------------------------------------------------
    void refreshTrackList()
    {
        // The adapter is created once and then only given the current playlist, which keeps the
        // RecyclerView's existing adapter.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307956);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the scroll position written by saveListPosition under "listIndex",
            // defaulting to the top.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }


            if (refreshOnConnect && (playlist != null) && (audioService != null))
            {
                // samePlaylist holds true when the service already has this same playlist. A
                // stopped service therefore always restarts at track 0, and a paused one restarts
                // only when it is paused on this playlist.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
                refreshOnConnect = false;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private Playlist.RepeatMode getRepeatMode()
    {
        // Preferences default to OFF, so the fallbacks below run only when the preferences object
        // is null. A stored name that is not a RepeatMode makes valueOf throw.
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences =
            getSharedPreferences("com.elrizo.gospel.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        // Without preferences, the playlist's mode wins, then the service's, then OFF.
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return (mode);
    }

    //----------------------------------------------------------------------------------------------
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.elrizo.gospel.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            String modeString = preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (mode);
    }

    //----------------------------------------------------------------------------------------------
    private void saveListPosition()
    {
        // Saves the first fully visible row, or 0 when none is fully visible, in this activity's
        // own preferences, apart from the shared mode file.
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        // The player state and current track are saved alongside the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private boolean isCurrentPlaylistPlaying()
    {
        // True when the service holds a list matching this one, whether or not it is playing.
        return ((audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist()));
    }

    //----------------------------------------------------------------------------------------------
    private boolean canWriteSettings()
    {
        // Before Android M, writing system settings needed no runtime grant.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
            Settings.System.canWrite(this));
    }

    //----------------------------------------------------------------------------------------------
    private boolean hasPhoneService()
    {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE says
        // otherwise.
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);


        return ((telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    //----------------------------------------------------------------------------------------------
    private void showRefreshAction()
    {
        // Expanding the refresh item's action view shows the progress; if the menu is not built
        // yet, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    //----------------------------------------------------------------------------------------------
    void hideRefreshAction()
    {
        // Also drops any deferred request, so a later menu build does not show progress.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    //----------------------------------------------------------------------------------------------
    private void requestSoundSetting(int type, int trackIndex)
    {
        // Stored first so permission callbacks can find the request again.
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        // Without storage permission, a rationale dialog is shown first when the system advises
        // it; the request code is the sound type so the answer maps back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio307956.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                    // Declining or cancelling the dialog abandons the request.
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // With permission already held, types 1, 2 and 3 become ringtone, notification and
            // alarm; other values do nothing, and the pending request is cleared either way.
            switch (type)
            {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    //----------------------------------------------------------------------------------------------
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        // Saved so onActivityResult can resume the request after the system settings screen.
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                            // Opens this app's write-settings page; request code 50 is what
                            // onActivityResult checks for.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.elrizo.gospel"));
                            startActivityForResult(intent, 50);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    //----------------------------------------------------------------------------------------------
    private void updateSeekBar()
    {
        // Looked up every time because onStop drops the cached view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The seek bar is enabled only while the service holds this screen's list; otherwise
            // it is disabled and left as it was.
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The maximum is the track duration, in the same units as the positions set
                    // below and in the receivers.
                    seekBar.setMax(audioService.getDuration());

                    // A null title view, which playTrack and onStop cause, triggers a title
                    // refresh from the service.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getCurrentPosition();

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // The same variable is reused for the duration; -1 shows 0:00 as total time.
                    progress = audioService.getDuration();

                    if (progress != -1)
                        setTotalTime(TimeFormatter.format(progress));
                    else
                        setTotalTime("0:00");

                    // The once-a-second poll is started only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser)
                    {
                        // Only drags by the user seek; a drag while another list plays moves the
                        // thumb and time without seeking.
                        if (fromUser && (audioService != null))
                        {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Buttons are synced with the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private static String getAnalyticsEvent()
    {
        // Yields "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The screen title from resources.
        return (getString(R.string.Audio307956_activity_title));
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type name "Audio".
        return ("Audio");
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // False: this screen does not handle custom window colours.
        return (false);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void setContentView()
    {
        // All of this screen's views, including the controls stub and the recycler, come from
        // audio_main.
        setContentView(R.layout.audio_main);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean isDetailActivity()
    {
        // False: this is not a detail screen.
        return (false);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" style name.
        return (sActivityHelper.isParentReachable(this, "material"));
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean isToolbarEnabled()
    {
        // True: the toolbar is used, and onToolbarSwatchReady colours the controls from it.
        return (true);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        // Codes 1 to 3 are the sound types used as storage permission codes; a grant with a
        // non-empty result sets the pending track as that sound.
        boolean granted;

        switch (requestCode)
        {
            case 1:
                granted = (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                granted = (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                granted = (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Other codes belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any answer, granted or not.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen.
        if (requestCode == 50)
        {
            boolean canWriteSettings = canWriteSettings();

            if (canWriteSettings)
            {
                // If writing is now allowed and a full request is pending, it restarts, which may
                // in turn ask for storage permission.
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1))
                {
                    requestSoundSetting(pendingSoundType, pendingTrackIndex);
                }
            }
            else
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void populateContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry's group id names the action and its item id carries the track index, which
        // onContextItemSelected reads back.
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);

            // A missing item gets the generic title and no track info entry, but the other entries
            // are still added.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex,
                    0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in setTrackAsSound.
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, trackIndex,
                    0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, trackIndex,
                    0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, trackIndex,
                    0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, trackIndex,
                    0, R.string.audio_context_menu_share);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index; -1 makes the whole menu choice fall through to the base
        // class.
        int trackIndex = -1;
        boolean handled = false;

        trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            handled = true;

            // The group id names the action; any group not listed leaves handled false.
            switch (item.getGroupId())
            {
                // Track info stores the item and shows the progress dialog (id 3); onPrepareDialog
                // starts the lookup.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            audioItem.type.isLive();

                            trackInfoItem = audioItem;

                            showDialog(3);
                        }
                    }
                    break;

                // Ringtone, notification and alarm each need write-settings access first, then
                // storage permission inside requestSoundSetting.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundSetting(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundSetting(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundSetting(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                // Shares the track's now-playing text as plain text; the app name is the fallback
                // text.
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent contextIntent = null;
                        AudioItem audioItem;

                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                                contextIntent = new Intent(android.content.Intent.ACTION_SEND);
                                contextIntent.setType("text/plain");
                                contextIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (contextIntent != null)
                            startActivity(contextIntent);
                    }
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only when the chosen track is the service's current track in this
                // list.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Stop uses the same rule as pause.
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Rewind: the current track is sought to 0 and its cache progress reset; any other
                // track only has its cache progress reset. The list redraws when either happened.
                case 18:
                    boolean sync = false;

                    if ((playlist != null) && (audioService != null))
                    {
                        boolean currentTrack = (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex));

                        if (currentTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            sync = true;
                            if (cacheService != null)
                                cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                        }
                        else if (cacheService != null)
                        {
                            sync = true;
                            cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                        }

                        if (sync)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Group 11 downloads downloadable, non-live items, through the bound cache service
                // or, when it is not bound, with a DOWNLOAD intent marked AUTOPLAY true.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.elrizo.gospel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elrizo.gospel.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elrizo.gospel.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Group 12 is the same download as group 11 with the last flag and AUTOPLAY false.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.elrizo.gospel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elrizo.gospel.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elrizo.gospel.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Delete goes through the cache service when bound, otherwise through a DELETE
                // intent.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.elrizo.gospel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elrizo.gospel.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        // Unhandled choices fall through to the base class.
        return handled || super.onContextItemSelected(item);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Menu items are added from audio_list_options_menu and then trimmed by the flags below.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);


        if (shareAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }


        // The refresh item is kept only for expandable playlists, and a progress request made
        // before the menu existed is replayed now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finished by the base class's three-argument overload, passing the inflater and false.
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The shuffle entries leave handled false, so the base class also sees them.
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries act only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share prefers the service's now-playing text, with the uri added for remote items;
            // without a service track it uses the playlist's current item; the app name is the
            // last fallback.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackName);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;

            // Saves the scroll position first, then rebuilds the list through the manager.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stop needs the service; the item counts as handled either way.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent2 = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Id 3 is the cancellable progress shown while a lookup runs; id 2 is the info dialog.
        Dialog dialog = null;

        switch (dialogId)
        {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress cancels the lookup and clears its state, so a
                        // late result does not open the info dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // The inflated view is kept so onPrepareDialog can fill its sections each time
                // dialog 2 is shown.
                trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return (dialog);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo fields; preparing dialog 3 starts the lookup whose
        // result opens dialog 2.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its text is
                // non-empty and hidden together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // the offset is the one saved in onSaveInstanceState, or 0 for a fresh
                            // result.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

            }
        }
        else if (dialogId == 3)
        {
            // A null item means nothing to look up, so the progress dialog is removed.
            final AudioItem item = trackInfoItem;

            if (item != null)
            {
                if (!item.type.isLive())
                {
                    trackInfoItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public final void onResult(DownloadResult result)
                        {
                            showTrackInfo(item, result);
                        }
                    };
                    // Asset tracks are read through a file descriptor from the app's assets.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String fullName = item.uri;

                            String saveFolder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset name; for example
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (saveFolder != null && !"".equals(saveFolder))
                                fullName = saveFolder + "/" + fullName;

                            AssetFileDescriptor afd = getAssets().openFd(fullName);
                            assetTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the info dialog still opens with just
                            // the title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;

                                        trackInfoDescription = item.description;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Non-asset, non-live tracks use RemoteInfoTask on the item's uri.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
                else
                {
                    // Live streams use MetadataTask unless this uri's last lookup failed; then the
                    // dialog opens straight away with the empty result.
                    if (hasChangedHtml(item.uri))
                    {
                        trackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onResult(DownloadResult result)
                            {
                                // A failed lookup records the uri, so the next ask skips it.
                                if (result == null) lastBadHtml = item.uri;
                                showTrackInfo(item, result);
                            }
                        };
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        // Handles the control buttons; prev and next go through the service only when it holds
        // this list, otherwise they move this list's own index and redraw.
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play hands the service this list and starts its current index, or 0 without a
                // playlist; nothing happens until the service is bound.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("com.elrizo.gospel.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button flips between SEQUENTIAL and SHUFFLE, with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a
                // toast each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onItemSelected(int trackIndex)
    {
        // A negative index is ignored; any other plays that track.
        if (trackIndex >= 0)
        {
            playTrack(trackIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entry matching the stored shuffle mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem subitem = submenu.findItem(id);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Ticks the matching repeat entry; OFF and any other mode tick repeat_mode_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subitem = submenu.findItem(id);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        // Cancels any lookup so its result cannot open a dialog on a destroyed screen.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        // The scroll position and player state are saved each time the screen leaves the
        // foreground.
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestart()
    {
        // For expandable playlists the ad is refreshed and the list reloaded by the manager's
        // state: EXPANDED expands again, SAVED loads with a 24 hour maximum age.
        super.onRestart();

        if (playlistExpandable)
        {
            AdController.refresh();

            PlaylistStatus status = Audio307956_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // No extra state beyond the base class; onCreate reads this screen's keys.
        super.onRestoreInstanceState(savedInstanceState);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        // Nothing beyond the base class.
        super.onResume();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the recreation as a configuration change; onPause clears the flag.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here are read back in onCreate and must match there, including
        // "LastBad7Html".
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while it is showing.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStart()
    {
        // Bind and receivers pair with the unbind and unregister in onStop; each null or flag
        // check stops them being set up twice.
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerMode(this);

        // The first bind uses the START action with player type 0.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.elrizo.gospel.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elrizo.gospel.broadcast.STATE_CHANGED");
            filter.addAction("com.elrizo.gospel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elrizo.gospel.broadcast.POSITION_CHANGED");
            filter.addAction("com.elrizo.gospel.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrizo.gospel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elrizo.gospel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elrizo.gospel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.elrizo.gospel.Audio307956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrizo.gospel.Audio307956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrizo.gospel.Audio307956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrizo.gospel.Audio307956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrizo.gospel.Audio307956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the seek bar; it stays disabled until the service connects.
        updateSeekBar();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        // Undoes onStart: saves the playlist, stops the cache task, unbinds, unregisters, and
        // drops cached views.
        super.onStop();

        // Expandable playlists are saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio307956_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again when next needed.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A background of -1 leaves the controls uncoloured; the text colour goes to
        // applyColorScheme, where -1 means derive it from the theme.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyColorScheme(textColor);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint()
    {
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the views, restores saved dialog and refresh state, then picks where the playlist
        // comes from before the colours are applied.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio307956_activity_title);

        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);

        if (placeholder != null)
        {
            // With inflated id NO_ID, the inflated root keeps the id from its own layout instead
            // of one from the stub.
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);

            View content = placeholder.inflate();
            if (content == null)
                        placeholder.setVisibility(View.GONE);
        }

        // Each control is wired to this activity's onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);



        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size is set because list changes do not alter the view's own size; the layout must
        // contain this recycler, since it is not null-checked.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameResId as not yet filled.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // Becomes true when a lookup was interrupted, so the playlist is loaded with a 0 maximum
        // age instead of 24 hours.
        boolean needTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                needTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        // No automatic start from the top on this launch.
        refreshOnConnect = false;

        // When the manager is idle: an expandable list is loaded through it, while any other is
        // built here from the resource arrays with the stored modes and shown at once.
        if (!Audio307956_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307956_track_types,
                R.array.Audio307956_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio307956/playlist_790403_695047_307956";
                Playlist.PlaylistBuilder resourceBuilder =
                    builder.addTracks(this, R.array.Audio307956_track_files,
                        R.array.Audio307956_track_titles,
                        R.array.Audio307956_track_descriptions,
                        R.array.Audio307956_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }
        }
        else
        {
            // While the manager is busy, its broadcasts will deliver the list; a fresh start only
            // sets the flags, and progress shows if it is expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio307956_track_types,
                    R.array.Audio307956_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio307956_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdController.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // The display rotation at creation is recorded.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyColorScheme take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies others.
        applyColorScheme(-1);
    }
}

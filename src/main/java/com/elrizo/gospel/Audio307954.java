/*
 * Runs an audio playlist screen: a RecyclerView of tracks above play, pause, skip, shuffle, repeat
 * and seek controls, which steer a bound AudioService through action intents. The playlist is
 * either built at once from resource arrays or, when expandable, loaded and expanded by
 * Audio307954_PlaylistManager. PlaylistManagerReceiver turns that manager's broadcasts into a new
 * `playlist`, which syncPlaylist then hands to the service. AudioServiceReceiver applies playback
 * broadcasts only while the service holds a matching list. onStart binds the service and registers
 * the receivers, and onStop undoes both. Context-menu actions set system sounds after permission
 * steps, share text, show track-info dialogs, or drive the cache service.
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

public class Audio307954 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio307954_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and appends "_event", so the result is "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean initialized = true;

    /**
     * This file holds the shuffle and repeat modes. The scroll position and player state go to
     * getPreferences(Context.MODE_PRIVATE) instead, so the two must not be mixed up.
     */
    private final static String PREFS_NAME = "com.elrizo.gospel.AudioActivity";
    /**
     * Both keys store an enum constant's name(), and the getters read it back with valueOf.
     * valueOf throws IllegalArgumentException if the stored text names no constant. When a key is
     * missing, the defaults are OFF and SEQUENTIAL.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches it to resume a pending sound request.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Each value names the pending sound operation and also travels as the runtime-permission
     * request code. onRequestPermissionsResult can therefore tell from the code alone whether to
     * set a ringtone (1), a notification sound (2) or an alarm sound (3). Context-menu groups 1 to
     * 3 use the same numbers.
     */
    private final static int REQUEST_ON_CLICK_SET_RINGTONE = 1;
    private final static int REQUEST_ON_CLICK_SET_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ON_CLICK_SET_ALARM_SOUND = 3;

    /**
     * IDs of the two managed dialogs. DIALOG_GETTING_INFO is an indeterminate progress dialog
     * whose onPrepareDialog starts the lookup task, and DIALOG_TRACK_INFO shows the result.
     * showTrackInfo removes the first before showing the second.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_INFO = 3;

    /**
     * Static, so one helper serves every instance; isParentReachable delegates to it with the
     * "material" argument.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // For permission request from Marshmallow:
    private int pendingRequestCode = -1;
    /**
     * Both fields are -1 when nothing is pending and are always reset together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop. The null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
     * R.string.no_track to decide whether to blank the title.
     */
    private String statusText;

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Stays -1 until onCreate resolves it through AppInfo. The share actions use it to fall back
     * to the app name when there is no track text.
     */
    int appNameResId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resources need expanding by the playlist manager. It picks between
     * loading and building the list in onCreate, and it gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;       // flag set to play the first track when the list is refreshed
    private boolean retainingInstance;    // is app in the process of retaining a non-configuration instance?
    /**
     * Non-null only while the options menu keeps the refresh item (needRefreshAction).
     * startRefreshing and stopRefreshing expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh started before the options menu existed, so onCreateOptionsMenu can
     * start it then. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it together with
     * playlistExpandable, or restores it from the saved state.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled.
     * onPrepareDialog fills the dialog only while it is set, and onSaveInstanceState records the
     * dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore cacheHelper;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * The scroll offset and the trackInfo strings are filled by setTrackInfo or restored from the
     * saved state. onPrepareDialog reads them, and onSaveInstanceState saves them, so a recreated
     * dialog shows the same content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Context-menu group 6 sets it just before showDialog, and
     * it is saved as the "GettingTrackInfo" parcelable. It is cleared by showTrackInfo, a failed
     * asset open, a cancelled progress dialog or onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup (MetadataTask, AssetInfoTask or RemoteInfoTask). It is held so the
     * progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Uri of the last live stream whose metadata lookup returned null. isNewUrl compares against
     * it so that stream is not looked up again. volatile makes a write from one thread visible to
     * reads on another. The value is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Replaced in onStart by the mode stored in PodcastPreferences.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Both come from ServiceBinder.serviceRef in the matching ServiceConnection. audioService is
     * cleared only in onDestroy, so it can still be set after onStop has unbound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    // Colors:
    private int toolbarColor;
    /**
     * Starting tints; applyColorTheme replaces them in onCreate and again in onToolbarSwatchReady.
     * iconColor tints the main buttons and texts. activeIconColor tints the shuffle and repeat
     * indicators when their mode is off.
     */
    private int iconColor = -536870913;
    private int activeIconColor = -536870913;

    // Toast used to show user feedback without queueing:
    private Toast toast = null;

    /**
     * serviceBound turns true in onServiceConnected, and serviceBinding turns true when
     * bindService is called. onStart binds only when both are false. onStop unbinds when either is
     * true, so a bind still waiting for its connection is also released.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean serviceBinding = false;

    // Context menu items:
    private boolean ringtoneMenuEnabled = false;
    /**
     * Checked twice: populateContextMenu adds an entry only for an enabled action, and
     * onContextItemSelected ignores groups 1 to 4 whose flag is off. With these values,
     * populateContextMenu adds only the track-info and share entries.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    // Options menu items:
    private boolean showShareOption = true;

    /**
     * Next visibility for the blinker to apply to the current-time text; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from showTrackInfo
     * and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    // For tracking device rotation:
    private int displayRotation = -1;

    /**
     * Wires the control strip and the list, restores saved fields, then obtains the playlist. If
     * the playlist manager is idle, an expandable list is requested with loadPlaylist and arrives
     * later through PlaylistManagerReceiver. A non-expandable list is built right here from
     * resource arrays and shown. If the manager is already busy, only the refresh flags and
     * spinner are restored. Binding the service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio307954_activity_title);

        // Try to inflate the "music controls" control (isn't automatic because it's in a view stub):
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {

            // NO_ID leaves the inflated root with the id from its own layout instead of an id
            // given by the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {

                // If inflation failed, hide the stub so it does not obstruct clicks on the lowest list item:
                stub.setVisibility(View.GONE);
            }
        }

        // The controls come from the stub just inflated and may be absent, so each listener is
        // attached only when its view exists.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter content changes do not change its
        // own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when the saved state shows a pending track-info lookup or an open info dialog. It
        // makes the playlist load below ask for a maximum age of 0 instead of one day.
        boolean isGetting = false;

        if (savedInstanceState != null) {

            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            isGetting = (this.trackInfoItem != null || this.showingTrackInfo);

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");

            // Shows the restored status text at once; setTrackTitle also stores it back into
            // statusText.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation; onServiceConnected and refreshTrackList act on it only when
        // it is set.
        this.pendingRefresh = false;

        // When no load is in progress, this activity decides how the list is obtained. Otherwise
        // it leaves the running load to deliver the list by broadcast.
        if (!Audio307954_PlaylistManager.isLoading(this)) {

            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio307954_track_types, R.array.Audio307954_track_files);

            if (this.playlistExpandable) {

                this.needRefreshAction = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day; a restored info request or dialog
                // passes 0 instead.
                loadPlaylist(!this.showingTrackInfo && !isGetting ? 86400000L : 0L);  // 24 hours
            }
            else {
                // Build the playlist from resources:
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // expandPlaylist uses the same path string for its builder.
                builder.path = "Audio307954/playlist_790403_695047_307954";

                builder = builder.addTracks(
                        this,
                        R.array.Audio307954_track_files,
                        R.array.Audio307954_track_titles,
                        R.array.Audio307954_track_descriptions,
                        R.array.Audio307954_track_types
                );

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from PREFS_NAME, so the built list starts in the modes
                // the user last chose.
                builder.shuffleMode = this.getSavedPlaylistMode();
                builder.repeatMode = this.getSavedRepeatMode();
                builder.className = this.getClass().getName();

                playlist = builder.build();

                // Attaches the adapter, or hands it the new list, and scrolls to the saved
                // position.
                this.refreshTrackList();
            }

        }
        else {

            // With a saved state the flags were already restored from the bundle. On a fresh start
            // they are recomputed from the resources.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio307954_track_types, R.array.Audio307954_track_files);
            }

            // A running expansion restores the refresh spinner, or marks it to start once the menu
            // exists.
            if (Audio307954_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdController.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 takes the icon color from the toolbar theme; onToolbarSwatchReady may later apply a
        // palette color.
        this.applyColorTheme(-1);
    }

    /**
     * Builds the sharing text for a track: the title, then whichever of artist, album and year are
     * non-empty, comma-separated in parentheses, then the uri for remote items. With no title, the
     * uri alone is used. The result is wrapped in R.string.listening_to. Example: title "Hymn", no
     * artist, album "Live", year "1999" on a local item gives "Hymn (Live, 1999)". A null item
     * wraps an empty string.
     */
    private String getNowPlayingText(AudioItem item) {

        String nowPlaying = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";

                    if (hasArtist) {

                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {

                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The title is non-empty in this branch, so a space always separates it from the
                // uri.
                if (item.isRemote()) {

                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            }
            else {
                // Without a title the uri alone is used, or an empty string when the uri is null
                // or empty.
                String url = item.uri;

                title = (url != null && url.length() > 0 ? item.uri : "");
            }

            nowPlaying = title;
        }

        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * requestCode 1 to 3 chooses ringtone, notification or alarm. position is the playlist
     * position handed to setAsSound. The pair is stored first because the permission result
     * arrives later in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, int position) {

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;

        // Without the storage permission the operation waits: a rationale dialog or the system
        // request runs first, and the stored pair lets the later callback finish it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // In the rationale dialog, Cancel, any other button, or a cancel by back clears
                // the pending pair; only OK goes on to ask the system.
                showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio307954.this.pendingRequestCode = -1;
                                Audio307954.this.pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:

                                // The stored code becomes the request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3 and picks the
                                // sound type from it.
                                ActivityCompat.requestPermissions(
                                    Audio307954.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode
                                );

                                break;

                            default:
                                Audio307954.this.pendingRequestCode = -1;
                                Audio307954.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio307954.this.pendingRequestCode = -1;
                        Audio307954.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {

                // No explanation needed; request the permission:
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode
                );

                // Result of the request is handled in onRequestPermissionsResult() callback.
            }

        }
        else {  // permission has been granted, so just do what we wanted to do:

            // The permission is already held, so the operation runs now and the pair is cleared,
            // since no callback follows. A code other than 1 to 3 does nothing but is cleared as
            // well.
            switch (requestCode) {

                case REQUEST_ON_CLICK_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_ON_CLICK_SET_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ON_CLICK_SET_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio, so a ringtone is refused only when the
     * device reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneRadio() {

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. If no preferences object is returned,
     * it falls back to the local playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {

            String name = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if(repeatMode == null) {

            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else
            if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, applied to the shuffle mode, with SEQUENTIAL as both the
     * default and the last fallback.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {

            String name = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if(shuffleMode == null) {

            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Writes the first fully visible row to this activity's private preferences, using 0 when no
     * row is fully visible, as with an empty list. With a playlist, it also writes the player
     * state name and the current index. refreshTrackList reads listIndex back to restore the
     * scroll. commit writes synchronously, so the values are stored when the call returns.
     */
    private void savePreferences() {

        if (this.layoutManager != null) {

            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The audio_main layout supplies the ids looked up in onCreate: the music_controls stub, the
     * recycler and contentAdLayout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ServiceConnection for playing music:
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service out of the binder, then reconciles the lists. A service with no tracks
        // receives this playlist. If the service's list matches this one, that instance is adopted
        // here and by the adapter, so both share one current index and state. In both of those
        // cases, the next play starts at position 0 without autoplay. A refresh waiting for the
        // service then plays track 0, and the indicators show the saved modes.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder)binder;

            Audio307954.this.audioService = (AudioService)serviceBinder.serviceRef.get();
            Audio307954.this.serviceBound = true;

            Audio307954.this.updateSeekBar();

            // A service that is already paused makes the time display blink, as a Paused broadcast
            // would.
            if (Audio307954.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio307954.this.startIndicatorBlinker();
            }

            // Check for playlist consistency - compare the given playlist with
            // the one returned by the service:
            if (Audio307954.this.playlist != null && Audio307954.this.audioService != null) {

                Playlist serviceList = Audio307954.this.audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {

                    Audio307954.this.audioService.setPlaylist(Audio307954.this.playlist);
                    Audio307954.this.audioService.startPosition = 0;
                    Audio307954.this.audioService.setAutoPlay(false);
                }
                else if (Audio307954.this.playlist.matches(serviceList)) {

                    Audio307954.this.playlist = serviceList;

                    // set the start index and start flag for the next play action:
                    Audio307954.this.audioService.startPosition = 0;
                    Audio307954.this.audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)Audio307954.this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A refresh waiting for the service plays the first track, then the flag is
                // cleared so this fires once.
                if (Audio307954.this.pendingRefresh) {

                    Audio307954.this.playTrackAt(0);
                    Audio307954.this.pendingRefresh = false;
                }
            }

            Audio307954.this.updateShuffleIndicator(Audio307954.this.getSavedPlaylistMode());
            Audio307954.this.updateRepeatIndicator(Audio307954.this.getSavedRepeatMode());
        }

        // Called when the connection to the service is lost, not on unbindService. Only the flag
        // is cleared, and audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Audio307954.this.serviceBound = false;
        }
    };

    // ServiceConnection for caching music:
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Keeps the cache service and asks it to use the cache file named below.
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            Audio307954.this.cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            Audio307954.this.cacheServiceBound = true;

            // Initialize the cache:
            String cacheFileName = "Audio307954_cache.dat";

            Audio307954.this.cacheService.requestCache(cacheFileName);
        }

        // Drops cacheHelper along with the bound flag.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Audio307954.this.cacheServiceBound = false;
            Audio307954.this.cacheHelper = null;
        }
    };

    // Indicator blinker:
    private BlinkController indicatorBlinker = new BlinkController(new Runnable() {

        // Each tick toggles the current-time text. stopIndicatorBlinker forces it visible when
        // the blinking stops.
        @Override
        public void run() {

            // Ticks that come before currentTimeView has been looked up change nothing, not even
            // blinkVisible.
            if (Audio307954.this.currentTimeView != null) {

                if (Audio307954.this.blinkVisible) {
                    Audio307954.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio307954.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio307954.this.blinkVisible = (Audio307954.this.blinkVisible ? false : true);
            }
        }
    });

    /**
     * Refreshes the seek position and time text once a second. It reposts itself only while the
     * service is playing, so it stops by itself on pause or stop, and updateSeekBar starts it
     * again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (Audio307954.this.audioService != null && Audio307954.this.seekBar != null) {

                int position = Audio307954.this.audioService.getCurrentPosition();

                if (position != -1) {

                    Audio307954.this.seekBar.setProgress(position);
                    Audio307954.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Audio307954.this.seekBar.setProgress(position);
                    Audio307954.this.setCurrentTimeText("0:00");
                }

                if (Audio307954.this.audioService.isPlaying()) {
                    // Posting through the seek bar runs the next tick on the UI thread.
                    Audio307954.this.seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * A background pass that brings the cache service's per-track records in line with the files
     * on disk and with playback. It returns TRUE when any row changed. It reads the playlist and
     * services through `activity`, which must be set before execute. onPostExecute then redraws
     * the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio307954 activity;

        @Override
        protected final Object doInBackground(Object ... params) {

            boolean listNeedsRefresh;

            if(this.activity.playlist != null  && this.activity.cacheService != null) {

                // Both settings are read once per pass.
                boolean keepFiles = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {

                    // With a matching list, the service's current item is compared row by row.
                    // Otherwise AudioItem.empty() is compared, and isCurrent only counts together
                    // with isActiveList.
                    boolean isActiveList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem activeItem = (isActiveList ? this.activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = this.activity.playlist.size();

                    listNeedsRefresh = false;

                    // The loop checks isCancelled on each step, so cancel(true) from onStop ends
                    // the pass early.
                    for (int position = 0; position < size && !this.isCancelled(); position++) {

                        AudioItem item = this.activity.playlist.getItem(position);

                        if (item != null) {

                            String path = item.uri;
                            boolean isCurrent = item.matches(activeItem);

                            if (this.activity.cacheService.contains(path)) {

                                CacheItem cacheItem = this.activity.cacheService.getItem(path);

                                // A downloaded record is cleared unless caching is on and the file
                                // exists. Example: with keepFiles false, every downloaded record
                                // is cleared; with keepFiles true, only records whose file is
                                // missing are cleared.
                                if (cacheItem.downloaded && !(keepFiles && this.activity.isCachedFileAvailable(path))) {
                                    this.activity.cacheService.setDownloaded(path, false);
                                    listNeedsRefresh = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Auto-download starts queued items that are downloadable and not
                                // live. Otherwise, a record still marked playing or streaming is
                                // set to STOPPED unless it is the current track of the service's
                                // list.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isActiveList || !isCurrent)) {

                                    this.activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    listNeedsRefresh = true;
                                }
                            }

                            // The current track's record is set to STREAMING, PLAYING or PAUSED
                            // from the service state on every pass. The pass therefore reports a
                            // refresh whenever that track is playing or paused.
                            if (isActiveList && isCurrent) {

                                if (this.activity.audioService.isPlaying()) {

                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        listNeedsRefresh = true;
                                    } else {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        listNeedsRefresh = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    listNeedsRefresh = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without the audio service, only the downloaded flags are checked.
                    int size = this.activity.playlist.size();

                    listNeedsRefresh = false;

                    for (int position = 0; position < size && !this.isCancelled(); position++) {

                        AudioItem item = this.activity.playlist.getItem(position);

                        if (item != null) {

                            String path = item.uri;

                            if (this.activity.cacheService.contains(path)
                                && this.activity.cacheService.getItem(path).downloaded
                                && !(keepFiles && this.activity.isCachedFileAvailable(path))) {

                                this.activity.cacheService.setDownloaded(path, false);
                                listNeedsRefresh = true;
                            }
                        }
                    }
                }
            } else {

                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }

                // With no playlist or no cache service, nothing is checked and the list is not
                // redrawn.
                listNeedsRefresh = false;
            }

            return new Boolean(listNeedsRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean refreshList = (Boolean)result;

            // Refresh the list:
            if (!this.isCancelled() && refreshList && this.activity.recyclerView != null) {

                RecyclerView.Adapter adapter  = this.activity.recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Empty, so a cancelled pass leaves the list as it is.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies playback broadcasts to the control strip. Every broadcast is ignored unless the
     * service's playlist matches this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (Audio307954.this.isPlayingThisPlaylist()) {

                if ("com.elrizo.gospel.broadcast.STATE_CHANGED".equals(action)) {

                    String stateName = intent.getStringExtra("com.elrizo.gospel.extra.STATE");
                    intent.getIntExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);

                    // valueOf throws IllegalArgumentException for an unknown state name, and
                    // NullPointerException when the extra is missing.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {

                        // Preparing shows the service's now-playing text, the pause button and a
                        // zero position.
                        case Preparing:

                            if (Audio307954.this.audioService != null) {
                                Audio307954.this.setTrackTitle(Audio307954.this.audioService.getNowPlayingText());
                            }

                            Audio307954.this.updatePlayPauseButtons(true);
                            Audio307954.this.stopIndicatorBlinker();

                            if (Audio307954.this.seekBar != null) {
                                Audio307954.this.seekBar.setProgress(0);
                            }

                            Audio307954.this.setCurrentTimeText("0:00");

                            break;

                        // Stopped resets the seek bar and buttons, and blanks the title unless it
                        // already shows the no-track message.
                        case Stopped:

                            Audio307954.this.resetSeekBar();
                            Audio307954.this.updatePlayPauseButtons(false);
                            Audio307954.this.stopIndicatorBlinker();

                            if (Audio307954.this.statusText != null &&
                                !Audio307954.this.statusText.equals(Audio307954.this.getString(R.string.no_track))) {

                                Audio307954.this.setTrackTitle("");
                            }

                            break;

                        case Playing:

                            Audio307954.this.updateSeekBar();
                            Audio307954.this.updatePlayPauseButtons(true);
                            Audio307954.this.stopIndicatorBlinker();

                            break;

                        case Paused:

                            Audio307954.this.updatePlayPauseButtons(false);
                            Audio307954.this.startIndicatorBlinker();

                            break;

                        default:
                            break;
                    }

                    // Every state change redraws all rows, so they can reflect the new state.
                    RecyclerView.Adapter adapter = Audio307954.this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.elrizo.gospel.broadcast.POSITION_CHANGED".equals(action)) {

                    if (Audio307954.this.seekBar != null) {

                        // The position extra defaults to 0 when absent.
                        int position = intent.getIntExtra("com.elrizo.gospel.extra.SEEK_POSITION", 0);

                        Audio307954.this.seekBar.setProgress(position);
                        Audio307954.this.setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.elrizo.gospel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlayingText = intent.getStringExtra("com.elrizo.gospel.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no-track message. Non-empty text is blanked instead
                    // when the service is stopped and the title is not the no-track message.
                    // Example: once Stopped has blanked the title, statusText is "", so a late
                    // broadcast also gives "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio307954.this.getString(R.string.no_track);
                    } else if (Audio307954.this.audioService != null
                        && Audio307954.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio307954.this.statusText != null
                        && !Audio307954.this.statusText.equals(Audio307954.this.getString(R.string.no_track))) {

                        nowPlayingText = "";
                    }

                    Audio307954.this.setTrackTitle(nowPlayingText);

                } else if ("com.elrizo.gospel.broadcast.TRACK_CHANGED".equals(action)) {

                    // nothing to do

                } else if ("com.elrizo.gospel.broadcast.ERROR".equals(action)) {

                    String errorMessage = intent.getStringExtra("com.elrizo.gospel.extra.ERROR_MESSAGE");

                    // Error text replaces the title; a missing message leaves the title as it is.
                    if (errorMessage != null) {
                        Audio307954.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    // Receive result of ringtone set in broadcast receiver:
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both ringtone-service outcomes are recognized, and neither changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.elrizo.gospel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.elrizo.gospel.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService to become a ringtone, notification or alarm sound. The
     * checks run in order: external storage mounted, a playlist, a valid position, a non-null
     * item, not a live stream, and, for ringtones, a phone radio. Each failure shows its own
     * toast. Example: position -1 fails isValidIndex, the item stays null, and the
     * could-not-get-item toast appears.
     */
    private void setAsSound(int position, int type) {

        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

            AudioItem item = null;

            if (this.playlist != null) {

                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if(item != null) {

                    if (item.type.isLive()) {

                        String typeName = this.getSoundTypeName(type);

                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();

                    } else {

                        // Devices without a radio may still set notification and alarm sounds.
                        if (this.hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {

                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.elrizo.gospel.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elrizo.gospel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elrizo.gospel.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = this.getSoundTypeName(type);

            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display word for toasts; any other type throws.
     * setAsSound, its only caller, passes only the three supported types.
     */
    private String getSoundTypeName(int type) {

        String soundType = "";

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:

                soundType = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                soundType = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:

                soundType = this.getString(R.string.alarm_sound);
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundType;
    }

    /**
     * Records the text in statusText even when no view exists. It then sets the text on the cached
     * title view, looking the view up first when onStop or playTrackAt has cleared the cache.
     */
    private void setTrackTitle(String title) {

        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Like setTrackTitle, this finds the view once and caches it.
     */
    private void setTotalTimeText(String text) {

        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The same lazy lookup; the blinker and stopIndicatorBlinker rely on this cached view.
     */
    private void setCurrentTimeText(String text) {

        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * True only when the service reference exists, a playlist exists, and the service holds a
     * matching list. AudioServiceReceiver, previous/next and the seek bar act on the service only
     * under this test.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * False for null and for the uri whose last lookup failed, so that stream skips a new lookup.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Checks that the cache service's file path for the url exists on disk. It is false without a
     * cache service or with a null or empty url.
     */
    private boolean isCachedFileAvailable(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * Called when playback leaves the paused state: the blinker stops and the time shows, once
     * currentTimeView has been looked up (startIndicatorBlinker, called on pause, starts it).
     */
    private void stopIndicatorBlinker() {

        if (this.indicatorBlinker != null && this.currentTimeView != null) {
            this.indicatorBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startIndicatorBlinker() {

        if (this.indicatorBlinker != null) {
            this.indicatorBlinker.start();
        }
    }

    /**
     * Puts the seek bar at 0 and the time at 0:00, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {

        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * primary is the palette's toolbar color, or -1 when there is none, in which case the control
     * strip keeps its background. secondary goes to applyColorTheme, where -1 again means the
     * theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {

        if(primary != -1) {

            this.toolbarColor = primary;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(secondary);
    }

    /**
     * Sets iconColor from the argument, or from the text color ThemeUtils derives from the toolbar
     * theme's background. It also sets activeIconColor, a blend of that background with iconColor,
     * then tints each control. The shuffle and repeat indicators take activeIconColor, their off
     * look, until their update methods retint them.
     */
    private void applyColorTheme(int iconColor) {

        // -1 means the icon color is taken from the toolbar theme:
        if (iconColor == -1) {

            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            // With no toolbar theme, iconColor keeps its previous value.
            if(themeId != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.resolveBackgroundColor(this, themeId));
            }

        } else {
            this.iconColor = iconColor;
        }

        // Defaults to iconColor when the theme lookup below finds nothing.
        this.activeIconColor = this.iconColor;

        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if(themeId != 0) {
            this.activeIconColor = ThemeUtils.blendColor(ThemeUtils.resolveBackgroundColor(this, themeId), this.iconColor);
        }

        ImageView btnImageView = (ImageView) findViewById(R.id.play);

        if (btnImageView != null) {
            btnImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        btnImageView = (ImageView) findViewById(R.id.pause);

        if (btnImageView != null) {
            btnImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }

        btnImageView = (ImageView) findViewById(R.id.prev);

        if (btnImageView != null) {
            btnImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        btnImageView = (ImageView) findViewById(R.id.next);

        if (btnImageView != null) {
            btnImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        btnImageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (btnImageView != null) {
            btnImageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        btnImageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (btnImageView != null) {
            btnImageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
    }

    /**
     * Shows exactly one of play and pause. A request to show pause becomes play unless this
     * playlist is the one the service holds, so playback of another list leaves this screen on
     * play.
     */
    private void updatePlayPauseButtons(boolean showPause) {

        if (showPause) {
            showPause = this.isPlayingThisPlaylist();
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null) {

            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {

            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {

        // permission always granted for versions before Marshmallow:

        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                android.provider.Settings.System.canWrite(this) : true);
    }

    /**
     * Stores the pending pair and asks the user. OK opens the system write-settings screen for
     * this app with REQUEST_WRITE_SETTINGS, and onActivityResult resumes the request. Cancel, any
     * other button, or a cancel by back clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;

        showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio307954.this.pendingRequestCode = -1;
                        Audio307954.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent changeWriteSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package: scheme selects which app's setting the system screen shows.
                        changeWriteSettingsIntent.setData(Uri.parse("package:com.elrizo.gospel"));
                        Audio307954.this.startActivityForResult(changeWriteSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        Audio307954.this.pendingRequestCode = -1;
                        Audio307954.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Audio307954.this.pendingRequestCode = -1;
                Audio307954.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The result code is ignored, and canWriteSettings is asked again instead. If writing is now
     * allowed and a request is pending, it continues into setSoundWithPermission, which adds the
     * storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {

            case REQUEST_WRITE_SETTINGS:

                if (this.canWriteSettings()) {
                    // permission granted now:
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                }
                else {
                    // permission still not granted; reset any pending operations:
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing with
     * back goes to cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service once, registers the three receivers, and refreshes the seek bar;
     * onStop reverses all of this. The seek bar is disabled while no service reference exists.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Obtain a reference to the player type selected in the user's preferences.
        this.playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the audio service:
        if (!this.serviceBound && !this.serviceBinding) {

            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            this.serviceBinding = true;

            // The START action and player type 0 reach the service through this intent.
            Intent audioIntent = new Intent("com.elrizo.gospel.audio.action.START", null, this, AudioService.class);

            audioIntent.putExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);

            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.elrizo.gospel.broadcast.STATE_CHANGED");

            filter.addAction("com.elrizo.gospel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elrizo.gospel.broadcast.POSITION_CHANGED");
            filter.addAction("com.elrizo.gospel.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrizo.gospel.broadcast.ERROR");
            // Intents that carry no category still match a filter that lists CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.elrizo.gospel.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.elrizo.gospel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Refreshes the ad when returning to an expandable list, then lets the playlist manager's
     * status pick the refresh. EXPANDED runs the expansion again, and SAVED reloads with a one-day
     * maximum age. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (this.playlistExpandable) {

            AdController.refresh();

            PlaylistStatus status = Audio307954_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);  // 24 hours
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Marks that a configuration change is keeping the instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();

        this.savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Saves an expandable list unless a save is already running, then cancels the cache pass and
     * releases the service and receivers. It also drops the cached views and stops the spinner.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (this.playlistExpandable && !Audio307954_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {

            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbindService does not invoke onServiceDisconnected, so both flags are reset here by
        // hand.
        if (this.serviceBound || this.serviceBinding) {

            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these cached views makes the next setTrackTitle or updateSeekBar look them up
        // afresh.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshing();
    }

    /**
     * The keys mirror the reads in onCreate; the item parcelable is written only while a lookup is
     * pending.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        if(this.trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is shown. Otherwise
        // nothing is written, and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {

            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

                this.trackInfoScrollY = scrollView.getScrollY();

                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        state.putString("StatusText", this.statusText);
    }

    /**
     * All restoring happens in onCreate, which runs before this.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills it on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:

                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so the dialog is not refilled or
                // scroll-saved afterward.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Audio307954.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio307954.this.showingTrackInfo = false;
                    }
                }).create();

                break;

            case DIALOG_GETTING_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog creates it afresh. With no task running, cancelling only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        if (Audio307954.this.trackInfoTask != null) {

                            Audio307954.this.trackInfoTask.cancel(true);
                            Audio307954.this.trackInfoTask = null;
                            Audio307954.this.trackInfoItem = null;
                            Audio307954.this.removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                break;

            default:

                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the five sections from the trackInfo
     * fields. For the progress dialog it starts the lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            if (this.showingTrackInfo && this.trackInfoView != null) {

                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {

                    // An empty or null title shows the no-title message instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider and text appear only when its text is non-empty;
                // an empty or null value hides all three.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {

                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {

                            // Restore the saved scroll position once the layout is done:
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio307954.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO) {

            // Picks the lookup by item. A live stream uses MetadataTask unless its uri failed last
            // time, in which case the info shows with empty metadata. An asset uses AssetInfoTask
            // on a descriptor from the app's assets, and anything else uses RemoteInfoTask. Each
            // path ends in showTrackInfo.
            final AudioItem item = this.trackInfoItem;

            if (item != null) {

                if (item.type.isLive()) {

                    if (this.isNewUrl(item.uri)) {

                        this.trackInfoItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onResult(DownloadResult metadata) {
                                // A failed lookup records the url, so the next ask skips it.
                                if (metadata == null) {
                                    Audio307954.this.lastBadHtml = item.uri;
                                }
                                Audio307954.this.showTrackInfo(item, metadata);
                            }
                        };

                        // The task is kept in trackInfoTask before execute, so a cancel can reach
                        // it.
                        MetadataTask task = new MetadataTask(listener);

                        this.trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else {
                        this.showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {

                    this.trackInfoItem = item;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                        @Override
                        public void onResult(DownloadResult metadata) {
                            Audio307954.this.showTrackInfo(item, metadata);
                        }
                    };

                    if (item.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(listener);

                        this.trackInfoTask = task;

                        try {
                            String url = item.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);

                            // openFd throws IOException when the asset cannot be opened, for
                            // instance when it is missing.
                            task.execute(new AssetFileDescriptor[]{ this.getAssets().openFd(path) });
                        }
                        catch (IOException exception) {

                            exception.printStackTrace();

                            // A failed open clears the request and still shows the info dialog
                            // with empty metadata. That step is posted, so it runs after this
                            // prepare returns.
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (this.handler != null) {

                                this.handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Audio307954.this.showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {

                        RemoteInfoTask task = new RemoteInfoTask(listener);

                        this.trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
            else if (this.handler != null) {

                this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Audio307954.this.removeDialog(DIALOG_GETTING_INFO);
                    }
                });
            }
        }
    }

    /**
     * Fills the dialog fields from the item and the lookup result. Null, or the
     * DownloadResult.empty() instance compared by reference, gives just the item title and no
     * stream section. Otherwise, the song title, when present, follows the item title after a
     * blank line. The stream section then lists status, listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year are always blank, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, DownloadResult metadata) {

        if (metadata != null && metadata != DownloadResult.empty()) {

            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song "Song" give "Radio", two line separators,
                // then "Song".
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // Any non-zero status counts as online.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup by clearing the task and item at once. Then, on the UI thread, it removes the
     * progress dialog, fills the fields, resets the scroll to the top and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult metadata) {

        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {

            this.handler.post(new Runnable() {

                @Override
                public void run() {

                    Audio307954.this.removeDialog(DIALOG_GETTING_INFO);
                    Audio307954.this.setTrackInfo(item, metadata);
                    Audio307954.this.trackInfoScrollY = 0;
                    Audio307954.this.showingTrackInfo = true;
                    Audio307954.this.showDialog(DIALOG_TRACK_INFO);
                    Audio307954.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu does it.
     */
    private void startRefreshing() {

        if (this.refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);

            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and clears any pending start.
     */
    void stopRefreshing() {

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up each time. For this playlist it enables the bar and, when a track is
     * loaded, takes duration, position and total time from the service. It starts the
     * once-a-second updater while playing, installs the drag listener, and sets the buttons. For
     * any other case the bar is disabled.
     */
    private void updateSeekBar() {

        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (this.seekBar != null) {

            if (this.audioService != null && this.isPlayingThisPlaylist()) {

                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {

                    this.seekBar.setMax(this.audioService.getDuration());

                    // The service's text is pulled only while no title view is cached, as on the
                    // first start or after onStop or playTrackAt cleared it.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position yet and shows 0:00; a duration of -1
                    // likewise shows 0:00.
                    int position = this.audioService.getCurrentPosition();

                    if (position != -1) {

                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {

                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();

                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }

                } else
                    this.seekBar.setProgress(0);

                // A new listener replaces the old one on each call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek. A drag while another list plays moves the time
                        // text but not the service.
                        if (fromUser && Audio307954.this.audioService != null) {

                            if (Audio307954.this.isPlayingThisPlaylist()) {
                                Audio307954.this.audioService.seekTo(progress);
                            }

                            Audio307954.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do here
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // nothing to do here
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());

            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Ignores null or empty messages. The single Toast is created on first use, and afterward only
     * its text is replaced.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {

                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Checks the submenu item that matches the saved modes each time the menu opens. SEQUENTIAL
     * checks shuffle-off, and any other mode checks shuffle-on. The repeat modes map to off,
     * single and all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem playlistModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (playlistModeMenuItem != null) {

            SubMenu subMenu = playlistModeMenuItem.getSubMenu();

            if (subMenu != null) {

                Playlist.ShuffleMode mode = this.getSavedPlaylistMode();
                MenuItem subMenuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {

            SubMenu subMenu = repeatModeMenuItem.getSubMenu();

            if (subMenu != null) {

                Playlist.RepeatMode mode = this.getSavedRepeatMode();
                int subMenuItemId;

                switch (mode) {

                    case OFF:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu and, when sharing is enabled, keeps share as an always-visible
     * action with its icon. It keeps refresh only for a refreshable list, and starts its spinner
     * if a refresh began before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareOption) {

            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {

                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {

                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {

            // Show refresh button only if playlist can be refreshed:
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady) {
                this.startRefreshing();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // Saves the scroll position first so the rebuilt list can return to it.
            case R.id.refresh:
                this.savePreferences();
                this.expandPlaylist();
                Audio307954.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:

                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:

                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist; without one, the item goes to the superclass.
            case R.id.repeat_mode_off:

                if (this.playlist != null) {

                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (this.playlist != null) {

                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:

                if (this.playlist != null) {

                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text comes from the service's now-playing text plus the remote uri when a
            // track is loaded. Otherwise it comes from this playlist's current item, and failing
            // that, from the app name. Example: now-playing "Hymn" on a remote item gives the
            // listening-to text for "Hymn", a space and the uri.
            case R.id.share:

                String shareText = "";

                if (this.audioService != null && this.audioService.hasTrack()) {

                    String trackTitle = this.audioService.getNowPlayingText();

                    // The no-track message is never shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {

                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {

                    shareText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                this.startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:

                if (this.audioService != null) {
                    // Stop goes to the service as an intent built from the service's own stop
                    // action and class.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Context entries carry the playlist position as the item ID and the action as the group ID,
     * using the numbers from populateContextMenu. Position -1 and unknown groups go to the
     * superclass. Every known group returns true, even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;
        int position = item.getItemId();

        if (position != -1) {

            AudioItem target;

            switch(item.getGroupId()) {

                case 1:

                    if (this.ringtoneMenuEnabled) {

                        // With write-settings access, the storage step runs next. Without it, the
                        // write-settings request comes first, and onActivityResult resumes from
                        // there.
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(REQUEST_ON_CLICK_SET_RINGTONE, position);
                            break;
                        }

                        // must request write settings permission:
                        this.requestWriteSettingsPermission(REQUEST_ON_CLICK_SET_RINGTONE, position);
                    }

                    break;

                case 2:

                    if (this.notificationMenuEnabled) {

                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(REQUEST_ON_CLICK_SET_NOTIFICATION_SOUND, position);
                            break;
                        }

                        this.requestWriteSettingsPermission(REQUEST_ON_CLICK_SET_NOTIFICATION_SOUND, position);
                    }

                    break;

                case 3:

                    if (this.alarmMenuEnabled) {

                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(REQUEST_ON_CLICK_SET_ALARM_SOUND, position);
                            break;
                        }

                        this.requestWriteSettingsPermission(REQUEST_ON_CLICK_SET_ALARM_SOUND, position);
                    }

                    break;

                case 4:

                    if (this.shareMenuEnabled) {

                        Intent sendIntent;

                        if (this.playlist != null) {

                            target = this.playlist.getItem(position);

                            if (target != null) {

                                String shareText = this.getNowPlayingText(target);

                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }

                    break;

                case 6:

                    if (this.playlist != null) {

                        target = this.playlist.getItem(position);

                        if (target != null) {

                            target.type.isLive();
                            // onPrepareDialog for DIALOG_GETTING_INFO reads this field to start
                            // the lookup.
                            this.trackInfoItem = target;
                            this.showDialog(DIALOG_GETTING_INFO);
                        }
                    }

                    break;

                case 11:

                    if (this.playlist != null) {

                        target = this.playlist.getItem(position);

                        if (target != null && target.isDownloadable() && !target.type.isLive()) {

                            if (this.cacheService != null) {

                                // With a cache service reference, the download starts directly.
                                // Otherwise, a DOWNLOAD intent with the uri and AUTOPLAY true goes
                                // to AudioCacheService.
                                this.cacheService.download(target.uri, false, true);

                            }
                            else {

                                Intent audioIntent = new Intent("com.elrizo.gospel.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                                audioIntent.putExtra("com.elrizo.gospel.extra.FROM_URI", target.uri);
                                audioIntent.putExtra("com.elrizo.gospel.extra.AUTOPLAY", true);
                                this.startService(audioIntent);
                            }

                            Audio307954.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }

                    break;

                case 12:

                    if (this.playlist != null) {

                        target = this.playlist.getItem(position);

                        if (target != null && target.isDownloadable() && !target.type.isLive()) {

                            if (this.cacheService != null) {

                                // Same as group 11, but the fallback intent sets AUTOPLAY false;
                                // the break leaves the switch once the direct call is made.
                                this.cacheService.download(target.uri, false, false);
                                break;
                            }

                            Intent audioIntent = new Intent("com.elrizo.gospel.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);

                            audioIntent.putExtra("com.elrizo.gospel.extra.FROM_URI", target.uri);
                            audioIntent.putExtra("com.elrizo.gospel.extra.AUTOPLAY", false);
                            this.startService(audioIntent);
                        }
                    }

                    break;

                case 13:

                    if (this.playlist != null && this.cacheService != null) {

                        target = this.playlist.getItem(position);

                        if (target != null) {
                            // Cancelling needs the cache service reference; there is no intent
                            // fallback.
                            this.cacheService.cancelDownload(target.uri);
                        }
                    }

                    break;

                case 14:

                    // Groups 14 and 15 both play the chosen row.
                    this.playTrackAt(position);
                    Audio307954.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 15:

                    this.playTrackAt(position);
                    Audio307954.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 16:

                    // Pause (16) and stop (17) act only on the row that is the service's current
                    // track of this playlist.
                    if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {

                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }

                    break;

                case 17:

                    if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {

                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }

                    break;

                case 18:

                    if (this.audioService != null && this.playlist != null) {

                        boolean updateItem;

                        // For the current track, the service also seeks to 0. For any row, the
                        // saved cache progress is cleared when the cache service is there. The
                        // list redraws only when something changed.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {

                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);

                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.urlAt(position), 0);
                            }

                            updateItem = true;
                        } else if (this.cacheService != null) {

                            this.cacheService.setProgress(this.playlist.urlAt(position), 0);
                            updateItem = true;
                        } else {
                            updateItem = false;
                        }

                        if (updateItem) {

                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:

                    if (this.playlist != null) {

                        target = this.playlist.getItem(position);

                        if (target != null) {

                            if (this.cacheService != null) {

                                this.cacheService.deleteItem(target.uri);
                                // The break ends the case once the cache service has deleted the
                                // item; otherwise a DELETE intent carries the uri.
                                break;
                            }

                            Intent audioIntent = new Intent("com.elrizo.gospel.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);

                            audioIntent.putExtra("com.elrizo.gospel.extra.FROM_URI", target.uri);
                            this.startService(audioIntent);
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Adds entries whose group IDs match onContextItemSelected and whose item ID is the row
     * position. An invalid position adds nothing, and a null item gets the generic header and no
     * info entry. The ringtone entry also needs a phone radio.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {

        if (this.playlist != null && this.playlist.isValidIndex(position)) {

            AudioItem item = this.playlist.getItem(position);

            if(item != null) {

                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Cancels a running lookup and drops the service reference.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if(this.trackInfoTask != null) {

            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Finishes a storage-permission request using the stored track index; an empty result array
     * counts as denied. The pending pair is cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case REQUEST_ON_CLICK_SET_RINGTONE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_ON_CLICK_SET_NOTIFICATION_SOUND:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_ON_CLICK_SET_ALARM_SOUND:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to expand the list and save it afterward. The builder's playlist
     * goes through the static current-playlist slot, carrying the path and saved modes but no
     * tracks. The resource array IDs and the file name travel as extras. The result comes back as
     * PLAYLIST_EXPANDED, and the spinner starts now.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
            "com.elrizo.gospel.Audio307954.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio307954_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio307954/playlist_790403_695047_307954";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getSavedPlaylistMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.className = this.getClass().getName();

        Audio307954_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307954_track_files);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307954_track_titles);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307954_track_descriptions);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307954_track_types);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", "Audio307954_playlist.json");

        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.startRefreshing();
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {

        Intent intent = new Intent(
            "com.elrizo.gospel.Audio307954.PlaylistManager.action.LOAD",
            null,
            this,
            Audio307954_PlaylistManager.class
        );

        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", "Audio307954_playlist.json");
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        this.startService(intent);
    }

    /**
     * Publishes this playlist through the manager's static slot and sends SAVE; the slot is set
     * right before startService.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
            "com.elrizo.gospel.Audio307954.PlaylistManager.action.SAVE",
            null,
            this,
            Audio307954_PlaylistManager.class
        );

        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", "Audio307954_playlist.json");
        Audio307954_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Adopts lists produced by the playlist manager and keeps the refresh spinner in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before this.playlist is replaced, so it compares the service's list
                // with the one shown until now. It is true when the service has no list or its
                // list matches.
                boolean isActiveList = (Audio307954.this.audioService == null ? false :
                        Audio307954.this.audioService.getPlaylist() == null || Audio307954.this.audioService.getPlaylist().matches(Audio307954.this.playlist));

                Playlist.RepeatMode repeatMode = Audio307954.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio307954.this.getSavedPlaylistMode();
                Playlist playlist = Audio307954_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {

                    // The manager's list takes the saved modes, is reconciled with the service by
                    // syncPlaylist, is shown, and is saved again.
                    Audio307954.this.playlist = playlist;
                    Audio307954.this.playlist.repeatMode = repeatMode;
                    Audio307954.this.playlist.shuffleMode = shuffleMode;

                    Audio307954.this.syncPlaylist(Audio307954.this.playlist);
                    Audio307954.this.refreshTrackList();
                    Audio307954.this.updateShuffleIndicator(Audio307954.this.getSavedPlaylistMode());
                    Audio307954.this.updateRepeatIndicator(Audio307954.this.getSavedRepeatMode());

                    // save the playlist:
                    Audio307954.this.savePlaylist();

                    if (isActiveList) {
                        Audio307954.this.audioService.setPlaylist(Audio307954.this.playlist);
                        // set the start index for the next play action:
                        Audio307954.this.audioService.startPosition = 0;
                    }

                    Audio307954.this.updateSeekBar();

                    if (Audio307954.this.audioService != null && Audio307954.this.isPlayingThisPlaylist() && Audio307954.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio307954.this.startIndicatorBlinker();
                    }
                }
            } else if ("com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With no usable saved file, the list is expanded from the resources instead.
                Audio307954.this.expandPlaylist();
            } else if ("com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled the same way as PLAYLIST_LOADED but without the save, since the
                // expansion was requested with SAVE_AFTER_EXPANDING. The spinner stops even when
                // no list arrived.
                boolean isActiveList = (Audio307954.this.audioService == null ? false :
                        Audio307954.this.audioService.getPlaylist() == null || Audio307954.this.audioService.getPlaylist().matches(Audio307954.this.playlist));

                Playlist.RepeatMode repeatMode = Audio307954.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio307954.this.getSavedPlaylistMode();
                Playlist playlist = Audio307954_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {

                    Audio307954.this.playlist = playlist;
                    Audio307954.this.playlist.repeatMode = repeatMode;
                    Audio307954.this.playlist.shuffleMode = shuffleMode;

                    Audio307954.this.syncPlaylist(Audio307954.this.playlist);
                    Audio307954.this.refreshTrackList();
                    Audio307954.this.updateShuffleIndicator(Audio307954.this.getSavedPlaylistMode());
                    Audio307954.this.updateRepeatIndicator(Audio307954.this.getSavedRepeatMode());

                    if (isActiveList) {
                        Audio307954.this.audioService.setPlaylist(Audio307954.this.playlist);
                        // set the start index for the next play action:
                        Audio307954.this.audioService.startPosition = 0;
                    }
                }

                Audio307954.this.stopRefreshing();

            } else if ("com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // nothing to do
            } else if ("com.elrizo.gospel.Audio307954.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.elrizo.gospel.PlaylistManager.extra.STATUS");

                if (status != null) {

                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {

                        case ERROR_EXPANDING:

                            Audio307954.this.stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A row tap plays that track; a negative index is ignored.
     */
    @Override
    public void onItemSelected(int trackIndex) {

        if(trackIndex >= 0) {
            this.playTrackAt(trackIndex);
            Audio307954.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the control strip. Play hands this playlist to the service and starts its current
     * track, or track 0 without a playlist. Previous and next go to the service only when it plays
     * this list; otherwise they move this list's cursor and redraw. Shuffle toggles on and off.
     * Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Both show a toast on each change.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            switch (view.getId()) {

                case R.id.play:

                    if(this.audioService != null) {

                        // On play, the service always switches to this playlist, whatever it held
                        // before.
                        this.audioService.setPlaylist(this.playlist);
                        // set the start index for the next play action:
                        this.audioService.startPosition = 0;

                        Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                        audioIntent.putExtra("com.elrizo.gospel.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        audioIntent.putExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);

                        this.startService(audioIntent);
                        Audio307954.getEventName();
                        this.getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:

                    if(this.audioService != null) {

                        Intent audioIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(audioIntent);
                    }

                    break;

                case R.id.stop:

                    if(this.audioService != null) {

                        Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(audioIntent);
                    }

                    break;

                case R.id.prev:

                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    }
                    else if (this.playlist != null) {

                        this.playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:

                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    }
                    else if (this.playlist != null) {

                        this.playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.indicator_shuffle:

                    Playlist.ShuffleMode shuffleMode = this.getSavedPlaylistMode();

                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                        String message = this.getString(R.string.audio_shuffle_is_on);

                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                    }
                    else {

                        String message = this.getString(R.string.audio_shuffle_is_off);

                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                    }

                    break;

                case R.id.indicator_repeat:

                    Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                    String message;

                    switch (repeatMode) {

                        case OFF:

                            message = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                            break;

                        case ONE_TRACK:

                            message = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                            break;

                        case ALL_TRACKS:

                            message = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                            break;

                        default:
                            break;
                    }

                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Moves the cursor to trackIndex. When the adapter has that row and a service reference
     * exists, it gives the service this list and sends PLAY with the index. Without a bound
     * connection it binds with the same intent; otherwise it refreshes the seek bar. The title
     * view cache is dropped so the next title update looks the view up.
     */
    private void playTrackAt(int trackIndex) {

        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // If the adapter returns no item, playback is skipped, but the cursor stays where it was
        // moved.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);

        if(item != null && this.audioService != null) {

            this.audioService.setPlaylist(this.playlist);
            // set the start index and start flag for the next play action:
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

            intent.putExtra("com.elrizo.gospel.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            this.trackTitleView = null;

            if (!this.serviceBound) {

                this.serviceBinding = true;

                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);

            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * Applies a shuffle mode to this list and to the service's list, stores it in PREFS_NAME, and
     * shows an optional toast. Switching to SHUFFLE reorders this list and redraws it; SEQUENTIAL
     * only records the mode here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (this.playlist != null) {

            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist;

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            // don't shuffle the service's playlist a second time if it is the same as ours:
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and to this list, updates the indicator, stores the
     * mode, and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in activeIconColor. SHUFFLE keeps the
     * current icon and takes iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {

        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(indicator != null) {

            switch(playlistMode) {

                case SEQUENTIAL:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:

                    indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in activeIconColor. ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS the plain icon; both end up tinted with iconColor.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if(indicator != null) {

            switch(repeatMode) {

                case OFF:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Brings a new list in line with the service before handing it over. If the service holds a
     * different list that does not match, nothing happens. If it matches, the current index
     * follows the service's current track, and the player state is copied. The service then
     * receives the list with start position 0.
     */
    private void syncPlaylist(Playlist playlist) {

        if (this.audioService != null && playlist != null) {

            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(this.playlist)) {

                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // Example: the service's index is 3, but its item at 3 is no longer its
                    // current item. That current item is found at index 5 in the new list, by item
                    // or else by uri, so the new list's current index becomes 5. If it is not
                    // found, the result is -1, which is invalid and leaves the index unchanged.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {

                        AudioItem oldItem = this.audioService.getCurrentItem();

                        if (oldItem != null) {

                            index = playlist.indexOf(oldItem);

                            if (index == -1) {
                                index = playlist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            // set the start index for the next play action:
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use, passing this activity, which implements both adapter
     * listener interfaces. Otherwise it hands the existing adapter the current list. Then it
     * scrolls to the position saved by savePreferences.
     */
    void refreshTrackList() {

        if (this.recyclerView != null) {

            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

            if (adapter == null) {

                adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio307954);
                this.recyclerView.setAdapter(adapter);

            }
            else {

                PlaylistAdapter cAdapter = (PlaylistAdapter)adapter;

                if (cAdapter != null) {
                    cAdapter.setPlaylist(this.playlist);
                }
            }

            // Return to the saved scroll position:
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {

                int listIndex = settings.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {

                boolean isActiveList = this.playlist.matches(this.audioService.getPlaylist());

                // The condition reads as isStopped() || (isPaused() && !isActiveList), because
                // && binds tighter than ||. A stopped service restarts at track 0 whichever list
                // it holds.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isActiveList) {
                    this.playTrackAt(0);
                }

                // The flag is cleared only when the check ran; without a service, it waits for
                // onServiceConnected.
                this.pendingRefresh = false;
            }

        }
    }

}

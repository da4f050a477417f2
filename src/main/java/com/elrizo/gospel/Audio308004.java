/*
 * Runs a playlist player screen. It binds to AudioService and keeps the play, pause, seek, shuffle
 * and repeat controls in step with it. Playback commands go to the service as Intents through
 * startService. Playlist, mode and seek changes are direct calls on the bound instance. The
 * playlist is built straight from resource arrays, or loaded and expanded through
 * Audio308004_PlaylistManager, whose broadcasts, like the service's, come back through receivers
 * registered in onStart and unregistered in onStop. The one playlist field is shared by the list
 * adapter, the service and the manager, so each new list is pushed to both the adapter and the
 * service. Track context menus lead to a track info dialog, sharing, cache actions and setting a
 * track as a system sound once the settings and storage permissions are granted.
 */
package com.elrizo.gospel;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click listener for the six player controls and receives both
 * PlaylistAdapter callbacks. Row taps arrive through onItemSelected and context menu building
 * through populateContextMenu, so the adapter never talks to the service itself.
 */
public class Audio308004 extends AndromoActivity
       implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
                  PlaylistAdapter.TrackMenuListener {
    /**
     * Static, so it is shared by every instance of this screen; isParentReachable passes it this
     * activity and the string "material".
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * Kept from onCreateOptionsMenu only while needRefresh is set, so startRefreshSpin and
     * stopRefreshSpin can expand or collapse its action view. When it is null a spin request is
     * parked in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * Both buttons are looked up lazily, here and in updatePlayButtons, which keeps exactly one of
     * them visible at a time.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Re-fetched on every updateSeekBar and nulled in onStop; progressUpdater and the receivers
     * skip their seek updates while it is null.
     */
    private SeekBar seekBar;
    /**
     * Replaced by the service's own object on connect when the two lists match, and by the
     * manager's list on each load or expand. Every replacement has to reach the adapter through
     * refreshList or setPlaylist, or the rows show a stale list.
     */
    private Playlist playlist;

    /**
     * Reference to the background service that is playing our audio,
     * set once the service connection below has been established.
     */
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is requested, so onStart does not bind a second time while the first
     * bind is still on its way; onStop clears it together with serviceBound.
     */
    private boolean serviceStarting = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        /**
         * Called when a connection to the Service has been established. We
         * take the service reference from the binder, sync the player views
         * and hand our playlist over to the service if it has none.
         *
         * @param  className  ComponentName of the connected service
         * @param  service    IBinder to communicate with the service.
         */
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef yields the AudioService
            // instance itself, so the calls below are plain method calls on the service rather
            // than Intents.
            Audio308004.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio308004.this.serviceBound = true;

            updateSeekBar(); // Enables the seek bar and syncs the play/pause
                             // buttons

            if (Audio308004.this.audioService.getState() ==
                AudioService.PlaybackState.Paused) {

                    // A service that is already paused when the connection arrives starts the
                    // blinking time indicator at once, the same as a Paused broadcast in
                    // AudioServiceReceiver does.
                    if (Audio308004.this.blinker != null) {
                        Audio308004.this.blinker.start();
                    }
                }


            // The hand-over needs both a local list and the service. If the playlist manager has
            // not delivered yet, this step is skipped and PlaylistManagerReceiver later pushes the
            // list through syncServicePlaylist.
            if ((Audio308004.this.playlist != null) &&
                (Audio308004.this.audioService != null)) {

                Playlist audioServicePlaylist =
                         Audio308004.this.audioService.getPlaylist();

                // A service with no list or an empty one takes this activity's list with auto-play
                // off, so connecting alone does not start audio, and startPosition is reset to 0.
                if ((audioServicePlaylist == null) ||
                    (audioServicePlaylist.size() == 0)) {

                    Audio308004.this.audioService.setPlaylist(Audio308004.this.playlist);
                    Audio308004.this.audioService.startPosition = 0;
                    Audio308004.this.audioService.setAutoPlay(false);

                } else if (Audio308004.this.playlist.matches(audioServicePlaylist)) {
                    // When the service already holds a matching list, this activity adopts the
                    // service's object, so the current index and player state seen by the adapter
                    // are the service's own.
                    Audio308004.this.playlist = audioServicePlaylist;
                    Audio308004.this.audioService.startPosition = 0;
                    Audio308004.this.audioService.setAutoPlay(false);

                    // The adapter gets the same object, keeping rows, activity and service on one
                    // list.
                    PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter) Audio308004.this.recyclerView.getAdapter();

                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A first-track play that was asked for before the connection existed is carried
                // out now and then cleared, so it happens once.
                if (Audio308004.this.pendingPlayFirst) {
                    Audio308004.this.playTrack(0);
                    Audio308004.this.pendingPlayFirst = false;
                }
            }

            // The icons are taken from the stored preferences; the service's modes are consulted
            // only when no preferences object is available.
            updateShuffleIcon(loadPlaylistMode());
            updateRepeatIcon(loadRepeatMode());
        }

        /**
         * Called when the connection with the Service has been unexpectedly
         * disconnected.
         *
         * @param  className  ComponentName of the disconnected service
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            Audio308004.this.serviceBound = false;
        }
    };

    /**
     * -1 until onCreate resolves it with AppInfo.getAppNameResId. It selects the app name used in
     * share text.
     */
    int appNameResId = -1;

    /**
     * These two carry a sound request across the asynchronous permission prompts.
     * requestTrackSound and requestSettingsPermission set them, onActivityResult and
     * onRequestPermissionsResult read them back, and they return to -1 when the request finishes,
     * is declined or is cancelled. -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private static boolean enabledFlag = true;

    /**
     * Holds the last text given to setTrackTitle and is saved and restored with the instance
     * state. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string
     * to decide whether to blank the title.
     */
    String statusText;

    /**
     * Reference to the AudioCache Service that manages our audio
     * download cache, set once the connection below is established.
     */
    private AudioCacheService cacheService;
    /**
     * Set when the cache connection is established and cleared when it is lost.
     */
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection =
              new ServiceConnection() {

        /**
         * Called when a connection to the AudioCache Service has been
         * established. We take the service reference from the binder
         * and ask it to load our cache file.
         *
         * @param  className  ComponentName of the connected service
         * @param  service    IBinder to communicate with the service.
         */
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            Audio308004.this.cacheService =
                (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio308004.this.cacheBound = true;

            // The cache file name is built from this class's name plus "_cache.dat", giving
            // "Audio308004_cache.dat".
            Audio308004.this.cacheService.requestCache("Audio308004" +
                                                       "_cache.dat");
        }

        /**
         * Called when the connection with the Service has been unexpectedly
         * disconnected.
         *
         * @param  className  ComponentName of the disconnected service
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio308004.this.cacheBound = false;
            // Clears the bound flag and cacheLink; cacheService keeps its reference.
            Audio308004.this.cacheLink = null;
        }
    };

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int lastRotation = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Phase of the blink; the blinker's runnable applies it and then flips it on each tick.
     */
    private boolean blinkOn = false;

    // Blinks the time indicator while playback is paused.

    private BlinkController blinker =
        new BlinkController(new Runnable() {

            @Override
            public final void run() {
                // Each tick shows or hides the current-time view by the phase and then inverts it.
                // With blinkOn starting false the first tick hides the time and the second shows
                // it again. The Playing, Stopped and Preparing handlers stop the blinker and force
                // the view visible, so it is not left hidden.
                if (Audio308004.this.currentTimeView != null) {
                    if (Audio308004.this.blinkOn) {
                        Audio308004.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio308004.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio308004.this.blinkOn = (Audio308004.this.blinkOn == false);
                }
            }
          }
        );

    private Runnable progressUpdater = new Runnable() {

        /**
         * Every second we grab the current playback position from the
         * AudioService and update the seek progress and current time.
         * If playback is not running then we stop rescheduling.
         */
        @Override
        public final void run() {
            if (Audio308004.this.audioService != null) {

                if (Audio308004.this.seekBar != null) {
                    int currentPosition =
                        Audio308004.this.audioService.getCurrentPosition();

                    // -1 from getCurrentPosition means there is no position. The bar then receives
                    // -1, which ProgressBar clamps to 0, and the label reads 0:00.
                    if (currentPosition != -1) {
                        Audio308004.this.seekBar.setProgress(
                                           currentPosition);
                        Audio308004.this.setCurrentTime(
                              TimeFormatter.format(currentPosition));
                    } else {
                        Audio308004.this.seekBar.setProgress(currentPosition);
                        Audio308004.this.setCurrentTime("0:00");
                    }

                    // Now we wait until the track is playing again

                    if (!Audio308004.this.audioService.isPlaying()) {
                        return;
                    }

                    // Each run posts the next one second later on the seek bar's own queue, which
                    // gives the one-second refresh rate of the position display.
                    Audio308004.this.seekBar.postDelayed(
                        Audio308004.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns "audio_event": the type "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the sound types to display names. Any other value throws IllegalArgumentException,
     * including 3, which is a request code and not a sound type.
     */
    private String getSoundTypeName(int selectedType) {
        String selectedTypeName = null;

        switch (selectedType) {
            case RingtoneManager.TYPE_RINGTONE:
                selectedTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                selectedTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                selectedTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + selectedType);
        }

        return selectedTypeName;
    }

    // Compute a description string for an AudioItem track

    private String describeTrack(AudioItem trackItem) {
        // Builds "title (album, artist, year)" and leaves out empty parts. For example, title
        // "Psalm" with artist "Choir" and year "1999" but no album gives "Psalm (Choir, 1999)".
        // The result is wrapped in the listening_to string, and a null item yields listening_to
        // with an empty argument.
        String trackInfo = ((trackItem != null) ? trackItem.title : "");

        if ((trackInfo != null) && (trackInfo.length() > 0)) {
            String albumName = ((trackItem != null) ? trackItem.album : "");
            String artist = ((trackItem != null) ? trackItem.artist : "");
            String year = ((trackItem != null) ? trackItem.year : "");

            boolean hasAlbum = (albumName != null) &&
                               (albumName.length() > 0);
            boolean hasArtist = (artist != null) &&
                                (artist.length() > 0);
            boolean hasYear = (year != null) &&
                              (year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {
                trackInfo += " (";

                if (hasAlbum) {
                    trackInfo += albumName;

                    if (hasArtist) {
                        trackInfo += ", " + artist;
                    }

                    if (hasYear) {
                        trackInfo += ", " + year;
                    }
                } else if (hasArtist) {
                    trackInfo += artist;

                    if (hasYear) {
                        trackInfo += ", " + year;
                    }
                } else if (hasYear) {
                    trackInfo += year;
                }

                trackInfo += ")";
            }

            // trackItem cannot be null here, because a non-empty title was read from it. Remote
            // tracks then get their uri appended after a space.
            if (trackItem.isRemote()) {
                if (trackInfo.length() > 0) trackInfo += " ";
                trackInfo += trackItem.uri;
            }
        } else {
            // Without a title the uri alone is used, or an empty string when the uri is missing
            // too.
            String trackFile = ((trackItem != null) ? trackItem.uri : "");

            if ((trackFile != null) && (trackFile.length() > 0)) {
                trackInfo = ((trackItem != null) ? trackItem.uri : "");
            } else {
                trackInfo = "";
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    // Validate the storage permission and then set the indicated
    // track as the requested sound type

    private void requestTrackSound(int requestCode, int trackIndex) {
        // The request is stored first, so the dialog callbacks and onRequestPermissionsResult can
        // still find it after this method has returned.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without storage permission, the request is either explained in a dialog first or asked
        // for at once. Either way the answer arrives later in onRequestPermissionsResult under the
        // same request code.
        if (ContextCompat.checkSelfPermission(this,
                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // The WRITE_EXTERNAL_STORAGE permission has not been granted.
            // If it is necessary to display rationale to the user for
            // the permission, then show the necessary dialog

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                      new DialogInterface.OnClickListener() {

                      @Override
                      public final void onClick(
                                         DialogInterface dialog, int which) {
                          // OK asks the system, using pendingRequestCode as the request code. Any
                          // other button drops the pending request.
                          switch (which) {
                              case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.
                                  requestPermissions(Audio308004.this,
                                  new String[] {
                                  android.Manifest.permission.
                                               WRITE_EXTERNAL_STORAGE },
                                  pendingRequestCode);
                                  break;

                              case DialogInterface.BUTTON_NEGATIVE:
                              default:
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                          }
                      }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(
                                    DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
                );

            } else {

                // The result of the request is handled in
                // onRequestPermissionsResult().

                ActivityCompat.
                requestPermissions(Audio308004.this,
                new String[] {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            }
        } else {

            // The WRITE_EXTERNAL_STORAGE permission has already been
            // granted.

            switch (requestCode) {
                // Each request code maps to its sound type. The same request code is used for the
                // storage permission prompt, so onRequestPermissionsResult applies the same
                // mapping. Any other code sets nothing but still clears the pending request.
                case PERMISSIONS_REQUEST_STORAGE_RINGTONE:
                    setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_STORAGE_NOTIFICATION:
                    setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_STORAGE_ALARM:
                    setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The work above ran synchronously, so the request is finished here. In the prompt
            // paths, onRequestPermissionsResult clears it instead.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                 DialogInterface.OnClickListener positiveListener,
                 DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, positiveListener).
            setNegativeButton(android.R.string.cancel, positiveListener).
            setOnCancelListener(cancelListener).
            create().show();
    }

    /**
     * False for a null uri or for the uri stored in lastBadHtml after a failed metadata lookup, so
     * that stream is not queried again until a different one fails. lastBadHtml survives
     * recreation through the saved state.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && !uri.equals(this.lastBadHtml);
    }

    private void setTrackInfo(AudioItem trackItem, DownloadResult result) {
        // A usable result appends the fetched song title under the track title, separated by one
        // empty line. It also builds a five-line stream summary: online or offline from status,
        // then the current and unique listeners, the peak, the max and the bitrate. For example, a
        // status of 1 selects the online line. With no result or the empty result, only the track
        // title is kept.
        if ((result != null) && (result != DownloadResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = trackItem.title + lineSeparator +
                                      lineSeparator + result.getSongTitle();
            } else {
                this.trackInfoTitle = trackItem.title;
            }

            this.trackInfoShoutcast = new StringBuilder()
                .append((result.status != 0) ?
                        this.getString(R.string.metadata_status_online) :
                        this.getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(this.getString(R.string.metadata_current_listeners,
                        Integer.valueOf(result.currentListeners),
                        Integer.valueOf(result.uniqueListeners)))
                .append(lineSeparator)
                .append(this.getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(result.peakListeners)))
                .append(lineSeparator)
                .append(this.getString(R.string.metadata_max_listeners,
                        Integer.valueOf(result.maxListeners)))
                .append(lineSeparator)
                .append(this.getString(R.string.metadata_bitrate,
                        Integer.valueOf(result.bitrate)))
                .toString();
        } else {
            this.trackInfoTitle = trackItem.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked on every call, so onPrepareDialog hides those three
        // sections for info set through this path.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = trackItem.description;
    }

    void showTrackInfo(final AudioItem trackItem,
                               final DownloadResult result) {
        // The task and the pending item are cleared before posting, so onSaveInstanceState no
        // longer records a fetch in progress.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null) {
            // The handler was created together with the activity, so the dialog changes run as a
            // message on that thread's queue.
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed, not only dismissed, so the next request
                    // builds a new one and onPrepareDialog starts a new fetch. The scroll offset
                    // goes back to the top for the new text.
                    Audio308004.this.removeDialog(DIALOG_GET_TRACK_INFO);
                    Audio308004.this.setTrackInfo(trackItem, result);
                    Audio308004.this.trackInfoScrollY = 0;
                    Audio308004.this.showingTrackInfo = true;
                    Audio308004.this.showDialog(DIALOG_TRACK_INFO);
                    Audio308004.this.isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Looked up lazily by setCurrentTime and the blink code; it stays null if the layout has no
     * time_current view.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created with the activity; used to post dialog changes from the track info callbacks onto
     * this activity's message queue.
     */
    private final Handler handler = new Handler();

    @Override
    public final void onItemSelected(int trackIndex) {
        // Negative indices from the adapter are ignored.
        if (trackIndex >= 0) {
            this.playTrack(trackIndex);

            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int menuIndex) {
        // Every entry uses the track index as its item id and its action as its group id, which
        // onContextItemSelected decodes. The info entry needs a non-null item, the ringtone entry
        // also needs phone service, and the others depend on the enabled flags. With the flag
        // values set in this class, only info and share are added.
        if ((this.playlist != null) &&
            (this.playlist.isValidIndex(menuIndex))) {

            AudioItem trackItem = this.playlist.getItem(menuIndex);

            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(MENU_GROUP_INFO, menuIndex, 0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // hasPhoneService keeps the ringtone entry off devices that report no phone type.
            if ((this.ringtoneEnabled) &&
                (this.hasPhoneService())) {

                menu.add(MENU_GROUP_RINGTONE, menuIndex, 0,
                         R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, menuIndex, 0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, menuIndex, 0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(MENU_GROUP_SHARE, menuIndex, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the title of this Activity used for analytics.
     *
     * @return  Title of the activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio308004_activity_title);
    }

    /**
     * Returns the type code to use when tracking Activity events.
     *
     * @return  String type code for corresponding activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return  String array of parents' class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only the result of the write-settings screen is handled here, and its result code is not
        // consulted; canWriteSettings checks the permission directly. If the permission is still
        // missing the request is dropped, otherwise the stored request goes on to the storage
        // check in requestTrackSound.
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            if (this.canWriteSettings() == false) {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            } else if ((this.pendingRequestCode != -1) &&
                       (this.pendingTrackIndex != -1)) {

                this.requestTrackSound(this.pendingRequestCode,
                                       this.pendingTrackIndex);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handler for the playback control buttons' onClick events. Left
     * and right arrows skip back and forward through the playlist, play
     * and pause start and pause playback, and the shuffle and repeat
     * indicators switch the playlist modes. We use Intents to the
     * AudioService to get things done.
     *
     * @param  view  The view that the user has clicked
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();

            // Play gives the service this activity's list and plays the list's current index, or
            // index 0 without a list; the Intent targets the service's class with its play action.
            if (buttonId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    // PLAYER_TYPE 0 is the same value the bind Intent in onStart carries.
                    Intent playIntent =
                        new Intent(this.audioService.getPlayAction(), null,
                                   this, this.audioService.getClass());
                    playIntent.putExtra("com.elrizo.gospel.extra.TRACK_INDEX",
                                        ((this.playlist != null) ?
                                         this.playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent =
                        new Intent(this.audioService.getPauseAction(), null,
                                   this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (buttonId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent =
                        new Intent(this.audioService.getStopAction(), null,
                                   this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (buttonId == R.id.prev) {
                // While the service plays this list, prev and next go to it as Intents. Otherwise
                // only the local current index moves and the rows are redrawn, and without a list
                // a toast is shown.
                if (this.isPlayingPlaylist()) {
                    Intent prevIntent =
                        new Intent(this.audioService.getPreviousAction(), null,
                                   this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter playlistAdapter =
                       this.recyclerView.getAdapter();

                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent nextIntent =
                        new Intent(this.audioService.getNextAction(), null,
                                   this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter playlistAdapter =
                       this.recyclerView.getAdapter();

                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Shuffle toggles relative to the stored mode rather than a field, so the button
                // state survives restarts.
                if (this.loadPlaylistMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL) {

                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                          this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                          this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = this.loadRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
                // state at each step.
                switch (repeat) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                             this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                             this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                             this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retval = false;
        // The item id is the track index placed there by populateContextMenu, and -1 goes to the
        // superclass. Each group below reports true even when nothing could be done. Groups not
        // listed fall to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            retval = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Storing the item is what starts the fetch: onPrepareDialog for
                // DIALOG_GET_TRACK_INFO picks it up and starts the matching task.
                case MENU_GROUP_INFO:
                    if (this.playlist != null) {
                        AudioItem trackItem =
                            this.playlist.getItem(trackIndex);

                        if (trackItem != null) {
                            trackItem.type.isLive();

                            this.pendingTrackItem = trackItem;
                            this.showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }

                    retval = true;
                    break;

                case MENU_GROUP_RINGTONE:
                    // A disabled action still counts as handled. Permission to write system
                    // settings is checked first, and the storage permission afterwards in
                    // requestTrackSound. The values passed on are request codes, not sound types.
                    if (this.ringtoneEnabled == false) {
                        retval = true;
                    } else if (this.canWriteSettings()) {
                        this.requestTrackSound(PERMISSIONS_REQUEST_STORAGE_RINGTONE, trackIndex);
                        retval = true;
                    } else {
                        this.requestSettingsPermission(PERMISSIONS_REQUEST_STORAGE_RINGTONE, trackIndex);
                        retval = true;
                    }

                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (this.notificationEnabled == false) {
                        retval = true;
                    } else if (this.canWriteSettings()) {
                        this.requestTrackSound(PERMISSIONS_REQUEST_STORAGE_NOTIFICATION, trackIndex);
                        retval = true;
                    } else {
                        this.requestSettingsPermission(PERMISSIONS_REQUEST_STORAGE_NOTIFICATION, trackIndex);
                        retval = true;
                    }

                    break;

                case MENU_GROUP_ALARM:
                    if (this.alarmEnabled == false) {
                        retval = true;
                    } else if (this.canWriteSettings()) {
                        this.requestTrackSound(PERMISSIONS_REQUEST_STORAGE_ALARM, trackIndex);
                        retval = true;
                    } else {
                        this.requestSettingsPermission(PERMISSIONS_REQUEST_STORAGE_ALARM, trackIndex);
                        retval = true;
                    }

                    break;

                // Sharing sends the describeTrack text through ACTION_SEND; a missing list or item
                // shows a toast, and then no Intent is sent.
                case MENU_GROUP_SHARE:
                    if (this.shareEnabled == false) {
                        retval = true;
                    } else {
                        Intent intent = null;

                        if (this.playlist != null) {
                            AudioItem trackItem =
                                this.playlist.getItem(trackIndex);

                            if (trackItem != null) {
                                String playingText =
                                    this.describeTrack(trackItem);

                                // If all else fails, set the
                                // track info to the title of
                                // this app

                                if (playingText.length() == 0) {
                                    playingText = this.getString(R.string.listening_to,
                                                                 AppInfo.getAppName(this, this.appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                                playingText);
                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }

                        retval = true;
                    }
                    break;

                // The play and repeat groups both simply start the chosen track.
                case MENU_GROUP_PLAY:
                    this.playTrack(trackIndex);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    retval = true;
                    break;

                case MENU_GROUP_REPEAT:
                    this.playTrack(trackIndex);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    retval = true;
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is its current track; otherwise nothing is sent, yet the selection is still
                    // reported as handled.
                    if ((this.audioService != null) &&
                        (this.playlist != null) &&
                        this.isPlayingPlaylist() &&
                        this.playlist.isCurrentIndex(trackIndex)) {

                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);

                        Intent pauseIntent =
                            new Intent(this.audioService.getPauseAction(), null,
                                       this, this.audioService.getClass());
                        this.startService(pauseIntent);

                    }

                    retval = true;
                    break;

                case MENU_GROUP_STOP:
                    if ((this.audioService != null) &&
                        (this.playlist != null) &&
                        this.isPlayingPlaylist() &&
                        this.playlist.isCurrentIndex(trackIndex)) {

                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);

                        Intent stopIntent =
                            new Intent(this.audioService.getStopAction(), null,
                                       this, this.audioService.getClass());
                        this.startService(stopIntent);

                    }

                    retval = true;
                    break;

                case MENU_GROUP_RESTART:
                    // Restart rewinds the playing track to 0 and zeroes its stored cache progress.
                    // For a track that is not playing, only the cache progress is zeroed, and only
                    // when the cache service is connected. The rows are redrawn only when one of
                    // these happened.
                    if ((this.audioService != null) &&
                        (this.playlist != null)) {

                        boolean dirtyFlag = false;

                        if (this.isPlayingPlaylist() &&
                            this.playlist.isCurrentIndex(trackIndex)) {

                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);

                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.urlAt(trackIndex),
                                                              0);
                            }

                            dirtyFlag = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.urlAt(trackIndex),
                                                          0);

                            dirtyFlag = true;
                        }

                        if (dirtyFlag) {
                            RecyclerView.Adapter playlistAdapter =
                               this.recyclerView.getAdapter();

                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    retval = true;
                    break;

                case MENU_GROUP_CACHE_ON_WIFI:
                    if (this.playlist != null) {
                        AudioItem trackItem =
                            this.playlist.getItem(trackIndex);

                        // Both cache entries skip live streams and tracks that cannot be
                        // downloaded. Without a connected cache service the request goes as a
                        // DOWNLOAD Intent carrying the uri. AUTOPLAY is true for this entry and
                        // false for the over-any one, and the same value is passed as the third
                        // argument of download when the service is connected.
                        if ((trackItem != null) &&
                            (trackItem.isDownloadable()) &&
                            (trackItem.type.isLive() == false)) {

                            if (this.cacheService == null) {
                                Intent downloadIntent =
                                    new Intent("com.elrizo.gospel.AudioCache.action.DOWNLOAD", null,
                                               this.getApplicationContext(),
                                               AudioCacheService.class);
                                downloadIntent.putExtra("com.elrizo.gospel.extra.FROM_URI",
                                                        trackItem.uri);
                                downloadIntent.putExtra("com.elrizo.gospel.extra.AUTOPLAY",
                                                        true);
                                this.startService(downloadIntent);
                            } else {
                                this.cacheService.download(
                                          trackItem.uri, false, true);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }

                    retval = true;
                    break;

                case MENU_GROUP_CACHE_OVER_ANY:
                    if (this.playlist != null) {
                        AudioItem trackItem =
                            this.playlist.getItem(trackIndex);

                        if ((trackItem != null) &&
                            (trackItem.isDownloadable()) &&
                            (trackItem.type.isLive() == false)) {

                            if (this.cacheService == null) {
                                Intent downloadIntent =
                                    new Intent("com.elrizo.gospel.AudioCache.action.DOWNLOAD", null,
                                               this.getApplicationContext(),
                                               AudioCacheService.class);
                                downloadIntent.putExtra("com.elrizo.gospel.extra.FROM_URI",
                                                        trackItem.uri);
                                downloadIntent.putExtra("com.elrizo.gospel.extra.AUTOPLAY",
                                                        false);
                                this.startService(downloadIntent);
                            } else {
                                this.cacheService.download(
                                          trackItem.uri, false, false);
                            }
                        }
                    }

                    retval = true;
                    break;

                case MENU_GROUP_CACHE_CANCEL:
                    // Cancelling needs a connected cache service; without one the entry does
                    // nothing.
                    if ((this.playlist != null) &&
                        (this.cacheService != null)) {

                        AudioItem trackItem =
                            this.playlist.getItem(trackIndex);

                        if (trackItem != null) {
                            this.cacheService.cancelDownload(
                                                  trackItem.uri);
                        }
                    }

                    retval = true;
                    break;

                case MENU_GROUP_CACHE_REMOVE:
                    // Removal works either way: a direct deleteItem call on a connected service,
                    // or a DELETE Intent carrying the uri.
                    if (this.playlist != null) {
                        AudioItem trackItem =
                            this.playlist.getItem(trackIndex);

                        if (trackItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent deleteIntent =
                                    new Intent("com.elrizo.gospel.AudioCache.action.DELETE", null,
                                               this.getApplicationContext(),
                                               AudioCacheService.class);
                                deleteIntent.putExtra("com.elrizo.gospel.extra.FROM_URI",
                                                      trackItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }

                    retval = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return retval;
    }

    /**
     * Creates the contents of this Activity: wires up the player
     * controls and the track list, restores saved state and loads or
     * builds the playlist.
     *
     * @param  savedInstanceState  Bundle containing the most recent data
     *                             supplied in onSaveInstanceState(), or
     *                             null if this is the first time the
     *                             Activity is being created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio308004_activity_title);

        ViewStub musicControlsView =
            (ViewStub) this.findViewById(R.id.music_controls);

        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the ID from its own layout instead of
            // taking the stub's.
            musicControlsView.setInflatedId(View.NO_ID);
            View newStubView = musicControlsView.inflate();

            if (newStubView == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Grab the button views so that we can listen to their clicks

        if (this.playButton == null) {
            // Buttons cached from an earlier pass are reused. All six controls share this activity
            // as listener, and onClick tells them apart by view id.
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the recycler view for presenting the list of
        // tracks in the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since this lookup, unlike the control lookups, is
        // used without a null check. Fixed size tells RecyclerView that adapter changes do not
        // alter its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean playlistLoading = false;

        // Restores the dialog state, status text and refresh flags that onSaveInstanceState wrote
        // under the same keys. A saved pending item means a track info fetch was under way.
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                 savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml =
                 savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem =
                 (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingTrackItem != null) {
                // This makes the playlist load below accept a saved playlist of any age.
                playlistLoading = true;
            }

            this.trackInfoTitle =
                 savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum =
                 savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                 savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear =
                 savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                 savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                 savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                 savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText =
                 savedInstanceState.getString("StatusText");

            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady =
                 savedInstanceState.getBoolean("StartProgressWhenActionReady");

            this.needRefresh =
                 savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable =
                 savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingPlayFirst = false;

        // While a manager request from an earlier instance is still loading or expanding, no new
        // one is started. Its result reaches this instance through PlaylistManagerReceiver once
        // onStart registers it.
        if (Audio308004_PlaylistManager.isLoadingOrExpanding(this) == false) {

            // Determine whether this playlist has entries that
            // have to be expanded

            this.playlistExpandable =
                 Playlist.isExpandable(this,
                            R.array.Audio308004_track_types,
                            R.array.Audio308004_track_files);

            if (this.playlistExpandable) {

                // needRefresh keeps the Refresh action in the options menu.
                this.needRefresh = true;

                // Load the saved playlist. While track info is being
                // shown or fetched, any saved version is accepted;
                // otherwise it may be at most one day old.

                this.loadPlaylist(((this.showingTrackInfo == false) &&
                                   (playlistLoading == false)) ?
                                  86400000L :
                                  0L);

            } else {

                // The playlist is static, so build it straight from
                // the resource arrays

                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                // The same path string is built in expandPlaylist, so both routes produce
                // playlists with the same path.
                builder.path = "Audio308004/" +
                             "playlist_790403" +
                             "_695047_308004";

                Playlist.PlaylistBuilder trackBuilder =
                    builder.addTracks(this,
                          R.array.Audio308004_track_files,
                          R.array.Audio308004_track_titles,
                          R.array.Audio308004_track_descriptions,
                          R.array.Audio308004_track_types);

                // AUTOMATIC expand mode is what expandPlaylist sets too.
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                // Set the shuffle & repeat modes from the Activity's prefs

                trackBuilder.shuffleMode = this.loadPlaylistMode();
                trackBuilder.repeatMode = this.loadRepeatMode();

                // And finally, specify the viewer activity for the
                // playlist

                trackBuilder.className =
                    this.getClass().getName();

                // Then construct the playlist & refresh the list

                this.playlist = trackBuilder.build();
                this.refreshList();
            }
        } else {

            // With no saved state the flags are recomputed from the resource arrays; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                      Playlist.isExpandable(this,
                                 R.array.Audio308004_track_types,
                                 R.array.Audio308004_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio308004_PlaylistManager.isExpanding(this)) {

                // Start the spinner for the refresh action

                this.startRefreshSpin();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdController.loadAd(this,
             (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Remember the current display rotation

        Display display =
            ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // getRotation gives one of the Surface rotation constants.
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Apply the initial coloration of the player controls

        this.applyColors(-1);
    }

    /**
     * Creates the track info dialog and the progress dialog shown while
     * the track info is being retrieved; the latter can be cancelled by
     * the user.
     *
     * @param  dialogId  Identifier for the dialog to create
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        if (dialogId == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept, so onPrepareDialog can fill its fields and
            // onSaveInstanceState can read its scroll offset.
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setCancelable(true).
                setView(this.trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(
                                          DialogInterface dialog,
                                          int which) {
                        // Closing by OK or by cancel clears showingTrackInfo, so a recreated
                        // activity does not reopen the dialog.
                        Audio308004.this.showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(
                                          DialogInterface dialog) {
                        Audio308004.this.showingTrackInfo = false;
                    }
                }).
                create();

        } else if (dialogId == DIALOG_GET_TRACK_INFO) {
            // The fetch itself starts in onPrepareDialog, which runs each time this dialog is
            // shown, while this only builds the indeterminate spinner.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);

            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {

                    // Cancelling interrupts a running task, drops the pending item and removes the
                    // dialog; with no task set, nothing else happens here.
                    if (Audio308004.this.trackInfoTask != null) {
                        Audio308004.this.trackInfoTask.cancel(true);
                        Audio308004.this.trackInfoTask = null;
                        Audio308004.this.pendingTrackItem = null;

                        Audio308004.this.removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });

        } else {
            dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu theMenu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, theMenu);

        // When visible, share is pinned as an always-shown action with its own icon; otherwise it
        // is removed from the menu.
        if (this.shareMenuVisible) {
            MenuItem shareItem = theMenu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            theMenu.removeItem(R.id.share);
        }

        if (this.needRefresh) {

            // Keep the Refresh action item so that we can show an
            // "in-progress" animation on it while loading.

            this.refreshItem = theMenu.findItem(R.id.refresh);

            // Start the animation if a refresh was started before the
            // menu existed

            if (this.startProgressWhenReady) {
                this.startRefreshSpin();
            }
        } else {
            this.refreshItem = null;
            theMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, theMenu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave retval true are consumed here. Those that set it false fall through to
        // the superclass in the last line, as the shuffle entries do even after applying their
        // change.
        boolean retval = true;

        switch (item.getItemId()) {

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                retval = false;
                break;

            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retval = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retval = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retval = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retval = false;
                }
                break;

            case R.id.refresh:
                // The list position and player state are saved before a fresh expansion replaces
                // the playlist.
                this.savePlaybackState();
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String stringData = "";
                String trackTitle = "";

                // The service's now-playing text is preferred unless it is empty or the no_track
                // placeholder, and the uri of a remote current item is added. For example, text
                // "Amazing Grace" on a remote item gives listening_to of that text, then a space
                // and the uri.
                if ((this.audioService != null) &&
                    (this.audioService.hasTrack())) {

                    trackTitle = this.audioService.getNowPlayingText();
                    if ((trackTitle != null) &&
                        (trackTitle.length() > 0) &&
                        (trackTitle.equals(this.getString(R.string.no_track)) == false)) {

                        trackTitle = this.getString(R.string.listening_to, trackTitle);
                    } else {
                        trackTitle = "";
                    }

                    AudioItem nowPlayingItem = this.audioService.getCurrentItem();

                    if ((nowPlayingItem != null) &&
                        (nowPlayingItem.isRemote())) {

                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }

                        trackTitle += nowPlayingItem.uri;
                    }
                } else if ((this.playlist != null) &&
                           (this.playlist.getCurrentIndex() != -1)) {

                    // Without a service track, the local current item is described instead, if the
                    // list has one.
                    trackTitle = this.describeTrack(this.playlist.getCurrentItem());
                }

                if (trackTitle != null) {
                    stringData += trackTitle;
                }

                // If all else fails, set the
                // track info to the title of
                // this app

                if (stringData.length() == 0) {
                    stringData = this.getString(R.string.listening_to,
                                                AppInfo.getAppName(this, this.appNameResId));
                }

                Intent shareIntent = new Intent(
                        android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                     stringData);

                startActivity(shareIntent);
                break;

            case R.id.stop:

                if (this.audioService != null) {
                    Intent stopIntent =
                        new Intent(this.audioService.getStopAction(), null,
                                   this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;

            default:
                retval = false;
                break;
        }

        return retval || super.onOptionsItemSelected(item);
    }

    /**
     * Handles onPause event for this Activity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause lets refreshList restore the list position later. configChanging
        // is cleared here and set again by onRetainCustomNonConfigurationInstance when the
        // activity is being recreated.
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Fills the track info dialog with the collected track data, or
     * starts retrieving the track info when the progress dialog is shown.
     *
     * @param  dialogId  Identifier of the dialog being prepared
     * @param  dialog    The indicated dialog
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            // The title section falls back to track_has_no_title. Each of the five optional
            // sections below shows its heading, divider line and text only for non-empty text and
            // is otherwise set GONE, so the dialog shrinks to the fields present.
            if ((this.showingTrackInfo) &&
                (this.trackInfoView != null)) {

                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if ((this.trackInfoTitle != null) &&
                        (this.trackInfoTitle.length() > 0)) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(
                                     this.getString(R.string.track_has_no_title));
                    }
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if ((this.trackInfoArtist != null) &&
                    (this.trackInfoArtist.length() > 0)) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if ((this.trackInfoAlbum != null) &&
                    (this.trackInfoAlbum.length() > 0)) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView2 != null) {
                        textView2.setText(this.trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if ((this.trackInfoYear != null) &&
                    (this.trackInfoYear.length() > 0)) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView2 != null) {
                        textView2.setText(this.trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                // This section holds the multi-line stream summary built by setTrackInfo.
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if ((this.trackInfoShoutcast != null) &&
                    (this.trackInfoShoutcast.length() > 0)) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView2 != null) {
                        textView2.setText(this.trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if ((this.trackInfoDescription != null) &&
                    (this.trackInfoDescription.length() > 0)) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView2 != null) {
                        textView2.setText(this.trackInfoDescription);
                        textView2.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog
                        // has been laid out

                        final ScrollView scrollView =
                                  (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    // The offset is 0 after a new fetch or the value restored from
                                    // saved state after recreation.
                                    scrollView.scrollTo(0, Audio308004.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GET_TRACK_INFO) {
            // The fetch is chosen by track type. Live streams go to MetadataTask unless their uri
            // failed before, assets go to AssetInfoTask with an open file descriptor, and other
            // uris go to RemoteInfoTask. Every listener ends in showTrackInfo, which removes this
            // dialog and shows the result.
            final AudioItem trackItem = this.pendingTrackItem;

            if (trackItem != null) {
                if (trackItem.type.isLive()) {

                    // Streams are queried for their metadata unless this
                    // URL already gave no usable answer in this session

                    if (this.isNewHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;

                        TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {

                            @Override
                            public final void onResult(DownloadResult metadata) {
                                // A failed lookup records the uri, so the next ask skips it.
                                if (metadata == null) {
                                    Audio308004.this.lastBadHtml = trackItem.uri;
                                }
                                Audio308004.this.showTrackInfo(
                                              trackItem,
                                              metadata);
                            }
                        };

                        MetadataTask metadataTask =
                            new MetadataTask(taskListener);
                        this.trackInfoTask = metadataTask;

                        metadataTask.execute(new String[] {
                                             trackItem.uri });
                    } else {
                        // A uri that failed before skips the network and shows the title alone
                        // through the empty result.
                        this.showTrackInfo(trackItem,
                                           DownloadResult.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;

                    TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {

                        @Override
                        public final void onResult(DownloadResult result) {
                            Audio308004.this.showTrackInfo(
                                          trackItem,
                                          result);
                        }
                    };

                    if (trackItem.isAsset()) {
                        AssetInfoTask fileInfoTask =
                            new AssetInfoTask(taskListener);
                        this.trackInfoTask = fileInfoTask;

                        try {
                            String fullTrackPath = trackItem.uri;
                            // Asset tracks are relative to the playlist folder when it is set;
                            // folder "music" with uri "a.mp3" opens the asset "music/a.mp3".
                            String audioFolder = (this.playlist != null) ? this.playlist.folder : null;

                            if ((audioFolder != null) &&
                                ("".equals(audioFolder) == false)) {

                                fullTrackPath =
                                      audioFolder + "/" + fullTrackPath;
                            }

                            fileInfoTask.execute(new AssetFileDescriptor[] {
                                                 this.getAssets().openFd(
                                                              fullTrackPath) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            // An asset that cannot be opened drops the request and removes the
                            // progress dialog by a posted message.
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        Audio308004.this.removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask =
                            new RemoteInfoTask(taskListener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {
                                               trackItem.uri });
                    }
                }
            } else if (this.handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next message.
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        Audio308004.this.removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Flags that the Activity is being recreated for a configuration
     * change.
     *
     * @return  Object to be retained by the Android framework.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, the submenu entries matching the stored shuffle and repeat
        // modes are checked, so changes made with the control buttons show up here.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.loadPlaylistMode();

                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;

                MenuItem subMenuItem = shuffleSubMenu.findItem(itemId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();

            if (repeatSubMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = repeatSubMenu.findItem(itemId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The codes come from requestTrackSound and map to their sound types. An empty
        // grantResults or a denial sets nothing.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_STORAGE_RINGTONE:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == android.content.
                         pm.PackageManager.PERMISSION_GRANTED)) {

                    this.setTrackSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSIONS_REQUEST_STORAGE_NOTIFICATION:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == android.content.
                         pm.PackageManager.PERMISSION_GRANTED)) {

                    this.setTrackSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSIONS_REQUEST_STORAGE_ALARM:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == android.content.
                         pm.PackageManager.PERMISSION_GRANTED)) {

                    this.setTrackSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
                break;
        }

        // The pending request is cleared for every code, including codes passed to the superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, coming back to the screen refreshes the ad and resyncs the
        // list. An EXPANDED status starts a new expansion, and SAVED reloads the file if it is at
        // most 86400000 ms, one day, old.
        if (this.playlistExpandable) {
            AdController.refresh();

            PlaylistStatus playlistStatus =
                Audio308004_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the track info dialog state, the refresh flags and the
     * status text so that they survive a configuration change.
     *
     * @param  savedInstanceState  Bundle for storing data between instantiations.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // If we have a pending Track Info Request, save state
        // data in case the activity/dialog is destroyed and has
        // to be re-created

        if (this.pendingTrackItem != null) {
            // The item is written only while a fetch is pending, and onCreate uses its presence to
            // accept a saved playlist of any age.
            savedInstanceState.putParcelable("GettingTrackInfo",
                                           pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        // Save state data for the currently-presented Track Info Dialog

        savedInstanceState.putBoolean("ShowingTrackInfo",
                                      this.showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is up. Otherwise no
        // value is written, and onCreate restores the default 0.
        if ((this.showingTrackInfo) &&
            (this.trackInfoView != null)) {

            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                                          this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle",
                                     this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
                                     this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
                                     this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",
                                     this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                                     this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                                     this.trackInfoDescription);

        // Current flags for refresh indication and the ability to expand a playlist

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                                      this.startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction",
                                      this.needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable",
                                      this.playlistExpandable);

        // Current status text string

        savedInstanceState.putString("StatusText",
                                      this.statusText);
    }

    /**
     * Binds to the AudioService if we are not bound yet, and registers
     * the receivers for the audio, ringtone and playlist broadcasts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player mode is re-read on each start, so a change made elsewhere takes effect on
        // return.
        this.playerType = PodcastPreferences.getPlayerMode(this);

        if ((this.serviceBound == false) &&
            (this.serviceStarting == false)) {

            // Set the flag first so that the bind is only requested once

            this.serviceStarting = true;

            // BIND_AUTO_CREATE creates the service if it is not running. The START action and the
            // PLAYER_TYPE extra travel in the bind Intent.
            Intent myBindIntent = new Intent("com.elrizo.gospel.audio.action.START", null,
                                             this, AudioService.class);
            myBindIntent.putExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);
            this.bindService(myBindIntent, this.serviceConnection,
                             BIND_AUTO_CREATE);
        }

        // Start up our broadcast receiver so that we are updated
        // about the audio playback

        if (this.audioReceiver == null) {
            // Receivers are created only when absent, because onStop nulls each one after
            // unregistering it, so a start after a stop registers fresh ones.
            IntentFilter iFilter = new IntentFilter("com.elrizo.gospel.broadcast.STATE_CHANGED");
            iFilter.addAction("com.elrizo.gospel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.elrizo.gospel.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.elrizo.gospel.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.elrizo.gospel.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver =
                this.new AudioServiceReceiver();

            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, iFilter);
            }
        }

        // Create a receiver for the set ringtone service messages

        if (this.ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService arrive here after setTrackSound has started
            // that service.
            IntentFilter iFilter = new IntentFilter("com.elrizo.gospel.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.elrizo.gospel.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver =
                this.new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, iFilter);
            }
        }

        // Create a receiver for the playlist manager messages

        if (this.playlistReceiver == null) {
            // The playlist manager's load, save, expand and error answers all arrive through this
            // receiver.
            IntentFilter iFilter = new IntentFilter("com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver =
                this.new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, iFilter);
            }
        }

        // Synced once here; if the service is not connected yet the bar stays disabled until
        // onServiceConnected calls updateSeekBar.
        this.updateSeekBar();
    }

    /**
     * Saves the playlist if needed, unbinds from the AudioService and
     * unregisters the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding.
        if ((this.playlistExpandable) &&
            (Audio308004_PlaylistManager.isSavingOrExpanding(this) == false)) {

            this.savePlaylist();
        }

        // Cancel any running cache synchronization

        if (this.cacheTask != null) {
            // cancel(true) also makes the task's loop stop at its next isCancelled check.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A completed or pending bind is undone, and then both flags are reset.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling the views makes setTrackTitle and updateSeekBar look them up again after the
        // next start.
        this.trackTitleView = null;
        this.seekBar = null;

        // Stop the refresh spinner if it wasn't already stopped

        this.stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        // -1 means no swatch color, so the control bar keeps its background; the foreground goes
        // to applyColors, where -1 selects the theme colors.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layoutView = (LinearLayout) this.findViewById(R.id.music_controls);

            if (layoutView != null) {
                layoutView.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Assigns the content view layout of this Activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track resources need expansion by the playlist manager. It decides between the
     * manager path and the static build in onCreate, and gates saving in onStop and resyncing in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Reset in onCreate, and cleared after a first-track play in onServiceConnected or
     * refreshList.
     */
    private boolean pendingPlayFirst;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records a spin asked for before the refresh item existed; onCreateOptionsMenu starts it
     * then. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the Refresh action stays in the options menu, and is saved across
     * recreation.
     */
    private boolean needRefresh;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Handles the broadcasts of the SetRingtoneService.
         *
         * @param  context  The Context in which the receiver is running.
         * @param  intent   The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.elrizo.gospel.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.elrizo.gospel.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the broadcasts of the playlist manager: takes over
         * loaded or expanded playlists and stops the refresh animation.
         *
         * @param  context  The Context in which the receiver is running.
         * @param  intent   The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean reattachPlaylist;
            String intentAction = intent.getAction();

            if ("com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.PLAYLIST_LOADED".
                equals(intentAction)) {

                // reattachPlaylist is computed before this.playlist is replaced, because it compares
                // the service's playlist with the list shown until now. It is true when the service
                // has no playlist or holds a list matching the old one. Only then is the new list
                // pushed to the service below. Moving this after the assignment would compare
                // against the new list instead.
                reattachPlaylist = (Audio308004.this.audioService != null) &&
                             ((Audio308004.this.audioService.getPlaylist() == null) ||
                              (Audio308004.this.audioService.getPlaylist().matches(Audio308004.this.playlist)));

                Playlist.RepeatMode repeatMode =
                    Audio308004.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                    Audio308004.this.loadPlaylistMode();

                // The new list is read from the manager's static holder, not from the Intent.
                Playlist playlist = Audio308004_PlaylistManager.getPlaylist();

                if (playlist != null) {
                    Audio308004.this.playlist = playlist;
                    // The stored modes override whatever the loaded list carried, so the user's
                    // last choice wins.
                    Audio308004.this.playlist.repeatMode = repeatMode;
                    Audio308004.this.playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already have handed the list to the service, and the
                    // reattach step repeats that when the test computed earlier held.
                    Audio308004.this.syncServicePlaylist(Audio308004.this.playlist);

                    Audio308004.this.refreshList();

                    Audio308004.this.updateShuffleIcon(
                        Audio308004.this.loadPlaylistMode());
                    Audio308004.this.updateRepeatIcon(
                        Audio308004.this.loadRepeatMode());

                    // The loaded list is saved again right away, now carrying the current modes.
                    Audio308004.this.savePlaylist();

                    if (reattachPlaylist) {
                        Audio308004.this.audioService.setPlaylist(Audio308004.this.playlist);
                        Audio308004.this.audioService.startPosition = 0;
                    }

                    Audio308004.this.updateSeekBar();

                    // A paused session of this list resumes the blinking time indicator.
                    if ((Audio308004.this.audioService != null) &&
                        (Audio308004.this.isPlayingPlaylist()) &&
                        (Audio308004.this.audioService.getState() ==
                         AudioService.PlaybackState.Paused)) {

                        if (Audio308004.this.blinker != null) {
                            Audio308004.this.blinker.start();
                        }
                    }
                }
            } else if ("com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                equals(intentAction)) {
                // When no saved list could be loaded, the playlist is rebuilt by expansion, whose
                // answer arrives as PLAYLIST_EXPANDED.
                Audio308004.this.expandPlaylist();
            } else if ("com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                equals(intentAction)) {

                // The same reattach test as for a loaded list, also computed before the field is
                // replaced.
                reattachPlaylist = (Audio308004.this.audioService != null) &&
                             ((Audio308004.this.audioService.getPlaylist() == null) ||
                              (Audio308004.this.audioService.getPlaylist().matches(
                                     Audio308004.this.playlist)));

                Playlist.RepeatMode repeatMode =
                    Audio308004.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                    Audio308004.this.loadPlaylistMode();

                Playlist playlist = Audio308004_PlaylistManager.getPlaylist();

                if (playlist != null) {
                    Audio308004.this.playlist = playlist;
                    Audio308004.this.playlist.repeatMode = repeatMode;
                    Audio308004.this.playlist.shuffleMode = shuffleMode;

                    Audio308004.this.syncServicePlaylist(Audio308004.this.playlist);

                    Audio308004.this.refreshList();

                    Audio308004.this.updateShuffleIcon(
                        Audio308004.this.loadPlaylistMode());
                    Audio308004.this.updateRepeatIcon(
                        Audio308004.this.loadRepeatMode());

                    if (reattachPlaylist) {
                        Audio308004.this.audioService.setPlaylist(Audio308004.this.playlist);
                        Audio308004.this.audioService.startPosition = 0;
                    }
                }

                // The spin stops even when the manager returned no list.
                Audio308004.this.stopRefreshSpin();
            } else if (!"com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.PLAYLIST_SAVED".
                           equals(intentAction) &&
                       "com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.ERROR".
                           equals(intentAction)) {
                // The status extra has to be a PlaylistStatus name, since valueOf throws
                // otherwise. Of the statuses, only ERROR_EXPANDING has an effect here, stopping
                // the spin.
                String status = intent.getStringExtra("com.elrizo.gospel.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus =
                                   PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio308004.this.stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the AudioService, keeping the service's
     * current track selected in it when the service plays the same list.
     *
     * @param  playlist  Playlist to pass to the service.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Needs both the service and a list; without either the service is left untouched.
        if ((this.audioService != null) &&
            (playlist != null)) {

            Playlist audioPlaylist =
                this.audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.prepare();

                // A service list that neither equals nor matches this one belongs to another
                // playlist, and the method returns without handing anything to the service.
                if (audioPlaylist.isEqualTo(this.playlist) == false) {

                    if (audioPlaylist.matches(playlist) == false) {
                        return;
                    }

                    // The service list's index is trusted only if its item is the track the
                    // service reports. Otherwise the new list is searched for that track, by item
                    // first and then by uri. For example, if the service item is found at 2, index
                    // 2 becomes current in the new list.
                    int playlistIndex = audioPlaylist.getCurrentIndex();

                    if ((playlistIndex == -1) ||
                        (AudioItem.isSameTrack(audioPlaylist.getItem(playlistIndex),
                            this.audioService.getCurrentItem()) == false)) {

                        AudioItem audioItem =
                            this.audioService.getCurrentItem();

                        if (audioItem != null) {
                            playlistIndex = playlist.indexOf(audioItem);
                            if (playlistIndex == -1) {
                                playlistIndex =
                                    playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // An index that was not found, -1, leaves the new list's current index as it
                    // was.
                    if (playlist.isValidIndex(playlistIndex)) {
                        playlist.setCurrentIndex(playlistIndex);
                    }
                }

                // The new list takes over the service's player state, which savePlaybackState
                // later stores.
                playlist.playerState =
                    this.audioService.getState();
            }

            // Reached when the service had no list, or after the index sync.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is, under listIndex in this
        // activity's private preferences, where refreshList reads it. It also stores the
        // playlist's player state name and current index.
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences sharedPrefs = this.getPreferences(MODE_PRIVATE);

            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState",
                                         this.playlist.playerState.name());
                        editor.putInt("currentTrack",
                                      this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously and returns only after the write.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Utility method to determine whether the AudioService is playing
     * the playlist of this Activity.
     *
     * @return  True if the AudioService playlist matches the playlist
     *          of this Activity.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null) &&
               (this.playlist != null) &&
               (this.playlist.matches(this.audioService.getPlaylist()));
    }

    private AudioServiceReceiver audioReceiver;
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the broadcasts of the AudioService: playback state,
         * position, now-playing text and errors. They are only applied
         * while the service plays this Activity's playlist.
         *
         * @param  context  The Context in which the receiver is running.
         * @param  intent   The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (Audio308004.this.isPlayingPlaylist()) {

                if ("com.elrizo.gospel.broadcast.STATE_CHANGED".
                    equals(intentAction)) {

                    String state = intent.getStringExtra("com.elrizo.gospel.extra.STATE");
                    intent.getIntExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);

                    // valueOf throws on a missing or unknown state, so the service must send a
                    // PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            // Playing re-syncs the seek bar, which also restarts the one-second
                            // progress updates, and stops the blink with the time left visible.
                            Audio308004.this.updateSeekBar();
                            Audio308004.this.updatePlayButtons(true);

                            if ((Audio308004.this.blinker != null) &&
                                (Audio308004.this.currentTimeView != null)) {

                                Audio308004.this.blinker.stop();
                                Audio308004.this.currentTimeView.setVisibility(
                                                                    View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused switches to the play button and starts the blink.
                            Audio308004.this.updatePlayButtons(false);

                            if (Audio308004.this.blinker != null) {
                                Audio308004.this.blinker.start();
                            }
                            break;

                        case Stopped:

                            // The bar may have been nulled by onStop, so it is looked up again
                            // before rewinding to 0.
                            if (Audio308004.this.seekBar == null) {
                                Audio308004.this.seekBar =
                                    (SeekBar) Audio308004.this.findViewById(R.id.seekbar);
                            }
                            if (Audio308004.this.seekBar != null) {
                                Audio308004.this.seekBar.setProgress(0);
                            }

                            // Stopped rewinds the time to 0:00, shows play and blanks the title,
                            // unless the title already shows the no_track text.
                            Audio308004.this.setCurrentTime("0:00");
                            Audio308004.this.updatePlayButtons(false);

                            if ((Audio308004.this.blinker != null) &&
                                (Audio308004.this.currentTimeView != null)) {

                                Audio308004.this.blinker.stop();
                                Audio308004.this.currentTimeView.setVisibility(
                                                                   View.VISIBLE);
                            }

                            if ((Audio308004.this.statusText != null) &&
                                (Audio308004.this.statusText.equals(
                                       Audio308004.this.getString(
                                           R.string.no_track)) == false)) {
                                Audio308004.this.setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            // Preparing shows the service's now-playing text and the pause button,
                            // and rewinds the position display to 0:00 for the new track.
                            if (Audio308004.this.audioService != null) {
                                Audio308004.this.setTrackTitle(
                                    Audio308004.this.audioService.getNowPlayingText());
                            }
                            Audio308004.this.updatePlayButtons(true);

                            if ((Audio308004.this.blinker != null) &&
                                (Audio308004.this.currentTimeView != null)) {

                                Audio308004.this.blinker.stop();
                                Audio308004.this.currentTimeView.setVisibility(
                                                       View.VISIBLE);
                            }

                            if (Audio308004.this.seekBar != null) {
                                Audio308004.this.seekBar.setProgress(0);
                            }
                            Audio308004.this.setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list, so the rows are rebuilt against the new
                    // state.
                    RecyclerView.Adapter playlistAdapter =
                       Audio308004.this.recyclerView.getAdapter();

                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else if ("com.elrizo.gospel.broadcast.POSITION_CHANGED".
                    equals(intentAction)) {

                    // The position comes from the SEEK_POSITION extra, defaulting to 0.
                    if (Audio308004.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.elrizo.gospel.extra.SEEK_POSITION",
                                                              0);

                        Audio308004.this.seekBar.setProgress(seekPosition);
                        Audio308004.this.setCurrentTime(
                                           TimeFormatter.format(seekPosition));
                    }
                } else if ("com.elrizo.gospel.broadcast.NOW_PLAYING_TEXT_CHANGED".
                           equals(intentAction)) {

                    String nowPlayingText = intent.getStringExtra("com.elrizo.gospel.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track. A real text is blanked instead while the
                    // service is stopped and the title is not already showing no_track.
                    if ((nowPlayingText == null) ||
                        (nowPlayingText.length() == 0)) {
                        nowPlayingText = Audio308004.this.getString(R.string.no_track);
                    } else if ((Audio308004.this.audioService != null) &&
                               (Audio308004.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
                               (Audio308004.this.statusText != null) &&
                               (Audio308004.this.statusText.equals(Audio308004.this.getString(R.string.no_track)) == false)) {

                        nowPlayingText = "";
                    }

                    Audio308004.this.setTrackTitle(nowPlayingText);
                } else if (!"com.elrizo.gospel.broadcast.TRACK_CHANGED".
                               equals(intentAction) &&
                           "com.elrizo.gospel.broadcast.ERROR".
                               equals(intentAction)) {

                    // An error message replaces the title only when the extra is present.
                    String error = intent.getStringExtra("com.elrizo.gospel.extra.ERROR_MESSAGE");

                    if (error != null) {
                        Audio308004.this.setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Created in onCreateDialog for the info dialog; null until that dialog is first built.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, saved while the dialog shows and reset to 0 for each new
     * result.
     */
    int trackInfoScrollY;

    /**
     * Text for the title and the five optional info sections, filled by setTrackInfo or restored
     * in onCreate. onPrepareDialog hides each optional section whose text is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched: set by the context menu, consumed by onPrepareDialog, and
     * cleared when the result arrives or the fetch is cancelled or fails.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a write from another thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment info is shown until OK or cancel closes the dialog, and saved so a
     * recreated activity knows to fill the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * Background color of the player controls, taken from the toolbar
     * swatch.
     */
    private int swatchColor;

    /**
     * Color of the active player controls.
     */
    private int activeColor = -536870913;

    /**
     * Color of the inactive player controls.
     */
    private int inactiveColor = -536870913;

    /**
     * Dialog ids for showDialog; they form their own numbering, separate from the request codes
     * and menu groups that reuse the same small numbers.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    /**
     * Storage permission request codes, one per sound type; requestTrackSound and
     * onRequestPermissionsResult map each one to its RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_STORAGE_ALARM = 3;

    /**
     * Context menu group ids, one per action. Item ids carry the track index, so the groups only
     * have to differ from one another.
     */
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_REPEAT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_CACHE_ON_WIFI = 11;
    private static final int MENU_GROUP_CACHE_OVER_ANY = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_CACHE_REMOVE = 19;

    /**
     * Feature switches for the track menu. onContextItemSelected also ignores a disabled action if
     * its entry is somehow chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share action stays in the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Shows the current playback time.
     *
     * @param  currentText  Time string for presentation
     */
    private void setCurrentTime(String currentText) {
        if (this.currentTimeView == null) {
            this.currentTimeView =
                (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentText);
        }
    }

    /**
     * Shows the total time of the current track.
     *
     * @param  totalText  Time string for presentation
     */
    private void setTotalTime(String totalText) {
        if (this.totalTimeView == null) {
            this.totalTimeView =
                (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalText);
        }
    }

    private void setTrackSound(int trackIndex,
                               int ringtoneType) {
        // Setting a sound needs mounted external storage. Live streams, and ringtones without
        // phone service, are refused with a toast. ringtoneType must be a ringtone, notification or
        // alarm type, since getSoundTypeName throws otherwise.
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {

            if (this.playlist != null) {
                AudioItem trackItem = null;

                // An invalid index leaves trackItem null and ends in the could-not-get toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    trackItem = this.playlist.getItem(trackIndex);
                }

                if (trackItem != null) {
                    // A live stream cannot become a system sound, and its toast names the
                    // requested type through getSoundTypeName.
                    if (trackItem.type.isLive()) {
                        String text = this.getString(R.string.unable_to_set_live_stream,
                                                     this.getSoundTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();

                    } else if ((this.hasPhoneService() == false) &&
                        (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type go to SetRingtoneService,
                        // which does the setting; its outcome comes back as a broadcast to
                        // SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.elrizo.gospel.SetRingtoneService.AUDIO_ITEM", trackItem);
                        setRingtoneIntent.putExtra("com.elrizo.gospel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.elrizo.gospel.SetRingtoneService.RINGTONE_TYPE",
                                                   ringtoneType);

                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            String text = this.getString(R.string.unable_to_set_no_external_storage,
                                         this.getSoundTypeName(ringtoneType));

            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the shuffle mode name stored under PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf
     * throws IllegalArgumentException for an unknown name.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        SharedPreferences sharedPrefs =
            this.getSharedPreferences(PREFERENCES_NAME,
                                      MODE_PRIVATE);
        Playlist.ShuffleMode playMode = null;

        if (sharedPrefs != null) {
            String defaultValue =
                   Playlist.ShuffleMode.SEQUENTIAL.name();
            String stringValue =
                   sharedPrefs.getString(PLAYLIST_MODE, defaultValue);
            playMode =
                Playlist.ShuffleMode.valueOf(stringValue);
        }

        // The playlist, service and SEQUENTIAL fallbacks apply only when getSharedPreferences
        // returned no object.
        if (playMode == null) {
            if (this.playlist != null) {
                playMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playMode = this.audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playMode;
    }

    /**
     * Uses the same scheme as loadPlaylistMode for REPEAT_MODE, with OFF as the default and the
     * same fallbacks when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPrefs =
            this.getSharedPreferences(PREFERENCES_NAME,
                                      MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;

        if (sharedPrefs != null) {
            String defaultValue =
                   Playlist.RepeatMode.OFF.name();
            String stringValue =
                   sharedPrefs.getString(REPEAT_MODE, defaultValue);
            repeatMode =
                Playlist.RepeatMode.valueOf(stringValue);
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the local list and to the service's list, updates the icon, stores the
     * mode and toasts a non-empty message. Switching to SEQUENTIAL only changes the mode fields;
     * this method does not reorder anything for it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode,
                                 String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();

                RecyclerView.Adapter playlistAdapter =
                   this.recyclerView.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }

        // The service's list is shuffled too, unless hasSameOrder reports that it already follows
        // the local list's order.
        Playlist audioPlaylist = (this.audioService != null) ?
                                this.audioService.getPlaylist() :
                                null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((this.playlist == null) ||
                    (audioPlaylist.hasSameOrder(this.playlist) == false)) {

                    audioPlaylist.shuffle();
                }
            }
        }

        // The icon is updated even without any list, so the control reflects the stored choice.
        this.updateShuffleIcon(mode);

        SharedPreferences sharedPrefs =
            this.getSharedPreferences(PREFERENCES_NAME,
                                      MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE,
                                 mode.name());
                editor.commit();
            }
        }

        if ((message != null) &&
            (message.length() > 0)) {

            this.showToast(message);
        }
    }

    /**
     * Sets the mode on the service through its setter and on the local list's field. The menu
     * entries pass null to skip the toast, while the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);

        SharedPreferences sharedPrefs =
            this.getSharedPreferences(PREFERENCES_NAME,
                                      MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE,
                                 mode.name());
                editor.commit();
            }
        }

        if ((message != null) &&
            (message.length() > 0)) {

            this.showToast(message);
        }
    }

    private AudioCacheStore cacheLink;

    /**
     * Settings.System.canWrite exists from API 23 (M). Before that the write-settings permission
     * is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean retval = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }

        return retval;
    }

    /**
     * Phone service is assumed when no TelephonyManager is returned; otherwise PHONE_TYPE_NONE
     * means the device has none.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;

        TelephonyManager phoneManager =
            (TelephonyManager) this.getSystemService(
                    Context.TELEPHONY_SERVICE);

        if (phoneManager != null) {
            int phoneType = phoneManager.getPhoneType();
            hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhoneService;
    }

    /**
     * Stores the request, then explains the need in a dialog. OK opens the system's
     * manage-write-settings screen for this package, whose return lands in onActivityResult under
     * REQUEST_SETTINGS_PERMISSION and continues through requestTrackSound. Declining or cancelling
     * drops the request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.elrizo.gospel"));
                            Audio308004.this.startActivityForResult(intent,
                                      REQUEST_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio308004.this.pendingRequestCode = -1;
                            Audio308004.this.pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio308004.this.pendingRequestCode = -1;
                    Audio308004.this.pendingTrackIndex = -1;
                }
            }
        );
    }

    private Toast toast = null;

    /**
     * One Toast object is reused, so a new message replaces the text of the one on screen instead
     * of queueing behind it.
     */
    private void showToast(String message) {
        if ((message != null) &&
            (message.length() > 0)) {

            if (this.toast == null) {
                this.toast = Toast.makeText(this,
                                            "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The shuffle and repeat modes live in this named preferences file, while savePlaybackState
     * and refreshList use this activity's own getPreferences file.
     */
    private static final String PREFERENCES_NAME = "com.elrizo.gospel.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private CacheSyncTask cacheTask;

    /**
     * Background pass that brings each track's cache record in line with the files on disk and
     * with the service. It clears stale downloaded flags, starts queued auto downloads and
     * rewrites playing states. It returns whether anything changed, and onPostExecute redraws the
     * list only for a true result from an uncancelled run.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground reads this without a null check, so it must be set before execute.
         */
        Audio308004 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedState = false;

            // Without a playlist or a connected cache service the pass changes nothing and reports
            // false.
            if ((this.activity.playlist != null) &&
                (this.activity.cacheService != null)) {

                boolean cachingEnabled =
                    CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled =
                    CachePrefs.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    boolean isPlayingPlaylist =
                        this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When another list plays, AudioItem.empty() is compared with each row instead
                    // of the service's current item.
                    AudioItem currentTrack = (isPlayingPlaylist) ?
                                            this.activity.audioService.getCurrentItem() :
                                            AudioItem.empty();

                    // Sync the cache service with the local playlist,
                    // which is the master here, track by track.

                    int trackCount = this.activity.playlist.size();

                    // isCancelled is checked on every step, so the cancel in onStop ends the loop
                    // between tracks.
                    for (int i = 0; ((i < trackCount) && (this.isCancelled() == false)); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.matches(currentTrack);

                            // Only tracks with a cache record are examined here; every track still
                            // reaches the current-track sync after this block.
                            if (this.activity.cacheService.isCached(uri)) {

                                // Clear the downloaded flag unless caching
                                // is enabled and the cached file exists

                                CacheItem trackCacheItem =
                                    this.activity.cacheService.getItem(uri);

                                if (trackCacheItem.downloaded) {
                                    // With caching disabled fileExists is false, so every
                                    // downloaded flag is cleared. Otherwise the flag survives only
                                    // if the file at the cache service's path exists.
                                    boolean fileExists = (cachingEnabled) ?
                                        ((this.activity.cacheService != null) &&
                                         (uri != null) && (uri.length() > 0) &&
                                         (new File(this.activity.cacheService.getFilePath(uri)).exists())) :
                                        false;

                                    if (fileExists == false) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changedState = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = trackCacheItem.state;

                                // A QUEUED record is downloaded when auto download is on, unless
                                // the track is live or not downloadable. The false, false
                                // arguments are the same ones the over-any context entry uses.
                                if ((autoDownloadEnabled) &&
                                    (cacheState == CacheItem.CacheState.QUEUED)) {

                                    if ((track.isDownloadable()) &&
                                        (track.type.isLive() == false)) {

                                        this.activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING)) &&
                                           ((isPlayingPlaylist == false) || (isCurrentTrack == false))) {

                                    // A playing state is turned into "stopped"
                                    // unless this is the current track of the
                                    // playlist being played

                                    this.activity.cacheService.setStatus(uri,
                                          CacheItem.CacheState.STOPPED);

                                    changedState = true;
                                }
                            }

                            // Now sync up the current playing track

                            if ((isPlayingPlaylist) &&
                                (isCurrentTrack)) {

                                // A playing service marks the current track STREAMING or PLAYING
                                // by how it plays, and a paused one marks it PAUSED. Any other
                                // service state leaves the record as the pass above set it.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri,
                                              CacheItem.CacheState.STREAMING);
                                        changedState = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri,
                                              CacheItem.CacheState.PLAYING);
                                        changedState = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri,
                                          CacheItem.CacheState.PAUSED);
                                    changedState = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without the AudioService only the downloaded flags
                    // are checked against the cached files

                    int trackCount = this.activity.playlist.size();

                    for (int i = 0; ((i < trackCount) && (this.isCancelled() == false)); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;

                            if (this.activity.cacheService.isCached(uri) &&
                                this.activity.cacheService.getItem(uri).downloaded) {

                                boolean fileExists = (cachingEnabled) ?
                                    ((this.activity.cacheService != null) &&
                                     (uri != null) && (uri.length() > 0) &&
                                     (new File(this.activity.cacheService.getFilePath(uri)).exists())) :
                                    false;

                                if (fileExists == false) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changedState = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }

                changedState = false;
            }

            return new Boolean(changedState);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean built at the end of doInBackground.
            Boolean changedState = (Boolean) result;

            if ((this.isCancelled() == false) &&
                (changedState) &&
                (this.activity.recyclerView != null)) {

                RecyclerView.Adapter adapter =
                    this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Asks the Playlist Manager to expand the playlist built from the
    // track resources and to save it afterwards, and starts the
    // refresh animation.

    private void expandPlaylist() {
        Intent intent = new Intent(
                        "com.elrizo.gospel.Audio308004.PlaylistManager.action.EXPAND",
                        null, this.getApplicationContext(),
                        Audio308004_PlaylistManager.class);

        // The builder gets no tracks here; the resource array ids travel in the Intent extras
        // instead.
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.path = "Audio308004/" +
                      "playlist_790403" +
                      "_695047_308004";

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        // Set the shuffle & repeat modes from the Activity's prefs

        builder.shuffleMode = this.loadPlaylistMode();
        builder.repeatMode = this.loadRepeatMode();

        // And finally, specify the viewer activity for the
        // playlist

        builder.className = this.getClass().getName();

        // Register this playlist with the Playlist Manager as
        // the data set to expand

        Audio308004_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio308004_track_files);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio308004_track_titles);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio308004_track_descriptions);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio308004_track_types);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME",
                        "Audio308004_playlist.json");
        // Asks the manager to write Audio308004_playlist.json after expanding, the same file that
        // loadPlaylist reads and savePlaylist writes.
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        this.startService(intent);
        // The spin starts now or is parked until the menu exists; PLAYLIST_EXPANDED or
        // ERROR_EXPANDING stops it.
        this.startRefreshSpin();
    }

    // Save the current playlist to a local JSON file

    private void savePlaylist() {
        Intent intent = new Intent(
                        "com.elrizo.gospel.Audio308004.PlaylistManager.action.SAVE",
                        null, this,
                        Audio308004_PlaylistManager.class);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME",
                        "Audio308004_playlist.json");
        // The static holder is filled before the Intent is sent, since the Intent carries only the
        // file name.
        Audio308004_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Shows the current playlist in the track list, restores the saved
     * list position and starts the first track if that is pending.
     */
    void refreshList() {
        if (this.recyclerView != null) {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls swap the list into the existing adapter.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                                        playlist, R.layout.audio_list_row_audio308004));
            } else {
                PlaylistAdapter adapter =
                    (PlaylistAdapter) this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences sharedPrefs = this.getPreferences(MODE_PRIVATE);

            if (sharedPrefs != null) {
                // Scrolls to the row stored by savePlaybackState, defaulting to 0.
                int listIndex = sharedPrefs.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // The first track starts only on a stopped service, or on a paused one holding another
            // list, so a paused session of this list is not restarted.
            if ((this.pendingPlayFirst) &&
                (this.playlist != null) &&
                (this.audioService != null)) {

                boolean alreadyPlaying = this.playlist.matches(this.audioService.getPlaylist());

                if ((this.audioService.isStopped()) ||
                    ((this.audioService.isPaused()) &&
                     (alreadyPlaying == false))) {
                    this.playTrack(0);
                }

                this.pendingPlayFirst = false;
            }
        }
    }

    /**
     * updateInterval becomes MAX_AGE_MILLISECS; for example, 86400000 ms accepts a saved file up
     * to one day old. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long updateInterval) {
        Intent intent = new Intent(
                        "com.elrizo.gospel.Audio308004.PlaylistManager.action.LOAD",
                        null, this,
                        Audio308004_PlaylistManager.class);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME",
                        "Audio308004_playlist.json");
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        updateInterval);

        // Ask the Playlist Manager Service for the saved playlist; the
        // result arrives as a broadcast

        this.startService(intent);
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item the request is
     * parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and clears any parked request, so a later menu build
     * does not restart the spin.
     */
    void stopRefreshSpin() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Starts playback of the track at the given index of the playlist
     * by sending a play Intent to the AudioService.
     *
     * @param  trackIndex  The index of the track to play.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // The local index is set first, then the item is looked up through the adapter.
            // Nothing is sent when the adapter has no item there or no service is connected.
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter =
            (PlaylistAdapter) this.recyclerView.getAdapter();

        // The recycler view must exist here, since its adapter is read without a null check.
        AudioItem trackItem = (playlistAdapter != null) ?
            playlistAdapter.getItem(trackIndex) :
            null;

        if ((trackItem != null) &&
            (this.audioService != null)) {

            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);

            Intent playIntent =
                new Intent(this.audioService.getPlayAction(), null, this,
                           this.audioService.getClass());
            playIntent.putExtra("com.elrizo.gospel.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Nulling the title view makes the next updateSeekBar set the title again from the
            // service's now-playing text.
            trackTitleView = null;

            // When not bound, the play Intent is reused to bind, and onServiceConnected then syncs
            // the views; when bound, the bar is synced at once.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(playIntent,
                                 this.serviceConnection,
                                 BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Seeks the AudioService to the position the user dragged the
     * SeekBar to.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener =
                        new SeekBar.OnSeekBarChangeListener() {

        @Override
        public final void onProgressChanged(SeekBar seekBar,
                                            int progress,
                                            boolean fromUser) {

            // Only user drags seek. The updater's own setProgress calls arrive with fromUser false
            // and are ignored, which keeps display updates from turning into seeks.
            if (fromUser) {
                if (Audio308004.this.audioService != null) {

                    // The label follows the drag even when the service plays another list, but
                    // only this list's playback is moved.
                    if (Audio308004.this.isPlayingPlaylist()) {
                        Audio308004.this.audioService.seekTo(progress);
                    }

                    Audio308004.this.setCurrentTime(
                           TimeFormatter.format(progress)
                    );
                }
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Null means the title view must be looked up again; it also tells updateSeekBar to refresh
     * the title text.
     */
    private TextView trackTitleView;

    /**
     * Pause is shown only while playback runs on this activity's list, and play in every other
     * case. For example, isPlaying true while the service holds another list still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean enabled = (isPlaying) && (this.isPlayingPlaylist());

        ImageButton imageButton = this.playButton;

        if (imageButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
            imageButton = this.playButton;
        }

        if (imageButton != null) {
            imageButton.setVisibility((enabled) ? View.GONE : View.VISIBLE);
        }

        imageButton = this.pauseButton;

        if (imageButton == null) {
            this.pauseButton = imageButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (imageButton != null) {
            imageButton.setVisibility((enabled) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates the SeekBar, the current and total time views and the
     * play buttons from the state of the AudioService.
     */
    private void updateSeekBar() {
        // Always looked up again, because onStop nulls the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if ((this.audioService != null) &&
                (this.isPlayingPlaylist())) {

                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    // The max is the track duration, so progress values are positions in the same
                    // unit as getCurrentPosition.
                    this.seekBar.setMax(this.audioService.getDuration());

                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position yet, shown as 0 and 0:00.
                    int currentPosition =
                        this.audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int totalDuration =
                        this.audioService.getDuration();

                    if (totalDuration != -1) {
                        this.setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // Update the UI again in one second while playing

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is attached on each sync; it seeks only for user drags.
                this.seekBar.setOnSeekBarChangeListener(this.seekBarListener);
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                // The bar is disabled while no service is connected or another list is playing.
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The text is recorded in statusText before it is shown, so it is saved even when the view is
     * missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView =
                (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    // A foreground of -1 takes the colors from the toolbar theme

    private void applyColors(int foreground) {
        // With -1 the active color is the text color that ThemeUtils pairs with the toolbar
        // theme's background; otherwise the given foreground is used.
        if (foreground == -1) {
            int resourceId = ThemeUtils.resolveThemeAttr(this,
                                          R.attr.toolbar_theme);

            if (resourceId != 0) {
                this.activeColor = ThemeUtils.getTextColor(
                                        ThemeUtils.resolveBackgroundColor(this, resourceId));
            }
        } else {
            this.activeColor = foreground;
        }

        // The inactive color starts equal to the active one and, with a toolbar theme, becomes a
        // blend of the toolbar background and the active color.
        this.inactiveColor = this.activeColor;

        int resourceId = ThemeUtils.resolveThemeAttr(this,
                                      R.attr.toolbar_theme);
        if (resourceId != 0) {
            this.inactiveColor = ThemeUtils.blendColor(
                                        ThemeUtils.resolveBackgroundColor(this, resourceId),
                                        this.activeColor);
        }

        // Play, pause, prev, next and the title and time texts take the active color. Shuffle and
        // repeat start inactive until updateShuffleIcon and updateRepeatIcon tint them by mode.
        ImageView imageView =
            (ImageView) this.findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * SHUFFLE tints the icon with the active color. Any other mode resets the shuffle drawable and
     * uses the inactive color. The colors come from applyColors, so that has to run first.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playMode) {
        ImageButton imageButton =
            (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor,
                                               PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor,
                                               PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor,
                                               PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the repeat icon in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView =
            (ImageView) this.findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                                                                R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Receives the broadcasts of the AudioCache service.
         *
         * @param  context  The Context in which the receiver is running.
         * @param  intent   The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}

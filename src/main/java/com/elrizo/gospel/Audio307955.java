/*
 * Shows one playlist in a RecyclerView and drives a bound AudioService with start intents, while
 * the service's broadcasts keep the seek bar, times, title and play/pause buttons in step. The
 * list is either built at once from resource arrays or, when those arrays call for expansion,
 * loaded, expanded and saved by Audio307955_PlaylistManager, whose broadcasts swap in its list and
 * reconcile it with the service's list. Shuffle and repeat modes are kept in shared preferences.
 * Tracks become ringtone, notification or alarm sounds through SetRingtoneService once
 * write-settings and storage access pass. onStart binds the player and registers the receivers,
 * and onStop reverses both.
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
import java.util.List;

/** Plays a list of tracks. A track can also be set as a ringtone, notification sound, or alarm sound.
  */
public class Audio307955 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Managed dialog ids. showDialog with DIALOG_GETTING_TRACK_INFO shows a spinner whose
     * onPrepareDialog starts the fetch, and the fetch result then opens DIALOG_TRACK_INFO through
     * showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Also used as the permission request codes.
     */
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These three codes travel through pendingRequestType and are mapped to RingtoneManager types
     * both in setRingtoneWithStoragePermission and in onRequestPermissionsResult, so each must
     * stay distinct from the other request codes handled there.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code
     * and then resumes the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids pick the action in onContextItemSelected, while the menu item id
     * carries the playlist position. populateContextMenu adds the track info, ringtone,
     * notification, alarm and share groups; onContextItemSelected handles the other ids as well.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_ID = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_ID = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE_ID = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO_ID = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_ID = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_ID = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_REMOTE_ID = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_ID = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_ID = 17;
    private static final int CONTEXT_MENU_GROUP_REMOVE_ID = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_REMOVE_ID = 19;

    /**
     * Preferences file holding the shuffle and repeat modes as enum names; loadShuffleMode and
     * loadRepeatMode read them back with valueOf, so a stored name must match a current constant.
     */
    private static final String PLAYLIST_PREFS = "com.elrizo.gospel.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Keys written in onSaveInstanceState; onCreate reads the same keys back to restore the track
     * info dialogs, the refresh spinner and the title.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Default maximum playlist age handed to the playlist manager: 86,400,000 ms is 24 hours.
     */
    private static final long DEFAULT_PLAYLIST_EXPIRATION = 86400000L;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it about the parent
     * screen.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    protected RecyclerView recyclerView;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio307955.CacheCheckTask cacheCheckTask;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The activity's own list. It is replaced by the service's list when the two match on connect,
     * and by the playlist manager's list after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays call for expansion; the list then comes from the playlist
     * manager and is saved in onStop, otherwise onCreate builds it from the arrays.
     */
    private boolean playlistExpandable;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by showTrackInfo and saved in the bundle so the
     * dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * String resource id of the app name, used when share text has nothing else; -1 until onCreate
     * resolves it.
     */
    int fallbackTitle = -1;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so that after recreation the
     * restored spinner restarts the fetch for the same item.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Uri of the last live stream whose metadata fetch gave no result; hasChangedBadHtml compares
     * against it so the same stream is not fetched again. Volatile, so a write made on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; cleared by its OK and cancel handlers and saved so
     * onCreate knows to restore it.
     */
    boolean showingTrackInfo;
    /**
     * Running fetch for the info dialog; cancelled when the spinner is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh menu item, kept only while needRefreshAction is true; showRefreshAction and
     * hideRefreshAction expand or collapse its action view as a progress spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Set by cacheConnection; cachedFileExists and the cache menu actions use it when present, and
     * the menu actions otherwise fall back to intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioCacheStore cacheSession;

    /**
     * Set by playerConnection and cleared in onDestroy; most controls do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Remember a ringtone request across the permission dialog or the settings screen. -1 means
     * none pending; every outcome path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from podcast preferences on each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Single toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tints for the controls; applyThemeColors replaces these defaults from the toolbar theme or
     * swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * playerBinding covers the gap between bindService and onServiceConnected, so onStart does not
     * bind twice and onStop unbinds whenever either flag is set.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * When true, the next service connection or refreshList starts track 0; onCreate resets it to
     * false.
     */
    private boolean refreshPending;
    /**
     * Feature switches for the context menu items; both populateContextMenu and
     * onContextItemSelected check them.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Each receiver is registered in onStart and unregistered in onStop; null means not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Last title shown, saved in the bundle and compared with the no_track text when playback
     * stops.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * Visibility to apply on the next blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread;
     * fetch results reach the dialogs through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Linear layout manager for the list; saveListIndex and refreshList use it to store and
     * restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Builds a 'Title (Artist, Album, Year)' label for an item, optionally followed by its uri.
     */
    private String buildTrackLabel(AudioItem item) {

        // Stays empty for a null item, but the result is still wrapped in the listening_to string
        // below.
        String trackTitle = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                trackTitle = name;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Metadata goes in parentheses, comma separated in artist, album, year order,
                // skipping blanks. Example: title "Song", no artist, album "LP", year "1999" gives
                // "Song (LP, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Remote items get their uri appended after a space, e.g. "Song (LP, 1999) <uri>".
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // With no title the uri alone is used, without metadata or a second uri; an empty
                // uri leaves the text empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        }

        // The label is formatted into the listening_to resource string.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Second step of setting a ringtone type, reached once write-settings access is held. The type
     * and index are stored first because the permission result comes back later in
     * onRequestPermissionsResult, which reads pendingItemIndex. With storage already granted it
     * acts at once and clears the pending pair.
     */
    private void setRingtoneWithStoragePermission(int type, int selectedIndex) {

        pendingRequestType = type;
        pendingItemIndex = selectedIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String permissionInfo = getString(R.string.file_save_permission_request);

                // The rationale dialog calls back into the listeners below instead of blocking;
                // only OK goes on to request the permission.
                this.showPermissionDialog(permissionInfo,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType equals the type stored above, so
                                    // onRequestPermissionsResult gets the same code as from the
                                    // direct request below.
                                    ActivityCompat.requestPermissions(Audio307955.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                case DialogInterface.BUTTON_NEUTRAL:
                                default:
                                    // Declining drops the pending request, so a later permission
                                    // result cannot act on it.
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }

        } else {
            // Maps the request code to the RingtoneManager type; unknown codes do nothing.
            switch (type) {
                case REQUEST_RINGTONE:
                    setRingtoneFromItem(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtoneFromItem(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtoneFromItem(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared because the request has been carried out.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the oldest copy to accept. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.elrizo.gospel.Audio307955.PlaylistManager.action.LOAD",
                null, this, Audio307955_PlaylistManager.class);

        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", "Audio307955_playlist.json");
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Final step of the track info flow, called from fetch listeners or directly from
     * onPrepareDialog. It clears the task and pending item first, so the spinner's cancel handler
     * and onSaveInstanceState no longer see a fetch in flight, then fills the dialog fields on the
     * UI thread through uiHandler.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {

        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (this.uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The spinner is removed rather than dismissed, so its managed instance is
                    // dropped and a fresh one is built next time.
                    Audio307955.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // DownloadResult.empty() is compared by reference: it marks the case where no
                    // fetch was made, and it is shown like a null result, with the plain item
                    // title.
                    if (result != null && result != DownloadResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        // With a song title the dialog title stacks item title, a blank line and
                        // the song title, e.g. "Station", eol, eol, "Song".
                        if (result.getSongTitle().length() > 0) {
                            Audio307955.this.trackInfoTitle = item.title
                                + eol + eol + result.getSongTitle();
                        } else {
                            Audio307955.this.trackInfoTitle = item.title;
                        }
                        Audio307955.this.trackInfoShoutcast = "";

                        // Any nonzero status counts as online.
                        String listenerStatus = (result.status != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);

                        // The stream statistics form one text block of five lines joined with the
                        // platform line separator.
                        Audio307955.this.trackInfoShoutcast +=
                            listenerStatus + eol +
                                getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
                                    result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
                                    result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate,
                                    result.bitrate);
                    } else {
                        Audio307955.this.trackInfoTitle = item.title;
                        Audio307955.this.trackInfoShoutcast =  "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, stream statistics and description can show.
                    Audio307955.this.trackInfoArtist = "";
                    Audio307955.this.trackInfoAlbum = "";
                    Audio307955.this.trackInfoYear = "";
                    Audio307955.this.trackInfoDescription = item.description;
                    // New info starts at the top; onPrepareDialog scrolls to this value.
                    Audio307955.this.trackInfoScrollY = 0;
                    Audio307955.this.showingTrackInfo = true;
                    Audio307955.this.showDialog(DIALOG_TRACK_INFO);

                    Audio307955.this.hasChangedBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the local list and the service's list, updates the indicator,
     * stores the mode and toasts info when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String info) {

        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;

            // Shuffling reorders the local list, so the adapter must redraw every row.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // The service list is shuffled only when there is no local list or hasSameOrder
            // reports a different order, so a service holding the just-shuffled local list is not
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (this.playlist == null ||
                !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a loadShuffleMode call right after sees the new
                // value.
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (info != null && info.length() > 0) {
            this.showToast(info);
        }
    }

    /**
     * Tints the shuffle button: active colour for SHUFFLE, inactive colour with the plain shuffle
     * icon otherwise. The SHUFFLE case keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Chooses the repeat icon and tint: ONE_TRACK uses the repeat-one icon, ONE_TRACK and
     * ALL_TRACKS are tinted active, OFF and anything else inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the SRC_IN filter on the next call, so the active
                    // colour is what shows.
                    repeatIndicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the local list, updates the indicator, stores the
     * mode with a synchronous commit and toasts info when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String info) {

        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (info != null && info.length() > 0) {
            this.showToast(info);
        }
    }

    /**
     * Builds an OK/Cancel dialog. Both buttons go to clickListener, which tells them apart by the
     * button code; dismissing with back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String permissionInfo,
                                        DialogInterface.OnClickListener clickListener,
                                        DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(permissionInfo)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows pause only when isPlaying is true and the service holds this list; in every other case
     * play shows. The buttons are looked up lazily because the controls are inflated from a stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean serviceControllingOurPlaylist = false;
        if (isPlaying && this.isServicePlayingThisPlaylist()) {
            serviceControllingOurPlaylist = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (serviceControllingOurPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (serviceControllingOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the
     * service's path for it exists; the earlier checks keep getFilePath from seeing a null or
     * empty uri.
     */
    private boolean cachedFileExists(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
            && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Returns true for a non-null url that differs from lastBadHtml. Example: after a failed fetch
     * of stream X, asking for X again gives false so the fetch is skipped, while stream Y gives
     * true; a null url gives false.
     */
    private boolean hasChangedBadHtml(String url) {
        boolean changed = false;
        if (url != null) {
            changed = !url.equals(this.lastBadHtml);
        }
        return changed;
    }

    /**
     * Returns the display name for a RingtoneManager type; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * First step of a ringtone request when WRITE_SETTINGS is not held: stores the request and, on
     * OK, opens the system screen for this package. onActivityResult checks canWriteSettings on
     * return and continues with setRingtoneWithStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestType, int selectedIndex) {

        this.pendingRequestType = requestType;
        this.pendingItemIndex = selectedIndex;

        String permissionInfo = this.getString(
            R.string.write_settings_permission_request);

        this.showPermissionDialog(permissionInfo,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.elrizo.gospel"));
                            Audio307955.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        case DialogInterface.BUTTON_NEUTRAL:
                        default:
                            Audio307955.this.pendingRequestType = -1;
                            Audio307955.this.pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio307955.this.pendingRequestType = -1;
                    Audio307955.this.pendingItemIndex = -1;
                }
            });
    }

    /**
     * Ignores null and empty messages; the toast is created once with empty text and only its text
     * is replaced on each call.
     */
    private void showToast(String msg) {

        if (msg != null && msg.length() > 0) {

            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. overlayColor -1 means none was
     * given, and active is then the text colour for the toolbar theme's background. inactive is a
     * blend of that background with active, or equal to active when the theme attribute is
     * missing.
     */
    private void applyThemeColors(int overlayColor) {

        // If the theme attribute is missing as well, activeColor keeps its previous value.
        if (overlayColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                overlayColor = ThemeUtils.resolveBackgroundColor(this, themeResId);
                this.activeColor = ThemeUtils.getTextColor(overlayColor);
            }
        } else {
            this.activeColor = overlayColor;
        }

        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            overlayColor = ThemeUtils.resolveBackgroundColor(this, themeResId);
            this.inactiveColor = ThemeUtils.blendColor(overlayColor, this.activeColor);
        }

        ImageView button = (ImageView) this.findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) this.findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }

        button = (ImageView) this.findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) this.findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start inactive; updateShuffleIndicator and updateRepeatIndicator
        // later tint them from the stored modes.
        button = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks each precondition in turn and toasts the first that fails: mounted external storage,
     * a playlist, a valid index, a non-live item and, for ringtones only, phone hardware.
     * Notification and alarm sounds are allowed without phone hardware. The work is handed to
     * SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromItem(int selectedIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (this.playlist != null) {

                AudioItem item = null;

                if (this.playlist.isValidIndex(selectedIndex)) {
                    item = this.playlist.getItem(selectedIndex);
                }

                if (item != null) {

                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The playlist folder goes along with the item, as asset uris are relative
                        // to it.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elrizo.gospel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elrizo.gospel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.elrizo.gospel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Makes index current in the local list, hands that list to the service and asks it to play
     * that index without autoplay. The item comes from the adapter, which shares positions with
     * this list; nothing is sent when it is null or the service is unbound.
     */
    private void playTrackAt(int index) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null &&
            this.audioService != null) {

            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);

            final Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());

            intent.putExtra("com.elrizo.gospel.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Dropping the cached title view makes updateSeekBar fetch and show the new
            // now-playing text.
            this.trackTitleView = null;
            // Binding with the play intent starts the connection, and onServiceConnected then
            // updates the seek bar.
            if (!this.playerBound) {
                this.playerBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {

        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * On connect it stores the service, updates the seek bar, starts blinking if paused and
     * reconciles the lists: an empty service receives ours, and a matching service list replaces
     * ours so both share one object. The indicators are then refreshed from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            Audio307955.this.audioService = (AudioService) binder.serviceRef.get();
            Audio307955.this.playerBound = true;

            Audio307955.this.updateSeekBar();

            if (Audio307955.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio307955.this.blinkTask != null) {
                    Audio307955.this.blinkTask.start();
                }
            }

            // Give the service our playlist if it has none; otherwise adopt the service's
            // playlist when it matches ours. Either way, don't start playing.

            if (Audio307955.this.playlist != null &&
                Audio307955.this.audioService != null) {

                Playlist servicePlaylist = Audio307955.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio307955.this.audioService.setPlaylist(Audio307955.this.playlist);
                    Audio307955.this.audioService.startPosition = 0;
                    Audio307955.this.audioService.setAutoPlay(false);
                } else if (Audio307955.this.playlist.matches(servicePlaylist)) {
                    Audio307955.this.playlist = servicePlaylist;
                    Audio307955.this.audioService.startPosition = 0;
                    Audio307955.this.audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh requested before binding finished starts the first track now.
                if (refreshPending) {
                    Audio307955.this.playTrackAt(0);
                    refreshPending = false;
                }
            }

            Audio307955.this.updateShuffleIndicator(Audio307955.this.loadShuffleMode());
            Audio307955.this.updateRepeatIndicator(Audio307955.this.loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio307955.this.playerBound = false;
        }

    };

    /**
     * On connect asks the cache service for this activity's cache file; on disconnect drops the
     * bound flag and the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio307955.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio307955.this.cacheServiceBound = true;
            Audio307955.this.cacheService.requestCache("Audio307955_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio307955.this.cacheServiceBound = false;
            Audio307955.this.cacheSession = null;
        }
    };

    /**
     * Each tick flips the current time text between visible and invisible. AudioServiceReceiver
     * starts it on pause and stops it on play, stop and prepare, making the text visible again.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {

        @Override
        public void run() {

            if (Audio307955.this.currentTimeView != null) {

                if (blinkVisible) {
                    Audio307955.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio307955.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so it ends on its own after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio307955.this.audioService != null) {

                if (Audio307955.this.seekBar != null) {

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio307955.this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio307955.this.seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (Audio307955.this.audioService.isPlaying()) {
                        Audio307955.this.seekBar.postDelayed(Audio307955.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Callbacks
    @Override
    public final void onItemSelected(int index) {

        // Negative indexes are ignored; any other row is played.
        if (index >= 0) {
            this.playTrackAt(index);

            Audio307955.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each item id is the row position, so onContextItemSelected can find the track again. The
     * header falls back to a generic title when the row has no item, and the ringtone entry also
     * needs phone hardware.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {

        if (this.playlist != null &&
            this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && hasPhoneHardware()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307955_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens come from a resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with the "material" style key.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen result is handled here: with the permission now held a stored
     * request continues to the storage check, otherwise it is dropped. resultCode is not read;
     * canWriteSettings decides.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 &&
                    this.pendingItemIndex != -1) {
                    this.setRingtoneWithStoragePermission(this.pendingRequestType, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop go to the service as
     * start intents, previous and next move either the service or only the local list, and the
     * shuffle and repeat buttons step through their modes.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {

                    // The local list is handed over on every press, so the service plays the list
                    // shown here.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());

                    // Plays the list's current index, or 0 when there is no list.
                    int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.elrizo.gospel.extra.TRACK_INDEX", trackIndex);

                    // Player type 0 is sent with every play request, as in onStart.
                    intent.putExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    Audio307955.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {

                    Intent intent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {

                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list it moves the track; otherwise only the local
                // current index changes and the rows redraw, with nothing played.
                if (this.isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                            adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reads the stored mode rather than the list's field, so the toggle follows what
                // preferences hold.
                Playlist.ShuffleMode mode = this.loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.loadRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // state.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in populateContextMenu and the group id picks the
     * action. An id of -1, and any unknown group, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = true;

        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {

            switch (item.getGroupId()) {

                case CONTEXT_MENU_GROUP_RINGTONE_ID:
                    if (this.ringtoneMenuEnabled) {
                        // Write-settings access is checked first and storage permission second;
                        // each step may wait for the user and resumes from pendingRequestType and
                        // pendingItemIndex.
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithStoragePermission(REQUEST_RINGTONE, selectedIndex);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_RINGTONE, selectedIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_ID:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithStoragePermission(REQUEST_NOTIFICATION, selectedIndex);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_NOTIFICATION, selectedIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM_ID:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithStoragePermission(REQUEST_ALARM, selectedIndex);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_ALARM, selectedIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE_ID:
                    if (this.shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(selectedIndex);
                            if (track != null) {

                                // Share text is the track label, falling back to the app name when
                                // the label is empty.
                                String text = this.buildTrackLabel(track);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to,
                                            AppInfo.getAppName(this, this.fallbackTitle));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO_ID:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(selectedIndex);
                        if (item2 != null) {
                            // Live and stored items both open the spinner; onPrepareDialog picks
                            // the fetch method from the item type.
                            if (!item2.type.isLive()) {
                                this.pendingTrackInfoItem = item2;
                                this.showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                this.pendingTrackInfoItem = item2;
                                this.showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAY_ID:
                    this.playTrackAt(selectedIndex);
                    Audio307955.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_GROUP_PLAY_REMOTE_ID:
                    this.playTrackAt(selectedIndex);
                    Audio307955.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_GROUP_PAUSE_ID:

                    // Pause and stop act only when the service holds this list and the chosen row
                    // is its current track.
                    if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.matches(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(selectedIndex)) {

                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);

                        Intent intent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP_ID:

                    if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.matches(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(selectedIndex)) {

                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);

                        Intent intent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_REMOVE_ID:

                    boolean needUpdate = false;

                    // Resetting a track rewinds the service when the row is its current track, and
                    // sets the cached progress to 0 in either case when the cache service is
                    // bound; rows redraw after any change.
                    if (this.audioService != null &&
                        this.playlist != null) {

                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(selectedIndex)) {

                            // Reset the service to the beginning of the track.

                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);

                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.urlAt(selectedIndex), 0);
                            }

                            needUpdate = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.urlAt(selectedIndex), 0);
                            needUpdate = true;
                        }

                        if (needUpdate) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_ID:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(selectedIndex);
                        if (item2 != null) {
                            // Only downloadable, non-live items are fetched. A bound cache service
                            // downloads directly; otherwise a DOWNLOAD intent starts the service
                            // with the same uri and autoplay flag.
                            if (item2.isDownloadable() &&
                                !item2.type.isLive()) {

                                if (this.cacheService != null) {
                                    this.cacheService.download(item2.uri, false, false);
                                } else {
                                    final Intent intent = new Intent("com.elrizo.gospel.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.elrizo.gospel.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.elrizo.gospel.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY_ID:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(selectedIndex);
                        if (item2 != null) {
                            if (item2.isDownloadable() &&
                                !item2.type.isLive()) {
                                if (this.cacheService != null) {
                                    // The third argument is true here and false for a plain
                                    // download, like the AUTOPLAY extra in the fallback intent.
                                    this.cacheService.download(item2.uri, false, true);
                                } else {
                                    final Intent intent = new Intent("com.elrizo.gospel.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.elrizo.gospel.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.elrizo.gospel.extra.AUTOPLAY", true);
                                    this.startService(intent);
                                }

                                Audio307955.getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_ID:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (this.playlist != null &&
                        this.cacheService != null) {
                        AudioItem item2 = this.playlist.getItem(selectedIndex);
                        if (item2 != null) {
                            this.cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE_REMOVE_ID:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(selectedIndex);
                        if (item2 != null) {
                            // Deletes the cached copy, through the bound service or a DELETE
                            // intent.
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item2.uri);
                            } else {
                                final Intent intent = new Intent("com.elrizo.gospel.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.elrizo.gospel.extra.FROM_URI", item2.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    selected = super.onContextItemSelected(item);
            }

        } else {
            selected = super.onContextItemSelected(item);
        }

        return selected;
    }

    /**
     * Builds the controls and list, restores dialog and spinner state from the bundle, then
     * obtains the playlist. When the playlist manager is idle an expandable list is loaded from it
     * and a plain list is built from resource arrays at once; while it is busy the activity waits
     * for its broadcasts.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.setToolbarTitle(R.string.Audio307955_activity_title);

        // Lazy inflate
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are wired here; the lazy lookups in other methods reuse these fields.
        if (this.playButton == null) {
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

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once; share text uses it when a track gives no label.
        if (this.fallbackTitle == -1) {
            this.fallbackTitle = AppInfo.getAppNameResId(this);
        }

        boolean prepareDialog = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            this.lastBadHtml = bundle.getString(BUNDLE_LAST_BAD_HTML);

            // A saved pending item means the spinner was up; onPrepareDialog restarts its fetch
            // from this field.
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable(BUNDLE_GETTING_TRACK_INFO);

            // True when either the info dialog or the spinner was up; it later selects a zero
            // maximum age for the playlist load.
            prepareDialog = (this.showingTrackInfo ||
                this.pendingTrackInfoItem != null);

            this.trackInfoTitle = bundle.getString(BUNDLE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(BUNDLE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(BUNDLE_TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(BUNDLE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY= bundle.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            this.statusText = bundle.getString(BUNDLE_STATUS_TEXT);
            if (this.statusText != null) {
                // The saved title is shown again at once, before the service reconnects.
                this.setTrackTitle(this.statusText);
            }

            this.progressStartPending = bundle.getBoolean(BUNDLE_START_PROGRESS_PENDING);
            this.needRefreshAction = bundle.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        // A new instance never carries a pending refresh.
        this.refreshPending = false;

        // isLoadingOrExpanding asks the playlist manager whether it is already busy, so a
        // recreated activity does not start a second load.
        if (!Audio307955_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio307955_track_types, R.array.Audio307955_track_files);

            if (this.playlistExpandable) {

                this.needRefreshAction = true;

                boolean prepareOrRestore = (this.showingTrackInfo || prepareDialog);
                // Restoring a dialog passes 0 instead of the 24-hour default as the maximum age.
                long maxAgeMillisecs = (prepareOrRestore) ? 0 : DEFAULT_PLAYLIST_EXPIRATION;

                this.loadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable lists are built synchronously from the track resource arrays with
                // the stored shuffle and repeat modes and shown straight away.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);

                builder.path = "Audio307955/playlist_790403_695047_307955";

                builder = builder.addTracks(this,
                    R.array.Audio307955_track_files, R.array.Audio307955_track_titles,
                    R.array.Audio307955_track_descriptions, R.array.Audio307955_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                builder.shuffleMode = this.loadShuffleMode();
                builder.repeatMode = this.loadRepeatMode();
                builder.className = getClass().getName();

                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // Without a bundle the flags are recomputed from the arrays; with one the saved values
            // stand.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio307955_track_types, R.array.Audio307955_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If an expansion is running, the spinner is shown, or queued until the menu exists.
            if (Audio307955_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout parent = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdController.loadAd(this, parent);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Tints from the theme until onToolbarSwatchReady supplies swatch colours.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info view is inflated without a parent and kept in
     * trackInfoView for onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so onSaveInstanceState stops
                            // restoring this dialog.
                            Audio307955.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio307955.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only tidies up while a task exists; if no task has started,
                        // the pending item stays.
                        if (Audio307955.this.trackInfoTask != null) {
                            Audio307955.this.trackInfoTask.cancel(true);
                            Audio307955.this.trackInfoTask = null;

                            Audio307955.this.pendingTrackInfoItem = null;
                            Audio307955.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu, promotes share to an always-visible icon or removes it, and keeps
     * the refresh item only for expandable lists, replaying a spinner request that came before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument variant with the inflater already used.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the references to the pending item and the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Handles the options menu. Items left unhandled, and the shuffle items after they apply their
     * mode, are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:

                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:

                // The scroll position is saved before expanding so refreshList can restore it when
                // the new list arrives.
                this.saveListIndex();
                this.expandPlaylist();

                Audio307955.getEventName();
                this.getActivityTitleForAnalytics();
                break;

            // Repeat options need a local list; without one the item goes to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    selected = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    selected = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    selected = false;
                }
                break;

            case R.id.share:

                // Share text prefers the service's now-playing text, skipped when it equals
                // no_track, plus the uri for remote tracks; next the local current track's label;
                // finally the app name.
                String text = "";
                if (this.audioService != null &&
                    this.audioService.hasTrack()) {

                    // Make sure we have some content to share. Start with a status
                    // that turns into "Listening to..."

                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(this.getString(R.string.no_track))) {

                        // We can send track name.

                        text = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null &&
                        track.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if (this.playlist != null &&
                    this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackLabel(this.playlist.getCurrentItem());
                }

                // Fall back to the default title if nothing else is available.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to,
                        AppInfo.getAppName(this, this.fallbackTitle));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                this.startActivity(sendIntent);
                break;

            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // selected is false, so the superclass also receives the item.
                selected = false;
                break;

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                selected = false;
                break;

            case R.id.stop:
                if (this.audioService != null) {

                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;

            default:
                selected = false;
                break;
        }

        if (!selected) {
            selected = super.onOptionsItemSelected(item);
        }

        return selected;
    }

    /**
     * Saves the scroll position and current track to the activity's preferences on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.saveListIndex();

        this.retainingInstance = false;
    }

    /**
     * Refreshes a managed dialog before it shows. For the info dialog each section's heading, rule
     * and text show only when that field is non-empty. For the spinner it starts the fetch that
     * ends in showTrackInfo; this also runs when the framework restores the spinner after
     * recreation, restarting the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Nothing is filled unless showTrackInfo has set showingTrackInfo and the view has
            // been inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {

                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {

                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                            this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out,
                            // which lets a restored offset apply.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio307955.this.trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch metadata unless the same uri failed last time, in which case
                // empty() is shown straight away.
                if (item.type.isLive()) {
                    if (hasChangedBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;

                        final AudioItem pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onResult(DownloadResult result) {

                                if (result != null) {
                                    Audio307955.this.showTrackInfo(pendingItem, result);
                                } else {
                                    // A null result records this uri as failed, so the next
                                    // request for it skips the fetch.
                                    Audio307955.this.lastBadHtml = pendingItem.uri;
                                    Audio307955.this.showTrackInfo(pendingItem, null);
                                }
                            }

                        };

                        MetadataTask task = new MetadataTask(listener);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;

                    final AudioItem pendingItem = item;
                    // For stored tracks the fetched song title replaces the item's title when
                    // present; the item is then shown with no stream statistics.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                        @Override
                        public void onResult(DownloadResult result) {
                            String trackTitle = (result != null) ? result.getSongTitle() : null;

                            Audio307955.this.pendingTrackInfoItem = pendingItem;

                            String title = trackTitle;
                            if (title == null ||
                                title.length() == 0) {
                                title = pendingItem.title;
                            }

                            pendingItem.title = title;

                            Audio307955.this.showTrackInfo(pendingItem, null);
                        }

                    };

                    // Assets are opened here and handed to the task as a file descriptor; other
                    // uris go to a remote task as strings.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;

                        try {
                            AssetFileDescriptor assetFd;

                            String itemPath = item.uri;
                            String folderName = (this.playlist != null) ? this.playlist.folder : null;
                            // Asset uris are relative to the playlist folder, and an empty folder
                            // means the assets root. Example: folder "music" and uri "a.mp3" open
                            // "music/a.mp3". A list still loading after recreation gives no folder.
                            if (folderName == null || "".equals(folderName)) {
                                assetFd = this.getAssets().openFd(itemPath);
                            } else {
                                assetFd = this.getAssets().openFd(folderName + "/" + itemPath);
                            }
                            task.execute(assetFd);
                        } catch (IOException e) {
                            // An asset that cannot be opened still shows the dialog with the
                            // unchanged item; showTrackInfo runs later through the handler, after
                            // this prepare call returns.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio307955.this.showTrackInfo(pendingItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (uiHandler != null) {
                // With no pending item an error toast is posted and the spinner stays until
                // cancelled.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Audio307955.this, Audio307955.this.getString(
                                R.string.error_unexpected), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = this.loadShuffleMode();
                int menuItemId =
                    (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = this.loadRepeatMode();

                int menuItemId = 0;
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = repeatSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the REQUEST_* values used when asking for storage access. A grant
     * continues with the stored item index; a denial does nothing more. The pending pair is
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {

            case REQUEST_RINGTONE:

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_NOTIFICATION:

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_ALARM:

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only expandable lists react: the ad refreshes and, by the manager's status, the list is
     * expanded again or reloaded with the default age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdController.refresh();

            PlaylistStatus status = Audio307955_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DEFAULT_PLAYLIST_EXPIRATION);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance's state is being carried across the configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending, so a restored activity without the key reads null.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, this.pendingTrackInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_PENDING, this.progressStartPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player mode preference is read here; the bind intent itself always sends PLAYER_TYPE
        // 0.
        this.playerType = PodcastPreferences.getPlayerMode(this);

        // Binding starts once per start; onServiceConnected fills audioService and playerBound.
        if (!this.playerBound && !this.playerBinding) {

            this.playerBinding = true;
            final Intent intent = new Intent("com.elrizo.gospel.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track change and error broadcasts from
        // the audio service.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.gospel.broadcast.STATE_CHANGED");
            filter.addAction("com.elrizo.gospel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elrizo.gospel.broadcast.POSITION_CHANGED");
            filter.addAction("com.elrizo.gospel.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrizo.gospel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Listens for the ringtone service's result broadcasts.
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.elrizo.gospel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elrizo.gospel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's load, save, expand and error broadcasts.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Draws the seek bar from whatever service state is already known; after binding it is
        // updated again.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (this.playlistExpandable) {
            if (!Audio307955_PlaylistManager.isSavingOrExpanding(this)) {

                this.savePlaylist();
            }
        }

        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }

        // Unbinding while only binding was in progress cancels the pending connection.
        if (this.playerBound || this.playerBinding) {
            this.unbindService(this.playerConnection);
            this.playerBound = false;
            this.playerBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshAction();
    }

    /**
     * A colour of -1 means the swatch gave none and the control bar keeps its background; the
     * overlay colour is applied to the controls either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int overlayColor) {

        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout controlBar = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(overlayColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it, plus the player
     * state name and current index when a list exists.
     */
    private void saveListIndex() {

        if (this.layoutManager != null) {

            // NO_POSITION when no row is fully visible is stored as 0. These values go to the
            // activity's private preferences, not PLAYLIST_PREFS.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row and, when a refresh is pending,
     * starts track 0 if the service is stopped or paused on another list.
     */
    void refreshList() {

        if (this.recyclerView != null) {

            // The adapter is created once and later only given the new list, keeping its
            // listeners.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, this.playlist, R.layout.audio_list_row_audio307955));
            } else {

                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                // Defaults to row 0 when no position was saved.
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.refreshPending &&
                this.playlist != null &&
                this.audioService != null) {

                boolean playingThisList =
                    this.playlist.matches(this.audioService.getPlaylist());

                // A service that is playing, or paused on this same list, is left alone; only the
                // flag is cleared.
                if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !playingThisList)) {

                    this.playTrackAt(0);
                }

                this.refreshPending = false;
            }
        }
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when none is stored. An unknown stored
     * name makes valueOf throw IllegalArgumentException. The list, service and OFF fallbacks apply
     * only when no mode came from preferences.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {

            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Returns the stored shuffle mode, defaulting to SEQUENTIAL when none is stored. An unknown
     * stored name makes valueOf throw IllegalArgumentException. The list, service and SEQUENTIAL
     * fallbacks apply only when no mode came from preferences.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {

            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Hands the current list to the playlist manager through its static holder, then sends it a
     * SAVE request naming the JSON file.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.elrizo.gospel.Audio307955.PlaylistManager.action.SAVE",
                null, this, Audio307955_PlaylistManager.class);

        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", "Audio307955_playlist.json");

        Audio307955_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(intent);
    }

    /**
     * Builds an empty list carrying the path, stored modes and class name, then sends the playlist
     * manager the resource array ids with SAVE_AFTER_EXPANDING set. The spinner shows until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.elrizo.gospel.Audio307955.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio307955_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio307955/playlist_790403_695047_307955";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.className = getClass().getName();

        Playlist playlist = builder.build();
        // The skeleton list reaches the manager through its static holder, not through the intent.
        Audio307955_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307955_track_files);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307955_track_titles);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307955_track_descriptions);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307955_track_types);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", "Audio307955_playlist.json");
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        this.showRefreshAction();
    }
    
    private static boolean firstRun = true;

    /**
     * Expands the refresh action view as a spinner; before the menu exists the request is queued
     * in progressStartPending.
     */
    private void showRefreshAction() {

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStartPending = false;
        } else {
            this.progressStartPending = true;
        }
    }

    /**
     * Collapses the spinner if present and clears any queued request.
     */
    void hideRefreshAction() {

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStartPending = false;
    }

    /**
     * True when the service's list matches ours, whatever its playback state; callers check
     * isPlaying separately.
     */
    private boolean isServicePlayingThisPlaylist() {
        return (this.audioService != null &&
                this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Redraws the seek bar, time texts and title from the service when it holds this list, and
     * disables the bar otherwise. The bar is looked up on each call because onStop drops it.
     */
    private void updateSeekBar() {

        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {

            if (this.audioService != null &&
                this.isServicePlayingThisPlaylist()) {

                this.seekBar.setEnabled(true);

                // Without a track the bar is reset to 0 but stays enabled.
                if (this.audioService.hasTrack()) {

                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is fetched only when the view cache is empty, as after playTrackAt
                    // or onStop.
                    if (this.trackTitleView == null) {

                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    position = this.audioService.getDuration();
                    if (position != -1) {
                        this.setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {

                        // Starts progressUpdater, which keeps polling while playback continues.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int value,
                                                  boolean fromTouch) {
                        // Only user drags seek; setProgress calls also fire this listener with
                        // fromTouch false and are ignored.
                        if (fromTouch &&
                            Audio307955.this.audioService != null) {

                            if (Audio307955.this.isServicePlayingThisPlaylist()) {

                                Audio307955.this.audioService.seekTo(value);
                            }
                            Audio307955.this.setCurrentTimeText(TimeFormatter.format(value));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                });

                // Play/pause visibility follows the service's playing state each time the bar is
                // redrawn.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * From API 23 write-settings access must be granted by the user; earlier versions need no such
     * grant, so true is returned.
     */
    private boolean canWriteSettings() {

        boolean haveSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveSettings = Settings.System.canWrite(this);
        } else {
            haveSettings = true;
        }

        return haveSettings;
    }

    /**
     * Assumes phone hardware unless the telephony service reports PHONE_TYPE_NONE; a missing
     * telephony service also counts as present.
     */
    private boolean hasPhoneHardware() {

        boolean hasPhoneHardware = true;
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneHardware = false;
            }
        }
        return hasPhoneHardware;
    }

    /**
     * Reacts to audio service broadcasts only while the service holds this list, so playback from
     * another screen leaves these controls alone. State changes redraw the controls and all rows;
     * position, text and error broadcasts update the bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean myTrackPlaying = Audio307955.this.isServicePlayingThisPlaylist();
            if (myTrackPlaying) {
                if ("com.elrizo.gospel.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra(
                        "com.elrizo.gospel.extra.STATE");
                    intent.getIntExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name; valueOf throws for
                    // anything else.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Playing redraws the bar, which restarts progress polling, and stops the
                        // blinking with the time visible.
                        case Playing:
                            Audio307955.this.updateSeekBar();
                            Audio307955.this.updatePlayPauseButtons(true);

                            if (Audio307955.this.blinkTask != null &&
                                Audio307955.this.currentTimeView != null) {

                                Audio307955.this.blinkTask.stop();
                                Audio307955.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            Audio307955.this.updatePlayPauseButtons(false);

                            if (Audio307955.this.blinkTask != null) {
                                Audio307955.this.blinkTask.start();
                            }
                            break;

                        case Stopped:
                            // The bar is looked up here if needed, since a stop can arrive before
                            // updateSeekBar ran.
                            if (Audio307955.this.seekBar == null) {
                                Audio307955.this.seekBar = (SeekBar) Audio307955.this.findViewById(R.id.seekbar);
                            }
                            if (Audio307955.this.seekBar != null) {
                                Audio307955.this.seekBar.setProgress(0);
                            }
                            Audio307955.this.setCurrentTimeText("0:00");

                            Audio307955.this.updatePlayPauseButtons(false);

                            if (Audio307955.this.blinkTask != null &&
                                Audio307955.this.currentTimeView != null) {

                                Audio307955.this.blinkTask.stop();
                                Audio307955.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stopped player blanks the title unless it already shows the
                            // no_track text; a null title is left as it is.
                            String status = Audio307955.this.statusText;
                            if (status != null &&
                                !status.equals(Audio307955.this.getString(R.string.no_track))) {
                                status = "";
                                Audio307955.this.setTrackTitle(status);
                            }
                            break;

                        // Preparing shows the new now-playing text and the pause button before
                        // playback starts, and resets the time to 0:00.
                        case Preparing:

                            if (Audio307955.this.audioService != null) {
                                Audio307955.this.setTrackTitle(Audio307955.this.audioService.getNowPlayingText());
                            }
                            Audio307955.this.updatePlayPauseButtons(true);

                            if (Audio307955.this.blinkTask != null &&
                                Audio307955.this.currentTimeView != null) {

                                Audio307955.this.blinkTask.stop();
                                Audio307955.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio307955.this.seekBar != null) {
                                Audio307955.this.seekBar.setProgress(0);
                            }
                            Audio307955.this.setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }

                    // Rows redraw after every state change so each shows its current playback
                    // state.
                    RecyclerView.Adapter adapter = Audio307955.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.elrizo.gospel.broadcast.POSITION_CHANGED".equals(action)) {

                    if (Audio307955.this.seekBar != null) {

                        int seekPosition = intent.getIntExtra("com.elrizo.gospel.extra.SEEK_POSITION", 0);
                        Audio307955.this.seekBar.setProgress(seekPosition);
                        Audio307955.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.elrizo.gospel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // Empty text becomes no_track. While stopped, any other text blanks the title
                    // unless the title already reads no_track. Example: stopped with title "Song
                    // A" and new text "Song B" gives an empty title.
                    String status = intent.getStringExtra("com.elrizo.gospel.extra.NOW_PLAYING_TEXT");
                    if (status == null || status.length() == 0) {
                        status = Audio307955.this.getString(R.string.no_track);
                    } else if (Audio307955.this.audioService != null &&
                        Audio307955.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio307955.this.statusText != null &&
                            !Audio307955.this.statusText.equals(Audio307955.this.getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                    Audio307955.this.setTrackTitle(status);
                } else if ("com.elrizo.gospel.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.elrizo.gospel.broadcast.ERROR".equals(action)) {

                    String status = intent.getStringExtra("com.elrizo.gospel.extra.ERROR_MESSAGE");
                    if (status != null) {
                        Audio307955.this.setTrackTitle(status);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.gospel.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.elrizo.gospel.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Adopts lists from the playlist manager. LOADED and EXPANDED both replace the local list and
     * reconcile it with the service; LOADED also saves it, EXPANDED hides the spinner. NOT_LOADED
     * starts an expansion, and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced: true when the service holds no list or one
                // matching the old local list, and used below to hand the new list over.
                boolean listsMatch = (Audio307955.this.audioService != null) &&
                    ((Audio307955.this.audioService.getPlaylist() == null) ||
                    (Audio307955.this.audioService.getPlaylist().matches(Audio307955.this.playlist)));

                // Stored modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = Audio307955.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio307955.this.loadShuffleMode();

                Playlist savedPlaylist = Audio307955_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    Audio307955.this.playlist = savedPlaylist;
                    savedPlaylist.repeatMode = repeatMode;
                    savedPlaylist.shuffleMode = shuffleMode;

                    if (Audio307955.this.audioService != null &&
                        savedPlaylist != null) {

                        boolean updateService = true;
                        Playlist servicePlaylist = Audio307955.this.audioService.getPlaylist();
                        // A service list that matches the new list but is not equal to it has its
                        // current track mapped into the new list; a service list for other content
                        // is left untouched.
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            if (!servicePlaylist.isEqualTo(Audio307955.this.playlist)) {
                                if (servicePlaylist.matches(savedPlaylist)) {
                                    // The service's index is kept if its item is the service's
                                    // current item; otherwise the current item is looked up in the
                                    // new list by item, then by uri. Example: service index 3
                                    // while its current track sits at 5 in the new list gives 5;
                                    // not found gives -1 and no change.
                                    int index = servicePlaylist.getCurrentIndex();
                                    if (index == -1 ||
                                        !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                                            Audio307955.this.audioService.getCurrentItem())) {
                                        AudioItem current = Audio307955.this.audioService.getCurrentItem();
                                        if (current != null) {
                                            index = savedPlaylist.indexOf(current);
                                            if (index == -1) {
                                                index = savedPlaylist.indexOfUri(current.uri);
                                            }
                                        } else {
                                            index = -1;
                                        }
                                    }
                                    if (savedPlaylist.isValidIndex(index)) {
                                        savedPlaylist.setCurrentIndex(index);
                                    }
                                } else {
                                    updateService = false;
                                }
                            }
                            if (updateService) {
                                // The new list takes over the service's playback state.
                                savedPlaylist.playerState = Audio307955.this.audioService.getState();
                            }
                        }

                        if (updateService) {
                            Audio307955.this.audioService.setPlaylist(savedPlaylist);
                            Audio307955.this.audioService.startPosition = 0;
                        }
                    }

                    Audio307955.this.refreshList();
                    Audio307955.this.updateShuffleIndicator(Audio307955.this.loadShuffleMode());
                    Audio307955.this.updateRepeatIndicator(Audio307955.this.loadRepeatMode());

                    // The adopted list is sent straight back to the manager to be saved.
                    Audio307955.this.savePlaylist();

                    if (listsMatch) {
                        Audio307955.this.audioService.setPlaylist(Audio307955.this.playlist);
                        Audio307955.this.audioService.startPosition = 0;
                    }

                    Audio307955.this.updateSeekBar();

                    if (Audio307955.this.audioService != null &&
                        Audio307955.this.isServicePlayingThisPlaylist()) {

                        // A paused track resumes blinking after the list swap.
                        if (Audio307955.this.audioService.getState() == AudioService.PlaybackState.Paused) {

                            if (Audio307955.this.blinkTask != null) {
                                Audio307955.this.blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved list was accepted, so the list is built again from the arrays.
                Audio307955.this.expandPlaylist();
            } else if ("com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same reconciliation as for a loaded list; no save follows here because the
                // expand request set SAVE_AFTER_EXPANDING.
                boolean listsMatch = (Audio307955.this.audioService != null) &&
                    ((Audio307955.this.audioService.getPlaylist() == null) ||
                    (Audio307955.this.audioService.getPlaylist().matches(Audio307955.this.playlist)));

                Playlist.RepeatMode repeatMode = Audio307955.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio307955.this.loadShuffleMode();

                Playlist savedPlaylist = Audio307955_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    Audio307955.this.playlist = savedPlaylist;
                    savedPlaylist.repeatMode = repeatMode;
                    savedPlaylist.shuffleMode = shuffleMode;

                    if (Audio307955.this.audioService != null &&
                        savedPlaylist != null) {

                        boolean updateService = true;
                        Playlist servicePlaylist = Audio307955.this.audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            if (!servicePlaylist.isEqualTo(Audio307955.this.playlist)) {
                                if (servicePlaylist.matches(savedPlaylist)) {
                                    int index = servicePlaylist.getCurrentIndex();
                                    if (index == -1 ||
                                        !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                                            Audio307955.this.audioService.getCurrentItem())) {
                                        AudioItem current = Audio307955.this.audioService.getCurrentItem();
                                        if (current != null) {
                                            index = savedPlaylist.indexOf(current);
                                            if (index == -1) {
                                                index = savedPlaylist.indexOfUri(current.uri);
                                            }
                                        } else {
                                            index = -1;
                                        }
                                    }
                                    if (savedPlaylist.isValidIndex(index)) {
                                        savedPlaylist.setCurrentIndex(index);
                                    }
                                } else {
                                    updateService = false;
                                }
                            }
                            if (updateService) {
                                savedPlaylist.playerState = Audio307955.this.audioService.getState();
                            }
                        }

                        if (updateService) {
                            Audio307955.this.audioService.setPlaylist(savedPlaylist);
                            Audio307955.this.audioService.startPosition = 0;
                        }
                    }

                    Audio307955.this.refreshList();
                    Audio307955.this.updateShuffleIndicator(Audio307955.this.loadShuffleMode());
                    Audio307955.this.updateRepeatIndicator(Audio307955.this.loadRepeatMode());

                    if (listsMatch) {
                        Audio307955.this.audioService.setPlaylist(Audio307955.this.playlist);
                        Audio307955.this.audioService.startPosition = 0;
                    }
                }

                // The spinner hides even when the manager holds no list.
                Audio307955.this.hideRefreshAction();
            } else if ("com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.elrizo.gospel.PlaylistManager.extra.STATUS");
                if (value != null) {

                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // leads to an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio307955.this.hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background pass that reconciles each playlist item's cache record with the cache settings
     * and the player: it clears stale downloaded flags, starts queued downloads when auto download
     * is on, and sets PLAYING, STREAMING, PAUSED or STOPPED states. The activity field must be set
     * before execute, and onPostExecute redraws the rows when anything changed.
     */
    final class CacheCheckTask extends AsyncTask {

        Audio307955 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // Set whenever a record changes, so rows redraw only when needed.
            boolean needUpdate = false;

            if (this.activity.playlist != null &&
                this.activity.cacheService != null) {

                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    boolean isServicePlayingThisList = this.activity.playlist.matches(
                        this.activity.audioService.getPlaylist());
                    // For another list a placeholder item is used; isCurrentItem is only read
                    // together with isServicePlayingThisList, so its value then has no effect.
                    AudioItem serviceTrack = isServicePlayingThisList
                        ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = this.activity.playlist.size();
                    // The loop also checks isCancelled, so a cancel from onStop ends it early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(serviceTrack);

                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);

                                // Clear the downloaded flag when the cached file is not usable
                                if (cacheItem.downloaded &&
                                    !(cacheEnabled && this.activity.cachedFileExists(uri))) {
                                    // A record marked downloaded is cleared when caching is off or
                                    // its file no longer exists.
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    needUpdate = true;
                                }

                                // Fix status of items that don't match our state.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued downloadable non-live items start
                                // downloading in place of the stale-state check below.
                                if (autoDownload &&
                                    cacheState == CacheItem.CacheState.QUEUED) {

                                    // Start downloading queued items
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track in this list is set to STOPPED.
                                    if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isServicePlayingThisList || !isCurrentItem)) {

                                        // Stop items that are no longer playing
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; other player states leave it as
                            // it is.
                            if (isServicePlayingThisList && isCurrentItem) {
                                // Match status with player in this list
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }

                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.contains(uri) &&
                                this.activity.cacheService.getItem(uri).downloaded &&
                                !(cacheEnabled && this.activity.cachedFileExists(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                needUpdate = true;
                            }
                        }
                    }
                }

            } else {

                if (this.activity.playlist != null) {

                    AudioCacheService cacheService = this.activity.cacheService;
                }
            }

            // Boxed for the untyped AsyncTask signature; onPostExecute unboxes it.
            return new Boolean(needUpdate);
        }

        @Override
        protected void onPostExecute(Object object) {

            // Runs on the UI thread and redraws all rows only when the pass changed something and
            // was not cancelled.
            boolean needUpdate = ((Boolean) object).booleanValue();
            if (!this.isCancelled() &&
                needUpdate) {

                if (this.activity.recyclerView != null) {

                    RecyclerView.Adapter adapter =
                        this.activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

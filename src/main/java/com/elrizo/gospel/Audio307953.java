/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and a per-track context menu for track info, sharing, setting sounds and managing
 * cached downloads. Playback runs in AudioService, bound in onStart and released in onStop;
 * broadcasts from it, from Audio307953_PlaylistManager and from the ringtone service reach inner
 * receivers that update the seek bar, title, buttons and list rows. The playlist is either built
 * at once from resource arrays in onCreate or, when expandable, loaded or expanded by the manager
 * service, whose broadcast then installs it. The playlist, audioService and cacheService fields
 * are shared by nearly every handler, and most controls act on the service only while it plays
 * this same playlist. Shuffle and repeat modes persist in a named preferences file, while scroll
 * position and track state go to the activity's own preferences.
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

public class Audio307953
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it, with the "material" key, whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private static boolean initialized = true;
    
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next, the title, the time texts and an enabled shuffle or
     * repeat indicator; applyThemeColors overwrites it from the toolbar theme or the swatch text
     * color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for a disabled shuffle or repeat indicator; applyThemeColors blends it from the toolbar
     * background and activeColor, or sets it equal to activeColor when the theme has no toolbar
     * attribute.
     */
    private int inactiveColor = -536870913;
    
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
     * replays startRefreshAnimation when it is true, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True from showTrackInfo until the info dialog is dismissed; saved in the instance state, and
     * when restored as true onCreate loads the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    private PlaylistManagerReceiver playlistReceiver;
    
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound = false;
    private AudioServiceReceiver audioReceiver;
    
    private AudioCacheService cacheService;
    private AudioCacheStore bindingHelper;
    
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Dialog text fields filled by showTrackInfo, saved and restored with the instance state, and
     * read by onPrepareDialog; an empty or null one hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is pending; set by the info context item, consumed in
     * onPrepareDialog of the progress dialog, and saved so a recreated activity can resume the
     * lookup.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup returned null; isNewErrorHtml compares
     * against it so that stream is not queried again until another one fails.
     */
    volatile String lastErrorHtml;
    
    /**
     * Request code of the ringtone flow in progress, 1, 2 or 3 for ringtone, notification or
     * alarm, or -1 for none; kept across the settings screen and permission dialog round trips.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode; both are reset to -1 together on every cancel,
     * denial or completion.
     */
    private int pendingTrackIndex = -1;

    /**
     * Whether the playlist's resource arrays need expanding by the manager service; decides
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean pendingPlayFirst;
    /**
     * Keeps the refresh item in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean shareVisible = true;
    
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast so each new message replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * Lazily resolved in onCreate and used to name the app in share text when no track text is
     * available.
     */
    int appNameResId = -1;

    /**
     * Ignores null or empty messages; the Toast is created once with empty text and then only has
     * its text swapped and shown again.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * A color of -1 means derive the active tint as a readable text color over the toolbar theme's
     * background; any other value is used as is. The inactive tint starts as the active one and is
     * then blended with the toolbar background, so disabled shuffle and repeat indicators look
     * dimmer. Views are looked up by id each call and any that are absent are skipped, so this can
     * run before or after the controls stub is inflated.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveBackgroundColor(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.resolveBackgroundColor(this, theme), activeColor);
        }
        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        final TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }
    
    /**
     * Background pass that reconciles cache entries for every playlist row with the files on disk
     * and with the service's playback state, returning whether any entry changed. It reads the
     * playlist, cache service and audio service through the activity field, which must point at
     * this screen before execute; a cancel stops the loop between rows.
     */
    final class CacheStateTask
        extends AsyncTask {
        Audio307953 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean updated = false;
            
            // Without both a playlist and a bound cache service nothing is checked and the result
            // is false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean downloadUnplayed = CachePrefs.isAutoDownloadEnabled();
                
                // With an audio service the pass also fixes play states; without one, the else
                // branch only checks the downloaded flags.
                if (activity.audioService != null) {
                    final boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, no row can be the current track, so
                    // a placeholder from AudioItem.empty() is matched against instead.
                    final AudioItem track = (isCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentTrack = item.matches(track);
                            if (activity.cacheService.contains(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry survives only while caching is enabled
                                    // and its file still exists at the cache path; for example,
                                    // with caching turned off every downloaded entry in the list
                                    // is reset to not downloaded.
                                    boolean keepItem = cacheEnabled;
                                    if (keepItem) {
                                        keepItem = ((url != null) && (url.length() > 0)
                                                && (new File(activity.cacheService.getFilePath(url))).exists());
                                    }
                                    if (!keepItem) { 
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Auto-download starts queued rows that are downloadable and not
                                // live; a queued row skips the play-state branch below because of
                                // the else.
                                if (downloadUnplayed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrent || !isCurrentTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // live service state, whether or not the cache already held an entry
                            // for its url.
                            if (isCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean keepItem = cacheEnabled;
                                    if (keepItem) {
                                        keepItem = ((url != null) && (url.length() > 0)
                                                && (new File(activity.cacheService.getFilePath(url))).exists());
                                    }
                                    if (!keepItem) { 
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed for the untyped AsyncTask; onPostExecute casts it back.
            return new Boolean(updated);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean updated = (Boolean)result;
            // The list is redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && updated && (activity.playlistView != null)) {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    private CacheStateTask cacheTask;

    /**
     * Lowercases the fixed word, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307953_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts; any other type
     * throws IllegalArgumentException, so callers must pass only these three.
     */
    private String getRingtoneTypeName(final int type) {
        String name;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
    
    /**
     * Looks the view up only on first use or after onStop cleared cached views; a missing view
     * leaves the text unset.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Reports telephony unless the phone type is NONE; without a TelephonyManager it assumes
     * telephony. setAsRingtone and the context menu use it to refuse ringtones on devices that
     * cannot take calls.
     */
    private boolean hasTelephony() {
        boolean has = true;
        final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            has = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return has;
    }
    
    /**
     * Before Android M writing system settings needs no runtime grant, so this is true there; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    /**
     * Second step of the ringtone flow, reached once writing settings is allowed. It records the
     * request first so the dialog listeners and onRequestPermissionsResult can finish it. If
     * storage write is not granted it shows a rationale dialog or asks directly, and the outcome
     * arrives in onRequestPermissionsResult under the same code. If already granted it sets the
     * sound at once: code 1 gives ringtone, 2 notification, 3 alarm, and any other code does
     * nothing before the pending state is cleared.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, writePermission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which still equals
                                        // requestCode when the user taps OK.
                                        ActivityCompat.requestPermissions(
                                                Audio307953.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, and any button other than OK, abandons the flow
                                        // so a later result cannot act on a stale track index.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 is the one requestWriteSettingsPermission uses for the system settings screen.
        // The result code is ignored and canWriteSettings is asked again; if the grant is now
        // present and a flow is pending, it continues with the storage permission step, otherwise
        // the flow is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of the ringtone flow on devices that need a write-settings grant. It records the
     * request, then asks for confirmation; OK opens the system screen for this app with request
     * code 50, and onActivityResult continues from there. Cancel or dismissal clears the pending
     * state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out, so it must equal the installed
                        // application id for the settings screen to open on this app's entry.
                        intent.setData(Uri.parse("package:com.elrizo.gospel"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The same click listener serves both buttons, so it must tell them apart by the which
     * argument; back or outside-tap dismissal goes to cancelListener instead.
     */
    private void showConfirmDialog(final String text,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Last step of the ringtone flow. It checks in order that external storage is mounted, a
     * playlist exists, the index is valid, the track is not a live stream, and telephony exists
     * unless the type is notification or alarm; each failed check shows a long toast naming the
     * problem. When all pass, the item, its playlist folder and the type go to SetRingtoneService,
     * whose outcome comes back as a broadcast. For example, on a device with no phone type,
     * TYPE_RINGTONE is refused while TYPE_ALARM still proceeds.
     */
    private void setAsRingtone(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elrizo.gospel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elrizo.gospel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elrizo.gospel.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds share text: the title followed by whichever of artist, album and year are non-empty
     * in parentheses, then the uri for remote items; with no title, the uri alone is used. For
     * example, title "Hymn", no artist, album "Live", year "1990" gives "Hymn (Live, 1990)". The
     * result is always wrapped in the listening_to string, even when the inner text is empty.
     */
    private String describeTrack(final AudioItem item) {
        String text = "";

        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                final String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.elrizo.gospel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elrizo.gospel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Asks the manager service to load the saved JSON playlist if it is newer than the given age;
     * the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist from resources instead.
     */
    private void loadPlaylistIfStale(final long milliSecsAgo) {
        final Intent intent = new Intent("com.elrizo.gospel.Audio307953.PlaylistManager.action.LOAD", null,
                this, Audio307953_PlaylistManager.class);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", "Audio307953_playlist.json");
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSecsAgo);
        startService(intent);
    }
    
    /**
     * Rebuilds an expandable playlist from its resource arrays. An empty playlist carrying the
     * path, stored shuffle and repeat modes and this class name is placed in the manager's static
     * slot before the service starts, because the intent carries only resource ids and the file
     * name. The service is told to save after expanding, and the spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.elrizo.gospel.Audio307953.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio307953_PlaylistManager.class);
        
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio307953/playlist_790403_695047_307953";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        
        final Playlist currentPlaylist = builder.build();
        Audio307953_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307953_track_files);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307953_track_titles);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307953_track_descriptions);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307953_track_types);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", "Audio307953_playlist.json");
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the row stored by savePlaylistState, 0 when none was
     * stored. With pendingPlayFirst set and a service bound, the first track starts only if the
     * service is stopped, or paused on a different playlist, so a paused session on this same list
     * is not restarted.
     */
    void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307953));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            
            if (pendingPlayFirst && (playlist != null) && (audioService != null)) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                final boolean isSame = playlist.matches(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                pendingPlayFirst = false;
            }
        }
    }
    
    /**
     * Reads the stored mode from the named preferences file, defaulting to SEQUENTIAL when nothing
     * is stored; the stored text must be a ShuffleMode constant name for valueOf. The fallback to
     * the playlist, the service and then SEQUENTIAL applies only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getSharedPreferences("com.elrizo.gospel.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Same pattern as loadShuffleMode for the REPEAT_MODE key, defaulting to OFF;
     * onPrepareOptionsMenu, onClick and the playlist receivers all rely on it as the single source
     * of the current mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getSharedPreferences("com.elrizo.gospel.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * Publishes the current playlist through the manager's static slot, then asks the service to
     * write it to the JSON file that loadPlaylistIfStale reads back; completion comes as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.elrizo.gospel.Audio307953.PlaylistManager.action.SAVE", null,
                this, Audio307953_PlaylistManager.class);
        intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", "Audio307953_playlist.json");

        Audio307953_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Stores the first fully visible row, using 0 when none is fully visible, in the activity's
     * own preferences, where refreshPlaylistView reads it back; the player state name and current
     * index are added only when a playlist exists. commit writes synchronously, so the values are
     * on disk before onPause returns. Nothing is stored when the layout manager was never created.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the shown playlist, reshuffling it and redrawing rows when turning
     * shuffle on, then to the service's playlist. The service's list is reshuffled only when its
     * order differs from the shown one; after onServiceConnected both fields can hold the same
     * object, which was just shuffled, so it is not shuffled a second time. The mode is then shown
     * on the indicator, persisted, and announced when a message is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        final Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? (!currentPlaylist.hasSameOrder(playlist)) : true)) {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getSharedPreferences("com.elrizo.gospel.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * Pushes the mode to the service and the shown playlist, updates the indicator, persists it
     * under REPEAT_MODE, and toasts the message if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getSharedPreferences("com.elrizo.gospel.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * True only when a service is attached and its playlist matches this screen's; the broadcast
     * receiver, seek bar and prev/next buttons act on the service only under this condition.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when playback runs and the
     * service plays this screen's playlist, so while the service plays another screen's list this
     * screen still offers play.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean isPlayingCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from the last failed live lookup. For example,
     * after stream A failed, asking again for A returns false and the dialog shows only title and
     * description, while stream B returns true and is queried.
     */
    private boolean isNewErrorHtml(final String url) {
        boolean isNew = false;
        if (url != null) {
            if (!url.equals(lastErrorHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }
    
    /**
     * Called by lookup listeners and directly for repeated failures; the work is posted to handler
     * so dialog and field updates run on the thread that created it. Artist, album and year are
     * always cleared here, so only the title, stream statistics and description sections can
     * appear. The progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult shoutcastInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    // Lines in the title and statistics text are separated by the platform line
                    // separator.
                    String delimiter = System.getProperty("line.separator");
                    
                    // DownloadResult.empty() is compared by identity. It means no stream
                    // statistics, and only the title and description are shown.
                    if ((shoutcastInfo != null) && (shoutcastInfo != DownloadResult.empty())) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + delimiter + delimiter + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // status is treated as a flag: any non-zero value reads as online. The
                        // listener counts, peak, max and bitrate follow, one per line.
                        trackInfoShoutcast =
                                (shoutcastInfo.status != 0) ?
                                        getString(R.string.metadata_status_online)
                                            : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += delimiter
                               + getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                               + delimiter
                               + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                               + delimiter
                               + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                               + delimiter
                               + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewErrorHtml(item.uri);
                }
            });
        }
        
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reacts to the audio service's broadcasts only while the service plays this screen's
     * playlist; broadcasts for any other playlist are ignored entirely. State, position,
     * now-playing text and error messages each update the matching part of the controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            
            final boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (isPlayingCurrentPlaylist) {
                if ("com.elrizo.gospel.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.elrizo.gospel.extra.STATE");
                    intent.getIntExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);
                    
                    // The STATE extra must hold a PlaybackState constant name, since valueOf
                    // rejects anything else.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // A track is loading: show its title, show pause, stop the blinking time
                        // and reset the bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // setupSeekBar sets the bar's maximum and position and starts the
                        // once-a-second updater.
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused playback makes the current time blink while play is offered
                        // again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // The bar and time are reset, and the title is cleared unless it already
                        // shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows are redrawn after every state change so their play indicators follow
                    // the service.
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.elrizo.gospel.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Moves the bar and the time text to the position the service reports.
                        final int seekPosition = intent.getIntExtra("com.elrizo.gospel.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.elrizo.gospel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // This local shadows the statusText field; the condition below reads the field
                    // through Audio307953.this. Empty text becomes no_track, and while stopped any
                    // incoming text is blanked unless the field already shows no_track.
                    String statusText = intent.getStringExtra("com.elrizo.gospel.extra.NOW_PLAYING_TEXT");
                    if ((statusText == null) || (statusText.length() == 0)) {
                        statusText = getString(R.string.no_track);
                    } else if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (Audio307953.this.statusText != null) && !Audio307953.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                    setTrackTitle(statusText);
                } else if ("com.elrizo.gospel.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.elrizo.gospel.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title and is kept in statusText like any
                    // other title.
                    final String message = intent.getStringExtra("com.elrizo.gospel.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so posts from lookup listeners
     * and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The item id carries the track index and the group id the action. Groups 1 to 3 set ringtone,
     * notification or alarm sound, passing first through the write-settings grant when needed and
     * then the storage permission; 4 shares; 6 shows info; 11 and 12 download with or without
     * autoplay; 13 cancels a download; 14 and 15 play; 16 pauses, 17 stops and 18 restarts from
     * zero; 19 deletes the cached copy. An id of -1 and any other group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        final int trackIndex = item.getItemId();
        
        if (trackIndex != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Each of groups 1 to 3 acts only when its can-flag is set; those fields start
                    // false.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // The share text comes from describeTrack; the app-name fallback
                                // is used only when that text is empty.
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 14: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause acts only when the chosen row is the service's current row of this
                    // same playlist; the request goes as an intent carrying the service's pause
                    // action.
                    if ((audioService != null) && (playlist != null)) {
                        final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18: {
                    // For the current row of the playing playlist the service seeks to zero and
                    // the cached progress is reset; for any other row only the cached progress is
                    // reset, and without a cache service nothing changes. Rows are redrawn only
                    // when something changed.
                    if ((audioService != null) && (playlist != null)) {
                        final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        boolean update = false;
                        if (isCurrentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            update = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                            update = true;
                        }
                        if (update) {
                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) { 
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Uses the bound cache service when present, otherwise sends a DELETE
                            // intent so the cache service handles it after starting.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.elrizo.gospel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elrizo.gospel.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) { 
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        // Live streams and items that are not downloadable are skipped; the
                        // fallback intent carries AUTOPLAY true, matching the third download
                        // argument used when bound.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.elrizo.gospel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elrizo.gospel.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elrizo.gospel.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) { 
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        // Same as the autoplay download, but with autoplay false.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.elrizo.gospel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elrizo.gospel.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elrizo.gospel.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Only the item is recorded here; showDialog triggers onPrepareDialog,
                            // which starts the lookup for pendingItem.
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog passes any other id on to the
     * superclass.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * The text is kept in statusText so it is saved with the instance state and so the Stopped and
     * now-playing branches can tell whether no_track is showing.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Wires the controls, restores saved fields, then obtains the playlist. When the manager
     * service is idle, an expandable playlist is loaded from its saved file and arrives later by
     * broadcast, while a plain one is built from the resource arrays and shown at once. When the
     * manager is busy, the broadcast from that work installs the playlist, and only the refresh
     * flags and spinner are set here. Binding to the audio service waits for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio307953_activity_title);
        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own XML.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so row changes need no relayout of
        // the list container.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        
        boolean hasOtherProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match the ones written in onSaveInstanceState.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo"); 
            // A saved pending lookup counts as other progress, which forces a fresh load below.
            if (pendingItem != null) {
                hasOtherProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so a play-first request never survives recreation.
        pendingPlayFirst = false;

        if (!Audio307953_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio307953_track_types,
                    R.array.Audio307953_track_files);
            
            if (playlistExpandable) {
                needRefreshAction = true;

                // The saved playlist file is accepted if at most 24 * 60 * 60 * 1000 = 86,400,000
                // ms old, but the age limit is 0 when the info dialog or an info lookup is being
                // restored.
                final boolean usePlaylistCache = (!showingTrackInfo) && (!hasOtherProgress);
                final long milliSecsAgo = usePlaylistCache ? (24 * 60 * 60 * 1000) : 0L;
                loadPlaylistIfStale(milliSecsAgo);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio307953/playlist_790403_695047_307953";

                final Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks(
                                this,
                                R.array.Audio307953_track_files,
                                R.array.Audio307953_track_titles,
                                R.array.Audio307953_track_descriptions,
                                R.array.Audio307953_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                final Playlist currentPlaylist = resourceBuilder.build();
                
                playlist = currentPlaylist;
                
                refreshPlaylistView();
            }
        } else {
            // A fresh start works out the expandable flag itself, while a recreated activity keeps
            // the restored one.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio307953_track_types,
                        R.array.Audio307953_track_files);
                
                needRefreshAction = playlistExpandable;
            }
            if (Audio307953_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdController.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        applyThemeColors(-1);
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView so onPrepareDialog can fill it; OK
     * and cancel both end showingTrackInfo. The progress dialog's cancel aborts the running lookup
     * and removes the dialog, so the next request builds a new one; when no lookup is running,
     * cancelling leaves the fields unchanged.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a dialog is shown. For the info dialog each section's heading, divider and
     * text are shown only when its field has text, and the title falls back to track_has_no_title.
     * For the progress dialog it starts the lookup for pendingItem, choosing the task by item
     * kind, and every path ends in showTrackInfo or in a posted removal of the dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use MetadataTask unless the same uri already failed, in which case
                // the empty result is shown at once without a network request.
                if (item.type.isLive()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(final DownloadResult info) {
                                // A failed lookup records the url, so the next ask skips it.
                                if (info == null) {
                                    lastErrorHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        final MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(final DownloadResult info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Bundled assets are opened from the app's assets, with the playlist folder as
                    // a prefix; anything else is fetched by uri with RemoteInfoTask.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            final String url = item.uri;
                            final String folder = (playlist != null) ? playlist.folder : null;
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; an
                            // empty or missing folder leaves the uri alone.
                            final String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is dropped and the
                            // progress dialog removed, so no info dialog appears.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Removal is posted so it happens after this preparation pass has
                                // returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup so its listener does not act after the activity is gone, and
        // drops the service reference.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }
    
    /**
     * The bar is looked up again each time and enabled only while the service plays this screen's
     * playlist. Its maximum is the track duration, a position of -1 reads as 0:00, and the
     * once-a-second updater is scheduled only while playing. A new listener sends the user's drags
     * to the service, and the buttons are refreshed from the service's playing state.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // After onStop clears trackTitleView, the first setup refreshes the title from
                    // the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                        
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only touches by the user seek; progress set by code also fires this
                        // callback and must not seek back into the service.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each run flips the current time between visible and invisible; blinkVisible holds the
     * visibility to apply on the next run, and the controller is started on pause and stopped on
     * other states.
     */
    private BlinkController blinker =
        new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean blinkVisible = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so onStart and playTrack
     * do not bind twice; onStop clears it after unbinding.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * Refreshes the bar and time from the service position and reschedules itself 1000 ms later
     * while the service reports playing, so the loop ends by itself on pause or stop. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * The binder is a ServiceBinder whose serviceRef yields the AudioService. On connect the seek
     * bar and blinking are set up, then playlists are reconciled: an empty service receives this
     * screen's playlist, a matching one is adopted so screen and service share one object, and a
     * different one is left playing. Indicators are then drawn from the stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            setupSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist(); 
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(currentPlaylist)) {
                    // Sharing the service's object lets row highlights and current index follow
                    // the service without copying.
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                
                if (pendingPlayFirst) {
                    Audio307953.this.playTrack(0);
                    pendingPlayFirst = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
        
    };

    /**
     * On connect it keeps the cache service and asks it for this screen's cache file; on
     * disconnect it drops the binding state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio307953_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            bindingHelper = null;
        }
    };
    
    /**
     * With the refresh item present the spinner starts now; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Also clears any pending spinner request, so a menu built later does not start it.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    
    @Override
    protected void onPause() {
        // Scroll position and track state are saved on every pause so refreshPlaylistView can
        // restore them.
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }
    
    private boolean retainingConfig;
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Share is kept as an always-visible action unless shareVisible is false. The refresh item is
     * kept, and any pending spinner started on it, only when needRefreshAction is set; otherwise
     * it is removed and refreshItem cleared so the spinner calls do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Before each display the submenus tick the item matching the stored shuffle and repeat modes,
     * so the checks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items need a playlist and otherwise fall to the superclass. Share uses the service's
     * now-playing text plus the uri of a remote track, or describeTrack of the playlist's current
     * row when no service track exists, and the app name as a last resort. Refresh saves scroll
     * state and expands the playlist again from resources.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean consumed = true;

        final int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                String message = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    final String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    final AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && currentTrack.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                consumed = false;
        }
        // The superclass is consulted only for items left unconsumed here.
        return consumed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shuffle on keeps the current drawable with the active tint; sequential and any other value
     * reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Single-track repeat switches to the repeat-one icon; all-tracks repeat uses the plain icon
     * in the active tint; off uses the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Binds to the audio service with its START action, creating it if needed, and registers the
     * audio, ringtone and playlist receivers once each; onStop reverses all of this. setupSeekBar
     * runs before the connection arrives, so on a first start with no service the bar stays
     * disabled until onServiceConnected sets it up again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.elrizo.gospel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrizo.gospel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elrizo.gospel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elrizo.gospel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elrizo.gospel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elrizo.gospel.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrizo.gospel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elrizo.gospel.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        setupSeekBar();
    }
    
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Installs playlists produced by the manager service. Loaded and expanded lists both receive
     * the stored modes, are synced into the service and redraw the list and indicators; a loaded
     * list is also saved and gets seek bar and blink setup. A missing saved file triggers
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it tests whether the service had no
                // list or was playing the list shown before this load.
                boolean reattachPlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                final Playlist defaultPlaylist = Audio307953_PlaylistManager.getCurrentPlaylist();
                if (defaultPlaylist != null) {
                    playlist = defaultPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
    
                    savePlaylist();
                    // The service is given the new list again only when it had none or held the
                    // previous version of this one.
                    if (reattachPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    setupSeekBar();
                    
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reattachPlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                final Playlist defaultPlaylist = Audio307953_PlaylistManager.getCurrentPlaylist();
                if (defaultPlaylist != null) {
                    playlist = defaultPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (reattachPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner started by expandPlaylist stops here, whether or not a playlist was
                // returned.
                stopRefreshAnimation();
            } else if ("com.elrizo.gospel.Audio307953.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.elrizo.gospel.PlaylistManager.extra.STATUS");
                // The STATUS extra must hold a PlaylistStatus constant name; a missing extra is
                // ignored.
                final PlaylistStatus status = (statusName != null)
                        ? PlaylistStatus.valueOf(statusName) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Hands the new playlist to the audio service, keeping the service's
     * current track selected when the service already plays the same list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Leaves the service alone when its current list is a different playlist (matches fails).
        // For the same playlist, the service's selected track is carried into newPlaylist, so
        // replacing the list does not jump playback to another row.
        if ((audioService != null) && (newPlaylist != null)) {
            // Callers assign playlist before calling, so the isEqualTo check below usually
            // compares the service's list with newPlaylist itself.
            final Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // When the service's own index still points at its current item, that index is
                    // reused; for example, the service at index 3 holding item X sets newPlaylist
                    // to index 3. Otherwise the item is searched for in newPlaylist, by item and
                    // then by uri.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if ((currentIndex == -1)
                            || !AudioItem.isSameTrack(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A lookup that found nothing leaves -1, which isValidIndex rejects, so
                    // newPlaylist keeps whatever index it already had.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied into the new list whenever the service
                // had a list.
                newPlaylist.playerState = audioService.getState();
            }
            // Unless the service plays a different playlist, it always ends up holding newPlaylist
            // from the start position.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only expandable playlists refresh on restart: an EXPANDED status re-expands from
        // resources, a SAVED status reloads the file if at most 24 hours old, and other statuses
        // leave the current list.
        if (playlistExpandable) {
            AdController.refresh();
            final PlaylistStatus playlistStatus = Audio307953_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    final long milliSecsAgo = 24 * 60 * 60 * 1000;  // 24 hours
                    loadPlaylistIfStale(milliSecsAgo);
                }
            }
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written only when the manager is not already saving or expanding.
        if (playlistExpandable && !Audio307953_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind that was requested but not yet connected, since the
        // connection is registered when bindService is called.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Cached views are dropped so the next start looks them up again and setupSeekBar
        // refreshes the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Written with the keys onCreate reads back. The info dialog's scroll offset is taken live
        // from its view only while the dialog is open, otherwise the last stored offset is saved.
        super.onSaveInstanceState(outState);
        
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background alone; the text color then recolors all
        // controls, where -1 makes applyThemeColors use the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this screen's playlist to the service and starts at its current row, or
            // row 0 without a playlist, so it can take over from another screen's list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.elrizo.gospel.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elrizo.gospel.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go through the service;
                // otherwise only the shown selection moves and rows are redrawn, and playback is
                // unaffected.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read from the stored preference, so the button toggles the
                // persisted value rather than a view state.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves repeat from off to one track, to all tracks, and back to off.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are the ones ensureStoragePermission requests; a grant sets the matching
        // sound for pendingTrackIndex, and a denial does nothing. The pending flow is cleared in
        // every case, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Implementation of PlaylistAdapter.TrackClickListener

    @Override
    public final void onItemSelected(final int index) {
        // Negative indexes from the adapter are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the row current, then, if a service is attached and the adapter has an item at that
     * index, hands the playlist to the service and sends a play intent for the index. With no
     * service attached only the current row changes. The cached title view is dropped so
     * setupSeekBar shows the new title, and a bind is made with the same intent when not yet
     * bound.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.elrizo.gospel.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    setupSeekBar();
                }
            }
        }
    }

    // Implementation of PlaylistAdapter.TrackMenuListener

    @Override
    public final void populateContextMenu(final ContextMenu menu, final int trackIndex) {
        // Group ids here match the cases in onContextItemSelected, and every item's id is the
        // track index. The info item appears only when the row has an item, the ringtone item also
        // needs telephony, and invalid indexes produce an empty menu.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
}

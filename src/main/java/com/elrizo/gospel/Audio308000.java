/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls that drive a bound AudioService. The playlist is either built at once from
 * resource arrays or loaded and expanded by the Audio308000_PlaylistManager service, whose results
 * come back as broadcasts to PlaylistManagerReceiver. onStart binds the player service and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * service-dependent code must tolerate a null audioService. Shuffle and repeat modes are stored in
 * shared preferences and applied to both the local playlist and the service's playlist. Track info
 * runs as a chain: context menu, then progress dialog 3, then a background task, then
 * showTrackInfo, then info dialog 2.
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

public class Audio308000
	extends AndromoActivity
	implements
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener,
		View.OnClickListener {
	/**
	 * One helper shared by every instance of this screen; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	private static boolean autoStart = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private boolean retainingInstance;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared against a track uri by isNewInfoHtml to decide whether a live stream's metadata
	 * must be fetched again; it is written to and read back from the saved instance state.
	 */
	volatile String lastInfoHtml;
	/**
	 * True while the track info dialog (id 2) is on screen; its OK button and cancel both clear
	 * it, and onCreate reads the restored value to choose the playlist load age.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * replays the spinner once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
	 * the manager service can expand.
	 */
	private boolean needRefreshAction;
	int appNameResId = -1;
	private String statusText;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * When true, refreshAdapter or the player connection starts track 0 and then clears it;
	 * onCreate always resets it to false.
	 */
	private boolean pendingRefresh;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track index kept across
	 * permission prompts; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerMode playerType = PlayerMode.STREAM;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * Starting tints only; applyThemeColors replaces both in onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int accentColor = -536870913;
	private int dimColor = -536870913;
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
	 * soon as bindService is called, so onStop unbinds even if the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheStore cacheStateListener;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask cacheSyncTask;
	/**
	 * Each run flips the current-time text between visible and invisible; blinkVisible starts
	 * false, so the first tick hides it, the second shows it, and so on while paused.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable(){
		@Override
		public final void run(){
			// The view may not be looked up yet, in which case the tick does nothing and does not
			// flip the flag.
			if(currentTimeView != null){
				if(blinkVisible){
					currentTimeView.setVisibility(View.VISIBLE);
				}else{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The track whose info is being fetched; it is parcelled into the saved state so a rotation
	 * during the fetch can restart it.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	private int lastRotation = -1;

	/**
	 * Moves the seek bar and time text to the service's position, then reposts itself every 1000
	 * ms only while the service reports playing, so the loop ends on its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable(){
		@Override
		public final void run(){
			if(audioService == null){
				return;
			}

			if(seekBar != null){
				int pos = audioService.getCurrentPosition();
				// A position of -1 means the service has none; the text then reads "0:00".
				if(pos != -1){
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}else{
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying()){
					seekBar.postDelayed(progressUpdater,1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item and wraps it in the listening_to string. Title "Song" with
	 * artist "A" and year "2001" gives "Song (A, 2001)"; with only an album "B" it gives "Song
	 * (B)". A remote item also gets a space and its uri appended. With no title the uri alone is
	 * used, and with neither the inner label is empty.
	 */
	private String formatTrackLabel(AudioItem item){
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;
		String label;
		if(item != null){
			label = item.title;
			if(label != null && label.length() > 0){
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty, so a bare title stays unchanged.
				if(hasArtist || hasAlbum || hasYear){
					String str = label + " (";
					if(hasArtist){
						str += artist;
						if(hasAlbum){
							str += ", " + album;
						}
						if(hasYear){
							str += ", " + year;
						}
					}else if(hasAlbum){
						str += album;
						if(hasYear){
							str += ", " + year;
						}
					}else if(hasYear){
						str += year;
					}
					str += ")";
					label = str;
				}
				if(item.isRemote()){
					if(label.length() > 0){
						label += " ";
					}
					label += item.uri;
				}
			}else{
				String url = item.uri;
				if(url != null && url.length() > 0){
					label = item.uri;
				}else{
					label = "";
				}
			}
		}else{
			label = "";
		}
		return getString(R.string.listening_to,label);
	}

	/**
	 * Stores the request in the pending fields, then checks storage write permission: if granted
	 * the ringtone job starts at once; if not, the user is asked, with an explanation dialog first
	 * when the platform says one should be shown. The permission answer comes back in
	 * onRequestPermissionsResult with the same request code.
	 */
	private void setSoundWithPermission(int requestCode, int index){
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// Verify that the Activity has permission to write to storage
		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(permission != PackageManager.PERMISSION_GRANTED){
			// We don't have permission so prompt the user
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				// Give an explanation to the user asynchronously
				showConfirmDialog(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener(){
					@Override
					public final void onClick(DialogInterface dialog, int which){
						switch(which){
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode so onRequestPermissionsResult
								// can map the answer back to ringtone, notification or alarm.
								ActivityCompat.requestPermissions(
									Audio308000.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode
								);
								break;
							// Cancel and any other button drop the pending request, so a later
							// answer cannot act on a stale track index.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface dialog){
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}else{
				// The request code comes back in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
			}
		}else{
			// We already have permission!
			switch(requestCode){
				// Codes 1, 2 and 3 are the same numbers used as context menu group ids for
				// ringtone, notification and alarm.
				case 1:
					startSetRingtone(index,RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(index,RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(index,RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Cleared only after the synchronous path; the asynchronous paths clear them in their
			// own callbacks.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to read the saved playlist file, accepting it only if it is no
	 * older than the given age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver. 86400000 ms, passed by callers, is 24 × 60 × 60 × 1000, one day.
	 */
	private void loadPlaylist(long maxAgeMilliseconds){
		Intent intent = new Intent("com.elrizo.gospel.Audio308000.PlaylistManager.action.LOAD",null,this,Audio308000_PlaylistManager.class);
		intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME","Audio308000_playlist.json");
		intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Fills the fields shown by the info dialog. With real metadata the title becomes the item
	 * title, two line breaks and the stream's song title, and the Shoutcast block lists status,
	 * listeners, peak, max and bitrate on five lines. Otherwise only the title and description are
	 * kept. Artist, album and year are always cleared, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult metadata){
		if(metadata != null && metadata != DownloadResult.empty()){
			String lineSeparator = System.getProperty("line.separator");
			if(metadata.getSongTitle().length() > 0){
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}else{
				trackInfoTitle = item.title;
			}
			// A status of 0 reads as offline; any other value reads as online.
			trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
											+ getString(R.string.metadata_current_listeners,metadata.currentListeners,metadata.uniqueListeners) + lineSeparator
											+ getString(R.string.metadata_peak_listeners,metadata.peakListeners) + lineSeparator
											+ getString(R.string.metadata_max_listeners,metadata.maxListeners) + lineSeparator
											+ getString(R.string.metadata_bitrate,metadata.bitrate);
		}else{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Callback target for the info listeners: it clears the running task and pending item, then on
	 * the UI thread removes the progress dialog (id 3), loads the fields and shows the info dialog
	 * (id 2) scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult metadata){
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null){
			handler.post(new Runnable(){
				@Override
				public final void run(){
					// removeDialog rather than dismiss, so the next showDialog(3) builds a fresh
					// progress dialog and onPrepareDialog starts a new fetch.
					removeDialog(3);
					setTrackInfo(item,metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewInfoHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the local playlist, reshuffling it and redrawing the list when
	 * shuffling, then to the service's playlist, which is shuffled only when it lacks the local
	 * list's order or no local list exists. The mode is then shown and committed to preferences,
	 * so loadShuffleMode returns it next time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode,String toastMessage){
		if(playlist != null){
			// changing the playlist mode is allowed even when not playing the
			// playlist.
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE){
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist servicePlaylist = null;
		if(audioService != null){
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null){
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE){
				if(playlist != null){
					// Skips the second shuffle when the service's list already has the same order
					// as the local one, which keeps both lists in step.
					if(!servicePlaylist.hasSameOrder(playlist)){
						servicePlaylist.shuffle();
					}
				}else{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.elrizo.gospel.AudioActivity",MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("PLAYLIST_MODE",mode.name());
				// commit writes synchronously, so an immediate loadShuffleMode sees the new value.
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0){
			showToast(toastMessage);
		}
	}

	/**
	 * Only the icon tint marks the mode: SHUFFLE keeps the current drawable and uses the accent
	 * color, while every other mode sets the plain shuffle icon in the dimmed color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode){
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(indicatorShuffle != null){
			switch(mode){
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(dimColor,PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorShuffle.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(dimColor,PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in
	 * accent, and ALL_TRACKS the plain icon in accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode){
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicatorRepeat != null){
			switch(mode){
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(dimColor,PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The next setColorFilter call replaces this one, so the accent color is what
					// shows.
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(dimColor,PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist when each exists, updates the
	 * indicator and commits the mode under REPEAT_MODE, so loadRepeatMode and the options menu
	 * reflect it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,String toastMessage){
		if(audioService != null){
			audioService.setRepeatMode(mode);
		}
		if(playlist != null){
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.elrizo.gospel.AudioActivity",MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("REPEAT_MODE",mode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0){
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share okListener, which tells them apart by the which argument; back or
	 * outside-touch dismissal goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener){
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,okListener)
			.setNegativeButton(android.R.string.cancel,okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button shows only when playback is active and the service holds this screen's
	 * playlist; in every other case the play button shows. Buttons are looked up lazily the first
	 * time.
	 */
	private void updatePlayPauseButtons(boolean isPlaying){
		boolean canControl = (isPlaying && isPlayingCurrentPlaylist());

		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null){
			if(canControl){
				playButton.setVisibility(View.GONE);
			}else{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null){
			if(canControl){
				pauseButton.setVisibility(View.VISIBLE);
			}else{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the url is empty; otherwise checks the file at
	 * the path the cache service maps the url to.
	 */
	private boolean cachedFileExists(String url){
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	private boolean isNewInfoHtml(String url){
		return (url != null && !url.equals(lastInfoHtml));
	}

	/**
	 * Cancels any running info task so its callback does not reach a destroyed activity, and drops
	 * the service reference.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(trackInfoTask != null){
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	/**
	 * Explains the need, then opens the system screen that grants this package the write-settings
	 * right, with request code 50; onActivityResult rechecks the right and resumes the stored
	 * ringtone request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index){
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener(){
			@Override
			public final void onClick(DialogInterface dialog, int which){
				switch(which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elrizo.gospel"));
						startActivityForResult(intent,50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},new DialogInterface.OnCancelListener(){
			@Override
			public final void onCancel(DialogInterface dialog){
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands newPlaylist to the service while keeping its current track. If the service's list is
	 * not equal to the activity's playlist field, which callers have already set to newPlaylist,
	 * and does not match it either, the method returns and the service keeps its list. If it
	 * matches, the index is taken from the old list when that still points at the playing item,
	 * else found in the new list by item and then by uri. The player state is copied over and the
	 * start position reset.
	 */
	private void syncServicePlaylist(Playlist newPlaylist){
		if(audioService != null && newPlaylist != null){
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null){
				Playlist.prepare();
				if(!oldPlaylist.isEqualTo(playlist)){
					if(!oldPlaylist.matches(newPlaylist)){
						return;
					}
					int newIndex = oldPlaylist.getCurrentIndex();
					// An index of -1, or one that no longer names the service's current item,
					// means the position must be searched for in the new list.
					if(newIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(newIndex),audioService.getCurrentItem())){
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem != null){
							newIndex = newPlaylist.indexOf(audioItem);
							// Falls back to a uri search when the item itself is not found, e.g.
							// after expansion created new item objects for the same stream.
							if(newIndex == -1){
								newIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}else{
							newIndex = -1;
						}
					}
					// An index still -1 after both searches leaves the new list's own current
					// index unchanged.
					if(newPlaylist.isValidIndex(newIndex)){
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses one Toast, so a rapid series of mode changes replaces the shown text instead of
	 * queuing several toasts.
	 */
	private void showToast(String message){
		if(message != null && message.length() > 0){
			if(toast == null){
				toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}
			if(toast != null){
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means derive the accent from the text color that suits the toolbar theme's
	 * background; any other value is used as given. dimColor blends that background with the
	 * accent and tints the shuffle and repeat indicators; the accent tints the transport buttons
	 * and time texts.
	 */
	private void applyThemeColors(int color){
		if(color == -1){
			int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this,R.attr.toolbar_theme);
			if(toolbarThemeResId != 0){
				accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveBackgroundColor(this,toolbarThemeResId));
			}
		}else{
			accentColor = color;
		}
		// Starts as the accent so the indicators still get a tint when no toolbar theme is
		// resolved.
		dimColor = accentColor;
		int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this,R.attr.toolbar_theme);
		if(toolbarThemeResId != 0){
			dimColor = ThemeUtils.blendColor(ThemeUtils.resolveBackgroundColor(this,toolbarThemeResId),accentColor);
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if(playImage != null){
			playImage.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if(pauseImage != null){
			pauseImage.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null){
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null){
			currentTime.setTextColor(accentColor);
		}
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if(prevImage != null){
			prevImage.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if(nextImage != null){
			nextImage.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleImage != null){
			shuffleImage.setColorFilter(dimColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatImage != null){
			repeatImage.setColorFilter(dimColor,PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null){
			totalTime.setTextColor(accentColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Audio308000_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics(){
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray(){
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Needs mounted external storage and a valid track; live streams are refused, and so are
	 * ringtones on devices without telephony. Otherwise SetRingtoneService does the work with the
	 * item, the playlist folder and the ringtone type, and reports back by broadcast.
	 */
	private void startSetRingtone(int position, int type){
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			AudioItem item = null;
			if(playlist != null){
				if(playlist.isValidIndex(position)){
					item = playlist.getItem(position);
				}
				if(item != null){
					if(item.type.isLive()){
						String label = getRingtoneTypeLabel(type);
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,label),
							Toast.LENGTH_LONG
						).show();
					}else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE){
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
					}else{
						Intent intent = new Intent(this,SetRingtoneService.class);
						intent.putExtra("com.elrizo.gospel.SetRingtoneService.AUDIO_ITEM",item);
						intent.putExtra("com.elrizo.gospel.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
						intent.putExtra("com.elrizo.gospel.SetRingtoneService.RINGTONE_TYPE",type);
						startService(intent);
					}
				}else{
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			}else{
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		}else{
			String label = getRingtoneTypeLabel(type);
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,label),
				Toast.LENGTH_LONG
			).show();
		}
	}

	private void setTotalTimeText(String text){
		if(totalTimeView == null){
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null){
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks the index on the local playlist, gives that playlist to the service and sends its play
	 * action with the track index. trackTitleView is dropped so updateSeekBar looks it up again
	 * and shows the new now-playing text. When not bound, binding happens here and
	 * onServiceConnected runs updateSeekBar.
	 */
	private void playTrackAt(int trackIndex){
		if(this.playlist != null){
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if(adapter != null){
			AudioItem selectedItem = adapter.getItem(trackIndex);
			if(selectedItem != null && this.audioService != null){
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				// Autoplay is turned off because the play intent itself starts the chosen track.
				this.audioService.setAutoPlay(false);
				Intent playIntent = new Intent(this.audioService.getPlayAction(),null,this,this.audioService.getClass());
				playIntent.putExtra("com.elrizo.gospel.extra.TRACK_INDEX",trackIndex);
				startService(playIntent);
				trackTitleView = null;
				if(!this.serviceBound){
					this.serviceBindRequested = true;
					bindService(playIntent,playerConnection,Context.BIND_AUTO_CREATE);
				}else{
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String text){
		if(currentTimeView == null){
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null){
			currentTimeView.setText(text);
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName(){
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by this screen are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type){
		String label;
		switch(type){
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Keeps the text in statusText, which is saved with instance state and compared against the
	 * no_track string when playback stops.
	 */
	private void setTrackTitle(String title){
		statusText = title;
		if(trackTitleView == null){
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null){
			trackTitleView.setText(title);
		}
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	/**
	 * Builds an empty playlist carrying the path, stored modes and class name, hands it to the
	 * manager through its static slot, and starts EXPAND with the resource array ids so the
	 * manager fills it and then saves it. The result arrives as PLAYLIST_EXPANDED, and the refresh
	 * spinner runs meanwhile.
	 */
	private void expandPlaylist(){
		Intent intent = new Intent("com.elrizo.gospel.Audio308000.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio308000_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio308000/playlist_790403_695047_308000";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		// The builder is handed over before startService, so the manager finds it when the intent
		// is handled.
		Audio308000_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILES_RES_ID",R.array.Audio308000_track_files);
		intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio308000_track_titles);
		intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio308000_track_descriptions);
		intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio308000_track_types);
		intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME","Audio308000_playlist.json");
		intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
	 * position saved by saveListPosition. A pending refresh starts track 0 when the service is
	 * stopped, or when it is paused on a different playlist; && binds tighter than ||, so a
	 * stopped service always restarts.
	 */
	void refreshAdapter(){
		if(recyclerView != null){
			if(recyclerView.getAdapter() == null){
				recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio308000));
			}else{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null){
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null){
				int listIndex = prefs.getInt("listIndex",0);
				if(layoutManager != null){
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if(pendingRefresh && playlist != null && audioService != null){
				boolean isSame = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !isSame){
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; valueOf throws on a stored name that is not a
	 * RepeatMode constant. The playlist, service and OFF fallbacks apply only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode loadRepeatMode(){
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.elrizo.gospel.AudioActivity",MODE_PRIVATE);
		if(prefs != null){
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null){
			if(playlist != null){
				mode = playlist.repeatMode;
			}else if(audioService != null){
				mode = audioService.getRepeatMode();
			}else{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as loadRepeatMode with PLAYLIST_MODE and SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode loadShuffleMode(){
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.elrizo.gospel.AudioActivity",MODE_PRIVATE);
		if(prefs != null){
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null){
			if(playlist != null){
				mode = playlist.shuffleMode;
			}else if(audioService != null){
				mode = audioService.getShuffleMode();
			}else{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, with -1 (no such row) saved as 0, plus the playlist's
	 * player state and current index. These go to the activity's own preferences file, apart from
	 * the shared file that holds the modes.
	 */
	private void saveListPosition(){
		if(layoutManager != null){
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1){
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null){
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null){
					editor.putInt("listIndex",position);
					if(playlist != null){
						editor.putString("playerState",playlist.playerState.name());
						editor.putInt("currentTrack",playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and holds a playlist that matches this screen's playlist;
	 * control, seek and broadcast handling all depend on it.
	 */
	private boolean isPlayingCurrentPlaylist(){
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings(){
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void stopBlinking(){
		if(blinkController != null && currentTimeView != null){
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing telephony service counts as having telephony, so only a device reporting
	 * PHONE_TYPE_NONE is treated as unable to ring.
	 */
	private boolean hasTelephony(){
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view to show progress; before the menu exists it only sets
	 * startProgressWhenReady so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction(){
		if(refreshMenuItem != null){
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}else{
			startProgressWhenReady = true;
		}
	}

	void hideRefreshAction(){
		if(refreshMenuItem != null){
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void resetSeekBar(){
		if(seekBar == null){
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null){
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks up the seek bar again, since onStop drops it. The bar is enabled only for this
	 * screen's playlist, its maximum set to the track duration, and the progress loop started when
	 * playing. Text and bar show 0:00 for a position or duration of -1. User drags seek the
	 * service only while it still plays this playlist.
	 */
	private void updateSeekBar(){
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null){
			if(audioService != null && isPlayingCurrentPlaylist()){
				seekBar.setEnabled(true);
				if(audioService.hasTrack()){
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when the view reference was dropped, as
					// playTrackAt and onStop do.
					if(trackTitleView == null){
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if(pos != -1){
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}else{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1){
						setTotalTimeText(TimeFormatter.format(duration));
					}else{
						setTotalTimeText("0:00");
					}
					if(audioService.isPlaying()){
						seekBar.postDelayed(progressUpdater,1000L);
					}
				}else{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser){
						// Programmatic setProgress calls come with fromUser false, so the updater
						// and broadcasts do not trigger seeks.
						if(fromUser && audioService != null){
							if(isPlayingCurrentPlaylist()){
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar){
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar){
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}else{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the current playlist to the manager's static slot and starts SAVE with the playlist
	 * file name.
	 */
	private void savePlaylist(){
		Intent intent = new Intent("com.elrizo.gospel.Audio308000.PlaylistManager.action.SAVE",null,this,Audio308000_PlaylistManager.class);
		intent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME","Audio308000_playlist.json");
		Audio308000_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking(){
		if(blinkController != null){
			blinkController.start();
		}
	}

	/**
	 * Redraws both indicators from the stored modes rather than from any playlist.
	 */
	private void updateModeIndicators(){
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Negative positions are ignored; valid ones start that track.
	 */
	@Override
	public void onItemSelected(int item){
		if(item >= 0){
			playTrackAt(item);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected decodes. The track info entry is added only when the item exists;
	 * ringtone needs both the flag and telephony.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int index){
		if(this.playlist != null && this.playlist.isValidIndex(index)){
			AudioItem selectedItem = this.playlist.getItem(index);
			if(selectedItem != null){
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6,index,0,R.string.audio_context_menu_track_info);
			}else{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneAllowed && hasTelephony()){
				menu.add(1,index,0,R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed){
				menu.add(2,index,0,R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed){
				menu.add(3,index,0,R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed){
				menu.add(4,index,0,R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids 1 to 19 select the action and the item id is the track index; an id of -1, or an
	 * unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		int id = item.getItemId();
		if(id != -1){
			switch(item.getGroupId()){
				case 1: // ringtone
					if(ringtoneAllowed){
						// Without the write-settings right the system settings screen is opened
						// first; the storage permission check follows after it returns.
						if(canWriteSettings()){
							setSoundWithPermission(1,id);
						}else{
							requestWriteSettingsPermission(1,id);
						}
					}
					return true;
				case 2: // notification sound
					if(notificationAllowed){
						if(canWriteSettings()){
							setSoundWithPermission(2,id);
						}else{
							requestWriteSettingsPermission(2,id);
						}
					}
					return true;
				case 3: // alarm sound
					if(alarmAllowed){
						if(canWriteSettings()){
							setSoundWithPermission(3,id);
						}else{
							requestWriteSettingsPermission(3,id);
						}
					}
					return true;
				case 4: // share
					if(shareAllowed){
						Intent intent = null;
						if(this.playlist != null){
							AudioItem selectedItem = this.playlist.getItem(id);
							if(selectedItem != null){
								String trackLabel = formatTrackLabel(selectedItem);
								// Falls back to the app name when the formatted label comes out
								// empty.
								if(trackLabel.length() == 0){
									trackLabel = getString(R.string.listening_to,
										AppInfo.getAppName(this,this.appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,trackLabel);
							}else{
								Toast.makeText(this,R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}else{
							Toast.makeText(this,R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if(intent != null){
							startActivity(intent);
						}
					}
					return true;
				case 6: // track info
					if(this.playlist != null){
						AudioItem selectedItem = this.playlist.getItem(id);
						if(selectedItem != null){
							selectedItem.type.isLive();
							pendingTrackItem = selectedItem;
							// Dialog 3 is the progress dialog; its onPrepareDialog reads
							// pendingTrackItem and starts the fetch.
							showDialog(3);
						}
					}
					return true;
				case 11: // download, then play
					if(this.playlist != null){
						AudioItem item2 = this.playlist.getItem(id);
						if(item2 != null){
							if(item2.isDownloadable() && !item2.type.isLive()){
								// Calls the bound cache service directly when present, otherwise
								// sends the same request as an intent with the autoplay flag set.
								if(this.cacheService != null){
									this.cacheService.download(item2.uri,false,true);
								}else{
									Intent downloadIntent = new Intent("com.elrizo.gospel.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
									downloadIntent.putExtra("com.elrizo.gospel.extra.FROM_URI",item2.uri);
									downloadIntent.putExtra("com.elrizo.gospel.extra.AUTOPLAY",true);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					return true;
				case 12: // download only
					if(this.playlist != null){
						AudioItem item2 = this.playlist.getItem(id);
						if(item2 != null){
							if(item2.isDownloadable() && !item2.type.isLive()){
								if(this.cacheService != null){
									this.cacheService.download(item2.uri,false,false);
								}else{
									Intent downloadIntent = new Intent("com.elrizo.gospel.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
									downloadIntent.putExtra("com.elrizo.gospel.extra.FROM_URI",item2.uri);
									downloadIntent.putExtra("com.elrizo.gospel.extra.AUTOPLAY",false);
									startService(downloadIntent);
								}
							}
						}
					}
					return true;
				// Cancelling a download needs the bound cache service; with none the request is
				// dropped.
				case 13:
					if(this.playlist != null && this.cacheService != null){
						AudioItem item2 = this.playlist.getItem(id);
						if(item2 != null){
							this.cacheService.cancelDownload(item2.uri);
						}
					}
					return true;
				case 14:
					playTrackAt(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				case 15:
					playTrackAt(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16: // pause
					// Pause and stop only act when the service plays this playlist and isCurrentIndex
					// accepts the index.
					if(this.audioService != null && this.playlist != null){
						boolean isSelected = this.playlist.matches(this.audioService.getPlaylist());
						if(isSelected){
							isSelected = this.playlist.isCurrentIndex(id);
							if(isSelected){
								this.audioService.startPosition = 0;
								this.audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(this.audioService.getPauseAction(),null,this,this.audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					return true;
				case 17: // stop
					if(this.audioService != null && this.playlist != null){
						boolean isSelected = this.playlist.matches(this.audioService.getPlaylist());
						if(isSelected){
							isSelected = this.playlist.isCurrentIndex(id);
							if(isSelected){
								this.audioService.startPosition = 0;
								this.audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(this.audioService.getStopAction(),null,this,this.audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					return true;
				// For the track the service is playing from this playlist, seeks to 0 and resets
				// its cached progress; for any other track only the cached progress is reset, and
				// only if the cache service is bound. The list is redrawn only when something was
				// reset.
				case 18: // restart from the beginning
					if(this.audioService != null && this.playlist != null){
						boolean startOver = false;
						boolean isSelected = this.playlist.matches(this.audioService.getPlaylist());
						if(isSelected){
							isSelected = this.playlist.isCurrentIndex(id);
						}
						if(isSelected){
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if(this.cacheService != null){
								String uri = this.playlist.urlAt(id);
								this.cacheService.setProgress(uri,0);
							}
							startOver = true;
						}else if(this.cacheService != null){
							String uri = this.playlist.urlAt(id);
							this.cacheService.setProgress(uri,0);
							startOver = true;
						}
						if(startOver){
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if(adapter != null){
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case 19: // delete download
					if(this.playlist != null){
						AudioItem item2 = this.playlist.getItem(id);
						if(item2 != null){
							if(this.cacheService != null){
								this.cacheService.deleteItem(item2.uri);
							}else{
								Intent deleteIntent = new Intent("com.elrizo.gospel.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
								deleteIntent.putExtra("com.elrizo.gospel.extra.FROM_URI",item2.uri);
								startService(deleteIntent);
							}
						}
					}
					return true;
				default:
					break;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Handles the control bar. Play gives the service this playlist and the current index (0 with
	 * no playlist). Previous and next go through the service only while it plays this playlist;
	 * otherwise they just move the local cursor and redraw the list. Shuffle toggles between two
	 * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
	 */
	@Override
	public void onClick(View view){
		if(view != null){
			int id = view.getId();
			if(id == R.id.play){
				if(this.audioService != null){
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent playIntent = new Intent(this.audioService.getPlayAction(),null,this,this.audioService.getClass());
					// PLAYER_TYPE 0 is the same value onStart sends when binding.
					playIntent.putExtra("com.elrizo.gospel.extra.TRACK_INDEX",(this.playlist != null ? this.playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.elrizo.gospel.extra.PLAYER_TYPE",0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}else if(id == R.id.pause){
				if(this.audioService != null){
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(),null,this,this.audioService.getClass());
					startService(pauseIntent);
				}
			}else if(id == R.id.stop){
				if(this.audioService != null){
					Intent stopIntent = new Intent(this.audioService.getStopAction(),null,this,this.audioService.getClass());
					startService(stopIntent);
				}
			}else if(id == R.id.prev){
				if(isPlayingCurrentPlaylist()){
					Intent prevIntent = new Intent(this.audioService.getPreviousAction(),null,this,this.audioService.getClass());
					startService(prevIntent);
				}else if(playlist != null){
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}else{
					Toast.makeText(this,R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}else if(id == R.id.next){
				if(isPlayingCurrentPlaylist()){
					Intent nextIntent = new Intent(this.audioService.getNextAction(),null,this,this.audioService.getClass());
					startService(nextIntent);
				}else if(playlist != null){
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}else{
					Toast.makeText(this,R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}else if(id == R.id.indicator_shuffle){
				Playlist.ShuffleMode mode = loadShuffleMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL){
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}else{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}else if(id == R.id.indicator_repeat){
				Playlist.RepeatMode mode = loadRepeatMode();
				switch(mode){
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
					default:
						break;
				}
			}
		}
	}

	/**
	 * Builds the screen: inflates the control bar, wires the buttons, sets up the list and
	 * restores saved state. If no manager load is running, an expandable playlist is loaded in the
	 * background and any other is built at once from the resource arrays. If a load is running,
	 * its broadcast will reach the receiver registered in onStart. Theme colors are applied last,
	 * once the controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio308000_activity_title);
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlsStub != null){
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id set in their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			if(controlsStub.inflate() == null){
				controlsStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null){
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null){
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null){
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null){
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null){
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appNameResId == -1){
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean restoringTrackInfo;
		if(savedInstanceState != null){
			// The chained assignment restores showingTrackInfo and keeps a local copy in one step.
			boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Info display counts as being restored when a fetch was in progress or the dialog was
			// up.
			restoringTrackInfo = pendingTrackItem != null ? true : wasShowing;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null){
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}else{
			restoringTrackInfo = false;
		}
		pendingRefresh = false;
		if(!Audio308000_PlaylistManager.isLoading(this)){
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio308000_track_types,
				R.array.Audio308000_track_files);
			if(playlistExpandable){
				needRefreshAction = true;
				// Asks for a one-day maximum age normally, and passes 0 when track info is being
				// restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}else{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio308000/playlist_790403_695047_308000";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,R.array.Audio308000_track_files,
					R.array.Audio308000_track_titles,
					R.array.Audio308000_track_descriptions,
					R.array.Audio308000_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = loadShuffleMode();
				tracksBuilder.repeatMode = loadRepeatMode();
				tracksBuilder.className = getClass().getName();
				playlist = tracksBuilder.build();
				refreshAdapter();
			}
		}else{
			if(savedInstanceState == null){
				// With no saved state the expandable flags are recomputed; otherwise the restored
				// values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,R.array.Audio308000_track_types,
					R.array.Audio308000_track_files);
			}
			if(Audio308000_PlaylistManager.isExpanding(this)){
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdController.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null){
			lastRotation = defaultDisplay.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs. Id 2 inflates the info layout and keeps it in trackInfoView
	 * so onPrepareDialog can fill it; both ways out clear showingTrackInfo. Id 3 is an
	 * indeterminate progress dialog whose cancel stops the running task and removes the dialog so
	 * the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		switch(id){
			case 2: // track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
					R.layout.audio_track_info,
					null
				);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
						@Override
						public final void onClick(DialogInterface di, int which){
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public final void onCancel(DialogInterface di){
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3: // getting track info
				ProgressDialog progressDlg = new ProgressDialog(this);
				dialog = progressDlg;
				String message = getString(R.string.getting_track_info);
				progressDlg.setMessage(message);
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface di){
						if(trackInfoTask != null){
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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
	 * Always inflates the full menu, then removes share when hidden and refresh when the playlist
	 * cannot be expanded. Keeping refreshMenuItem lets showRefreshAction and hideRefreshAction act
	 * on it later, and a deferred spinner is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,menu);
		if(shareMenuVisible){
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null){
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null){
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}else{
			menu.removeItem(R.id.share);
		}
		// show or hide the refresh action item depending on whether or not the
		// playlist can be expanded.
		if(this.needRefreshAction){
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.startProgressWhenReady){
				showRefreshAction();
			}
		}else{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater,menu,false);
	}

	/**
	 * Refresh saves the list position, then re-expands the playlist from resources. Share prefers
	 * the service's now-playing text (unless it is the no_track string) plus a remote uri, then
	 * the local current item, then the app name. The shuffle items leave eaten false, and the
	 * repeat items leave it false when there is no playlist, so the superclass then also sees
	 * them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean eaten = false;

		// Handle item selection
		int itemId = item.getItemId();
		if(itemId == R.id.refresh){
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			eaten = true;
		}else if(itemId == R.id.goto_current_track){
			Toast.makeText(this,R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			eaten = true;
		}else if(itemId == R.id.share){
			String trackLabel = "";
			if(this.audioService != null && this.audioService.hasTrack()){
				String title = this.audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))){
					trackLabel = getString(R.string.listening_to,title);
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if(currentItem != null && currentItem.isRemote()){
					if(trackLabel.length() > 0){
						trackLabel += " ";
					}
					trackLabel += currentItem.uri;
				}
			}else if(this.playlist != null && this.playlist.getCurrentIndex() != -1){
				AudioItem currentItem = this.playlist.getCurrentItem();
				trackLabel = formatTrackLabel(currentItem);
			}
			if(trackLabel.length() == 0){
				trackLabel = getString(R.string.listening_to,
					AppInfo.getAppName(this,this.appNameResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,trackLabel);
			startActivity(intent);
			eaten = true;
		}else if(itemId == R.id.stop){
			if(this.audioService != null){
				Intent stopIntent = new Intent(this.audioService.getStopAction(),null,this,this.audioService.getClass());
				startService(stopIntent);
			}
			eaten = true;
		}else if(itemId == R.id.shuffle_mode_off){
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			// changing the shuffle mode is allowed even when the playlist is
			// not being played.
			setPlaylistMode(mode,null);
		}else if(itemId == R.id.shuffle_mode_on){
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			// changing the shuffle mode is allowed even when the playlist is
			// not being played.
			setPlaylistMode(mode,null);
		}else if(itemId == R.id.repeat_mode_off){
			if(this.playlist != null){
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode,null);
				eaten = true;
			}
		}else if(itemId == R.id.repeat_mode_single){
			if(this.playlist != null){
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode,null);
				eaten = true;
			}
		}else if(itemId == R.id.repeat_mode_all){
			if(this.playlist != null){
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode,null);
				eaten = true;
			}
		}

		return eaten || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving on every pause means refreshAdapter can restore the scroll position after any return
	 * to this screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// save the list position in the preferences.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For id 2 it fills each section and hides the heading, rule and
	 * text of any empty one. For id 3 it starts the fetch for pendingTrackItem: stream metadata
	 * for live items, local asset metadata for asset items and remote file metadata otherwise. A
	 * missing item posts the error runnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id,dialog);
		if(id == 2){
			if(this.showingTrackInfo){
				if(this.trackInfoView != null){
					TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if(tv != null){
						if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0){
							tv.setText(this.trackInfoTitle);
						}else{
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = this.trackInfoView.findViewById(R.id.artist_heading);
					View line = this.trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null){
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null){
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(line != null){
							line.setVisibility(View.GONE);
						}
						if(textView != null){
							textView.setVisibility(View.GONE);
						}
					}
					heading = this.trackInfoView.findViewById(R.id.album_heading);
					line = this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null){
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null){
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(line != null){
							line.setVisibility(View.GONE);
						}
						if(textView != null){
							textView.setVisibility(View.GONE);
						}
					}
					heading = this.trackInfoView.findViewById(R.id.year_heading);
					line = this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if(this.trackInfoYear != null && this.trackInfoYear.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null){
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null){
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(line != null){
							line.setVisibility(View.GONE);
						}
						if(textView != null){
							textView.setVisibility(View.GONE);
						}
					}
					heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					line = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null){
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null){
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(line != null){
							line.setVisibility(View.GONE);
						}
						if(textView != null){
							textView.setVisibility(View.GONE);
						}
					}
					heading = this.trackInfoView.findViewById(R.id.description_heading);
					line = this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null){
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null){
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if(scroller != null){
								// restore the saved scroll position
								scroller.post(new Runnable(){
									@Override
									public final void run(){
										scroller.scrollTo(0,Audio308000.this.trackInfoScrollY);
									}
								});
							}
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(line != null){
							line.setVisibility(View.GONE);
						}
						if(textView != null){
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}else if(id == 3){
			final AudioItem trackItem = this.pendingTrackItem;
			if(trackItem != null){
				if(trackItem.type.isLive()){
					// A live uri equal to lastInfoHtml skips the network and shows the dialog with
					// the empty metadata result.
					if(isNewInfoHtml(trackItem.uri)){
						this.pendingTrackItem = trackItem;
						Audio308000MetadataListener callback = new Audio308000MetadataListener(this,trackItem);
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
					}else{
						showTrackInfo(trackItem,DownloadResult.empty());
					}
				}else{
					this.pendingTrackItem = trackItem;
					Audio308000TrackInfoListener callback = new Audio308000TrackInfoListener(this,trackItem);
					if(trackItem.isAsset()){
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try{
							String uri = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist folder: folder "music" with
							// uri "a.mp3" gives "music/a.mp3", and a null or empty folder leaves
							// "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}catch(IOException e){
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackItem = null;
							if(handler != null){
								handler.post(new Audio308000ShowInfoRunnable(this,trackItem));
							}
						}
					}else{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
					}
				}
			}else{
				if(handler != null){
					handler.post(new Audio308000ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * opens; an unknown repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeItem != null){
			SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
			if(shuffleSubMenu != null){
				MenuItem menuItem;

				// Now set the selected state on the selected item.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL){
					menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				}else{
					menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if(menuItem != null){
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null){
			SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
			if(repeatSubMenu != null){
				MenuItem menuItem;

				// Now set the selected state on the selected item.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch(repeatMode){
					case OFF:
						menuItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						menuItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						menuItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						menuItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if(menuItem != null){
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setSoundWithPermission and reuse the stored track index; a denial
	 * does nothing. Pending fields are cleared afterwards for every code, including ones passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode){
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					startSetRingtone(
						pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE
					);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					startSetRingtone(
						pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION
					);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					startSetRingtone(
						pendingTrackIndex,
						RingtoneManager.TYPE_ALARM
					);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return: an EXPANDED status re-expands from
	 * resources, a SAVED status reloads the file with the one-day age.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
		if(playlistExpandable){
			AdController.refresh();
			PlaylistStatus status = Audio308000_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED){
				expandPlaylist();
			}else if(status == PlaylistStatus.SAVED){
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	/**
	 * Marks that a configuration change is keeping this instance; onPause sets the flag back to
	 * false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the same keys onCreate reads. The dialog's scroll offset is captured only while the
	 * info dialog is shown, so a closed dialog keeps its previous value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(this.pendingTrackItem != null){
			outState.putParcelable("GettingTrackInfo",this.pendingTrackItem);
		}
		outState.putString("LastBad7Html",this.lastInfoHtml);
		outState.putBoolean("ShowingTrackInfo",this.showingTrackInfo);
		if(this.showingTrackInfo){
			if(this.trackInfoView != null){
				View scroller = this.trackInfoView.findViewById(R.id.scrollview);
				if(scroller != null){
					this.trackInfoScrollY = scroller.getScrollY();
					outState.putInt("TrackInfoScrollY",this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle",this.trackInfoTitle);
		outState.putString("TrackInfoAlbum",this.trackInfoAlbum);
		outState.putString("TrackInfoArtist",this.trackInfoArtist);
		outState.putString("TrackInfoYear",this.trackInfoYear);
		outState.putString("TrackInfoShoutcast",this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription",this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",this.playlistExpandable);
		outState.putString("StatusText",this.statusText);
	}

	/**
	 * Reads the player mode, binds the player service unless already bound or binding, and
	 * registers the service, ringtone and playlist receivers only if not already registered, so
	 * repeated starts do not double-register. updateSeekBar then shows the state of any service
	 * already connected.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerMode(this);

		if(!serviceBound && !serviceBindRequested){
			this.serviceBindRequested = true;
			Intent playIntent = new Intent("com.elrizo.gospel.audio.action.START",null,this,AudioService.class);
			playIntent.putExtra("com.elrizo.gospel.extra.PLAYER_TYPE",0);
			bindService(playIntent,playerConnection,Context.BIND_AUTO_CREATE);
		}

		if(this.audioServiceReceiver == null){
			IntentFilter filter = new IntentFilter("com.elrizo.gospel.broadcast.STATE_CHANGED");
			filter.addAction("com.elrizo.gospel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elrizo.gospel.broadcast.POSITION_CHANGED");
			filter.addAction("com.elrizo.gospel.broadcast.TRACK_CHANGED");
			filter.addAction("com.elrizo.gospel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null){
				registerReceiver(this.audioServiceReceiver,filter);
			}
		}
		if(this.ringtoneReceiver == null){
			IntentFilter filter = new IntentFilter("com.elrizo.gospel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elrizo.gospel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null){
				registerReceiver(this.ringtoneReceiver,filter);
			}
		}
		if(this.playlistReceiver == null){
			IntentFilter filter = new IntentFilter("com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null){
				registerReceiver(this.playlistReceiver,filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds even if the connection is still pending, and unregisters the receivers. View
	 * references and the spinner are reset because onStart and updateSeekBar look them up again.
	 */
	@Override
	protected void onStop(){
		super.onStop();

		// now save the playlist.
		if(this.playlistExpandable && !Audio308000_PlaylistManager.isSaving(this)){
			savePlaylist();
		}
		if(this.cacheSyncTask != null){
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if(this.serviceBound || this.serviceBindRequested){
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if(this.audioServiceReceiver != null){
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if(this.ringtoneReceiver != null){
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if(this.playlistReceiver != null){
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected boolean isToolbarEnabled(){
		return true;
	}

	/**
	 * A muted color of -1 leaves the control bar background as it is; the vibrant color goes to
	 * applyThemeColors, where -1 likewise means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor){
		if(mutedColor != -1){
			this.toolbarColor = mutedColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null){
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(vibrantColor);
	}

	@Override
	protected void onUserLeaveHint(){
	}

	@Override
	protected boolean isParentReachable(){
		return parentChecker.isParentReachable(this,"material");
	}

	@Override
	protected void setContentView(){
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity(){
		return false;
	}

	/**
	 * Code 50 is the return from the write-settings screen; if the right is now granted and a
	 * request is pending, setSoundWithPermission resumes it, which may still ask for storage
	 * permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
			case 50: // write settings permission
				if(canWriteSettings()){
					if(pendingRequestCode != -1 && pendingTrackIndex != -1){
						setSoundWithPermission(pendingRequestCode,pendingTrackIndex);
					}
				}else{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Brings the cache records in line with the playlist and the player off the UI thread.
	 * Downloaded flags are cleared when caching is off or the file is missing, queued downloads
	 * start when auto-download is on, stale playing or streaming marks become stopped, and the
	 * current track is marked streaming, playing or paused. The activity field must be set before
	 * execute, since doInBackground reads it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio308000 activity;

		@Override
		protected final Object doInBackground(Object[] params){
			boolean changed = false;
			if(this.activity.playlist != null && this.activity.cacheService != null){
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if(this.activity.audioService != null){
					boolean isRelevant = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					AudioItem currentItem;
					if(isRelevant){
						currentItem = this.activity.audioService.getCurrentItem();
					}else{
						// When the service plays another playlist, this placeholder item stands in
						// as current, and isRelevant being false keeps the status marking below
						// from running.
						currentItem = AudioItem.empty();
					}
					int count = this.activity.playlist.size();
					// Checks cancellation before each item so onStop can end a long pass early.
					for(int i = 0; i < count && !this.isCancelled(); i += 1){
						AudioItem item = this.activity.playlist.getItem(i);
						if(item != null){
							String uri = item.uri;
							boolean isTrack = item.matches(currentItem);
							if(this.activity.cacheService.contains(uri)){
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if(cacheItem.downloaded && !(cacheEnabled && this.activity.cachedFileExists(uri))){
									this.activity.cacheService.setDownloaded(uri,false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if(autoDownload && status == CacheItem.CacheState.QUEUED){
									if(item.isDownloadable() && !item.type.isLive()){
										this.activity.cacheService.download(item.uri,false,false);
									}
								}else if(status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING){
									if(!isRelevant || !isTrack){
										this.activity.cacheService.setStatus(uri,CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if(isRelevant && isTrack){
								if(this.activity.audioService.isPlaying()){
									if(this.activity.audioService.isStreaming()){
										this.activity.cacheService.setStatus(uri,CacheItem.CacheState.STREAMING);
										changed = true;
									}else{
										this.activity.cacheService.setStatus(uri,CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}else if(this.activity.audioService.isPaused()){
									this.activity.cacheService.setStatus(uri,CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}else{
					int count = this.activity.playlist.size();
					for(int i = 0; i < count && !this.isCancelled(); i += 1){
						AudioItem item = this.activity.playlist.getItem(i);
						if(item != null){
							String uri = item.uri;
							if(this.activity.cacheService.contains(uri)
									&& this.activity.cacheService.getItem(uri).downloaded
									&& !(cacheEnabled && this.activity.cachedFileExists(uri))){
								this.activity.cacheService.setDownloaded(uri,false);
								changed = true;
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can read the flag from the untyped result.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled(){
		}

		@Override
		protected final void onPostExecute(Object result){
			boolean changed = ((Boolean)result).booleanValue();
			// The list is redrawn only when a record changed and the task was not cancelled.
			if(!this.isCancelled() && changed){
				if(this.activity.recyclerView != null){
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Reacts to the manager service. LOADED and EXPANDED adopt the manager's playlist with the
	 * stored modes, sync it into the service, and redraw the list and indicators; LOADED also
	 * saves it and refreshes the seek bar. NOT_LOADED falls back to expanding from resources,
	 * SAVED is ignored, and an ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if("com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				boolean isCurrent = true;
				// Decided before the playlist field is replaced: false when there is no service or
				// its playlist does not match the old local list, true when the service has no
				// playlist at all.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)){
					isCurrent = false;
				}
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();
				Playlist refreshedPlaylist = Audio308000_PlaylistManager.getPlaylist();
				if(refreshedPlaylist != null){
					playlist = refreshedPlaylist;
					// The stored modes override whatever the loaded file carried.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist(); // save if refresh is successful
					if(isCurrent){
						// audioService is non-null here, because isCurrent is false whenever it is
						// null.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// Restarts the blinking time for a paused track, since updateSeekBar does not
					// handle it.
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused){
						startBlinking();
					}
				}
			}else if("com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				expandPlaylist();
			}else if("com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
				boolean isCurrent = true;
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)){
					isCurrent = false;
				}
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();
				Playlist refreshedPlaylist = Audio308000_PlaylistManager.getPlaylist();
				if(refreshedPlaylist != null){
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if(isCurrent){
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			}else if(!"com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.ERROR".equals(action)){
				String statusValue = intent.getStringExtra("com.elrizo.gospel.PlaylistManager.extra.STATUS");
				if(statusValue != null){
					// valueOf throws if the status string is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch(status){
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			String intentAction = intent.getAction();
			if(!"com.elrizo.gospel.SetRingtoneService.RINGTONE_SET".equals(intentAction)){
				"com.elrizo.gospel.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	/**
	 * On connect it takes the service from the binder, refreshes the seek bar and starts blinking
	 * if paused. A non-empty service playlist that matches the local one replaces it, so both
	 * share one instance; a null or empty one receives the local list instead. A non-matching one
	 * is left in place, and a pending refresh then starts track 0.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service){
			Audio308000.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Audio308000.this.serviceBound = true;
			updateSeekBar();
			if(Audio308000.this.audioService.getState() == AudioService.PlaybackState.Paused){
				startBlinking();
			}
			if(playlist != null && Audio308000.this.audioService != null){
				Playlist oldPlaylist = Audio308000.this.audioService.getPlaylist();
				if(oldPlaylist != null && oldPlaylist.size() != 0){
					if(playlist.matches(oldPlaylist)){
						// Adopting the service's own object keeps the index, shuffle order and
						// state it has already advanced.
						playlist = oldPlaylist;
						Audio308000.this.audioService.startPosition = 0;
						Audio308000.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null){
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}else{
					Audio308000.this.audioService.setPlaylist(playlist);
					Audio308000.this.audioService.startPosition = 0;
					Audio308000.this.audioService.setAutoPlay(false);
				}
				if(pendingRefresh){
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name){
			// Only the bound flag is cleared; audioService keeps its last value.
			Audio308000.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service){
			Audio308000.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Audio308000.this.cacheBound = true;
			// The cache file is loaded as soon as the service connects, before other code uses
			// cacheService.
			Audio308000.this.cacheService.loadCache("Audio308000_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name){
			Audio308000.this.cacheBound = false;
			Audio308000.this.cacheStateListener = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
		}
	}

	/**
	 * Handles player broadcasts only while the service plays this playlist, so another playlist's
	 * events leave this screen alone. State changes update buttons, seek bar, title and blinking,
	 * then redraw the list. Position changes move the bar, now-playing changes set the title, and
	 * errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if(Audio308000.this.isPlayingCurrentPlaylist()){
				if("com.elrizo.gospel.broadcast.STATE_CHANGED".equals(action)){
					String stateName = intent.getStringExtra("com.elrizo.gospel.extra.STATE");
					intent.getIntExtra("com.elrizo.gospel.extra.PLAYER_TYPE",0);
					// valueOf throws on a missing or unknown state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch(state){
						case Preparing:
							if(Audio308000.this.audioService != null){
								setTrackTitle(Audio308000.this.audioService.getNowPlayingText());
							}
							// Preparing already shows the pause button and resets the time, before
							// audio starts.
							updatePlayPauseButtons(true);
							stopBlinking();
							if(seekBar != null){
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// A title showing anything but the no_track text is blanked when
							// playback stops.
							if(statusText != null && !statusText.equals(Audio308000.this.getString(R.string.no_track))){
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}else if("com.elrizo.gospel.broadcast.POSITION_CHANGED".equals(action)){
					if(seekBar != null){
						int seekPosition = intent.getIntExtra("com.elrizo.gospel.extra.SEEK_POSITION",0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}else if("com.elrizo.gospel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
					String nowPlayingText = intent.getStringExtra("com.elrizo.gospel.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes the no_track string. Real text that arrives
					// while the service is stopped is blanked if the title already shows something
					// other than no_track.
					if(nowPlayingText == null || nowPlayingText.length() == 0){
						nowPlayingText = getString(R.string.no_track);
					}else{
						if(Audio308000.this.audioService != null && Audio308000.this.audioService.getState() == AudioService.PlaybackState.Stopped){
							if(statusText != null && !statusText.equals(Audio308000.this.getString(R.string.no_track))){
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}else if(!"com.elrizo.gospel.broadcast.TRACK_CHANGED".equals(action)
						&& "com.elrizo.gospel.broadcast.ERROR".equals(action)){
					String error = intent.getStringExtra("com.elrizo.gospel.extra.ERROR_MESSAGE");
					if(error != null){
						setTrackTitle(error);
					}
				}
			}
		}
	}
}

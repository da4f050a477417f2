/*
 * Runs playlist load, expand and save requests one by one on the IntentService worker thread,
 * while CANCEL is acted on earlier, in onStartCommand, so it reaches work already under way. Each
 * action records its progress through setStatus, which updates a volatile field and commits the
 * enum name to a private preferences file that the static getStatus helpers read for other
 * components. A loaded or expanded playlist is stored in the static currentPlaylist, which later
 * EXPAND and SAVE intents work on, before its broadcast goes out. Failures send an ERROR broadcast
 * carrying the current status name.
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

public class Audio307955_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared across service instances and with the rest of the process; it stays
	 * null until a load, an expand or setCurrentPlaylist fills it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read or change them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so once CANCEL arrives, LOAD intents with a filename still queued on
	 * this instance end as CANCELLED_LOADING, and EXPAND intents with a current playlist stop
	 * before building.
	 */
	private volatile boolean cancelRequested;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN until setStatus has written the key; setStatus stores enum names, so valueOf
	 * maps the stored text back to the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.elrizo.gospel.Audio307955.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audio307955_PlaylistManager() {
		super("Audio307955_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because onHandleIntent takes intents one at
		// a time and would see it only after the running job ended; the intent is still passed to
		// super, so it is queued and then ignored in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.elrizo.gospel.Audio307955.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// With status SAVING the loader is not marked CANCELLED, so destroying the service leaves
		// a save under way alone.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.elrizo.gospel.Audio307955.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME");
			// default maximum age is one day
			long maxAge = intent.getLongExtra("com.elrizo.gospel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked before the result, so a playlist that did load is dropped and reported
				// as CANCELLED_LOADING if CANCEL came in meanwhile; the expander test also sees a
				// builder cancelled during an earlier EXPAND on this instance.
				if (cancelRequested || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent bcIntent = new Intent();
						bcIntent.setAction("com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before sendBroadcast, so receivers that
						// call getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						bcIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcIntent);
					}
				} else if (playlist == null) {
					// STATUS carries what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the loader failed without throwing.
					Intent bcIntent = new Intent();
					bcIntent.setAction("com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.STATUS", status.name());
					bcIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcIntent);
				}
			}
		} else if ("com.elrizo.gospel.Audio307955.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				final String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				int filesResId = intent.getIntExtra("com.elrizo.gospel.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.elrizo.gospel.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.elrizo.gospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.elrizo.gospel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME");
				// An empty filename turns the save off but a missing one does not:
				// !"".equals(null) is true, so with SAVE_AFTER_EXPANDING set, savePlaylist runs
				// and reports ERROR_SAVING.
				boolean autoSave = (!"".equals(filename) && intent.getBooleanExtra("com.elrizo.gospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before addTracks runs, so a CANCEL on the main
						// thread can reach this builder mid-build.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.title = playlist.title;
							expander.creator = playlist.creator;
							expander.subtitle = playlist.subtitle;
							expander.version = playlist.version;
							
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);

					if (expandedPlaylist != null) {
						final Intent bcIntent = new Intent();
						bcIntent.setAction("com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						bcIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(bcIntent);
					}

					// Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING,
					// with a second broadcast after PLAYLIST_EXPANDED.
					if (autoSave) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
		} else if ("com.elrizo.gospel.Audio307955.PlaylistManager.action.SAVE".equals(action)) {
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME");
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(playlist, filename);
		} else if ("com.elrizo.gospel.Audio307955.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Returns null when cancelled, failed, stale or on I/O failure, leaving the reason
	 * in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.lastModified;
					// A maxAge of 0 or less turns the check off. With the default 86400000 and a
					// file written two days before the request, fileAge is 172800000, so status
					// becomes STALE and null is returned; a lastModified later than now gives a
					// negative age and also counts as stale.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						// TODO: check if cancelled or failed after toPlaylist(this)?
						// TODO: check if load succeeded or not?
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch because FileNotFoundException is its
				// subclass; a missing file thus gets NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent bcIntent = new Intent();
					bcIntent.setAction("com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcIntent);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field is set before the preferences write, and broadcastError reads the field, so
	 * callers set the status first and broadcast after. commit writes synchronously, so a
	 * getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences.Editor prefsEditor = null;
		SharedPreferences prefs = getSharedPreferences("com.elrizo.gospel.Audio307955.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell failures apart by STATUS; FILENAME and PLAYLIST_ID are added only when
	 * non-null, so an EXPAND with no current playlist sends the status alone.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction("com.elrizo.gospel.Audio307955.PlaylistManager.broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bcIntent.putExtra("com.elrizo.gospel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bcIntent);
	}
}

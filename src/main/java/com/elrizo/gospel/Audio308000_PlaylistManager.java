/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through a broadcast. Load reads a file and keeps it only if it is
 * recent enough. Expand rebuilds the shared playlist with tracks from string-array resources and
 * may then save it. Save writes the shared playlist to a file. Every step records a PlaylistStatus
 * in a field and in private preferences, so static helpers can query progress from any context.
 * Cancel is handled on the main thread, which flags the service and cancels the running loader or
 * expander.
 */
package com.elrizo.gospel;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio308000_PlaylistManager extends IntentService
{
	/**
	 * ACTION_CANCEL is acted on in onStartCommand; the other actions are acted on in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.elrizo.gospel.Audio308000.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elrizo.gospel.Audio308000.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elrizo.gospel.Audio308000.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elrizo.gospel.Audio308000.PlaylistManager.action.CANCEL";

	/**
	 * Outcomes are broadcast with CATEGORY_DEFAULT. Errors carry EXTRA_STATUS and, when known, the
	 * file name or the playlist id.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.elrizo.gospel.Audio308000.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.elrizo.gospel.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.gospel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.elrizo.gospel.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elrizo.gospel.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.elrizo.gospel.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elrizo.gospel.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.gospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.gospel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.gospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preferences file whose STATUS key holds the name of the last PlaylistStatus;
	 * getStatus reads it back.
	 */
	private static final String PREFERENCES = "com.elrizo.gospel.Audio308000.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Raised by a cancel intent on the main thread and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Playlist shared across the process. A successful load or expand stores it here, and save and
	 * expand read it, so a load, an expand or setPlaylist must run before them.
	 */
	static private Playlist sharedPlaylist;
	
	public Audio308000_PlaylistManager()
	{
		super("Audio308000_PlaylistManager");
	}

	static Playlist getPlaylist()
	{
		return sharedPlaylist;
	}
	
	static void setPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running. EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading (ContextWrapper contextWrapper)
	{
		PlaylistStatus status;
		
		status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving (ContextWrapper contextWrapper)
	{
		PlaylistStatus status;
		
		status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding (ContextWrapper contextWrapper)
	{
		PlaylistStatus status;
		
		status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough. Otherwise it returns null and
	 * sets the status to STALE, NOT_FOUND or ERROR_LOADING, or leaves it at LOADING when the
	 * loader was cancelled or failed.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis)
	{
		Playlist playlist;
		
		playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				long now;
				
				// The clock is read before loading, so the age is measured from when the load
				// started.
				now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					// loader was cancelled or has failed: nothing to read
				}
				else
				{
					long age;
					
					age = now - playlistLoader.lastModified;
					// Take the default maximum of 86,400,000 ms: a file modified 25 hours earlier
					// is 90,000,000 ms old and is STALE. A future timestamp gives a negative age
					// and is also STALE. A maximum of 0 or less turns the check off.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * This runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
	 * reaches the running loader and expander directly instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action;
			
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action;
			
			action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				String filename;
				long maxAge;
				
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
				// A missing or empty file name fails at once with ERROR_LOADING and an error
				// broadcast.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist;
					
					playlist = loadPlaylist(filename, maxAge);
					// A cancelled loader also counts as a cancelled load.
					if(cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) // loading/expanding was cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist == null)
					{
						Intent i;
						
						i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn the reason from the status name, for example STALE or
						// NOT_FOUND.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
					else
					{
						// The loaded playlist replaces the shared one before LOADED is broadcast,
						// so receivers can fetch it with getPlaylist. The status stays FRESH, as
						// loadPlaylist set it.
						sharedPlaylist = playlist;
						if (playlist != null)
						{
							Intent i;
							
							i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				Playlist playlist;
				String filename;
				
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared at this moment; a null one ends in
				// ERROR_SAVING.
				playlist = sharedPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlist;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int typesResId;
				String filename;
				boolean saveAfterExpanding;
				Resources resources;
				String playlistId;

				setStatus(PlaylistStatus.EXPANDING);
				playlist = sharedPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept so that later error broadcasts can name the playlist even after
				// playlist has been set to null.
				playlistId = playlist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// An empty file name turns saving off. A null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				if ("".equals(filename))
				{
					saveAfterExpanding = false;
				}
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				}
				else if (playlist != null)
				{
					resources = getResources();
					if (resources == null)
					{
						playlist = null;
					}
					else
					{
						// The builder is stored in a field so that a cancel on the main thread can
						// reach it while it runs.
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (playlistExpander == null)
						{
							playlist = null;
						}
						else
						{
							String[] files;
							String[] titles;
							String[] descriptions;
							String[] types;

							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							types = resources.getStringArray(typesResId);
							// The builder takes the current playlist's id and title plus these
							// header fields, and tracks are added from the four resource arrays.
							playlistExpander.sourceUrl = playlist.sourceUrl;
							playlistExpander.creator = playlist.creator;
							playlistExpander.version = playlist.version;
							playlistExpander.created = playlist.created;
							playlist = playlistExpander
								.addTracks(files, titles, descriptions, types)
								.build();
						}
					}
				}
				// This is checked after build, because a cancel can arrive from the main thread
				// while tracks are being added.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else
				{
					Intent i;

					// EXPANDED is broadcast with the new playlist id before any save, so a
					// follow-up save then moves the status on to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					sharedPlaylist = playlist;
					i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(i);
				}
				if (saveAfterExpanding)
				{
					savePlaylist(playlist, filename);
				}
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Writes through a PlaylistLoader kept in the shared field, so cancel and onDestroy can see
	 * it. A null playlist, or a null or empty file name, skips writing and reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved;

		saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			Intent i;

			setStatus(PlaylistStatus.SAVED);
			i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);
		}
	}

	/**
	 * The status is kept in the field for broadcasts, and its name is written with commit, which
	 * writes synchronously, so getStatus in another component sees it once this returns.
	 */
	private void setStatus (PlaylistStatus playlistStatus)
	{
		SharedPreferences settings;

		status = playlistStatus;
		settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor;

			editor = settings.edit();
			if (editor != null)
			{
				editor.putString(STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been written to the preferences.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus result;
		SharedPreferences settings;

		result = PlaylistStatus.UNKNOWN;
		settings = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS))
		{
			result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Sends an error broadcast carrying the current status. The file name and playlist id extras
	 * are added only when non-null, so receivers must allow for them to be absent.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent i;

		i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left running. The expander is cancelled
		// whenever it is pending or running.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}

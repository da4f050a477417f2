/*
 * Downloads one URI at a time to a file on the IntentService worker thread and reports each stage
 * through broadcasts: DOWNLOADING before the request, PROGRESS while bytes arrive, then
 * DOWNLOADED, CANCELLED or ERROR. onStartCommand runs on the main thread and acts on the cancel
 * action at once by setting the shared cancelRequested flag and the current listener's cancelled
 * flag. Every intent, the cancel included, is still queued for onHandleIntent. onHandleIntent
 * reads the request extras, calls downloadFile and picks the final broadcast. downloadFile
 * resolves the target file, holds a wifi lock for the transfer and passes the connection and a
 * per-download DownloadProgressListener to HttpUtils.
 */
package com.elrizo.gospel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	//Intent specific constants
	private static final String ACTION_CANCEL = "com.elrizo.gospel.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.elrizo.gospel.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.elrizo.gospel.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = "com.elrizo.gospel.extra.AUTOPLAY";
	private static final String EXTRA_OVERWRITE = "com.elrizo.gospel.extra.OVERWRITE";
	private static final String EXTRA_ACCEPT_HEADER = "com.elrizo.gospel.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elrizo.gospel.extra.UNACCEPTABLE_MIME_TYPES";
	//Broadcast specific constants
	public static final String BROADCAST_DOWNLOADING = "com.elrizo.gospel.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.elrizo.gospel.FileDownloader.broadcast.PROGRESS";
	public static final String EXTRA_PROGRESS_BYTES = "com.elrizo.gospel.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.elrizo.gospel.extra.TOTAL_BYTES";
	public static final String BROADCAST_DOWNLOADED = "com.elrizo.gospel.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.elrizo.gospel.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.elrizo.gospel.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.elrizo.gospel.extra.ERROR_MESSAGE";

	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in
	 * onStartCommand, hence volatile; a cancel aimed at one URI must match this value.
	 */
	private volatile String requestedUri;
	/**
	 * Set by a cancel or by onDestroy; onHandleIntent checks it after downloadFile returns so that
	 * it sends CANCELLED instead of DOWNLOADED.
	 */
	private volatile boolean cancelRequested;
	/**
	 * A new listener is created for each download, so setting its cancelled flag affects only the
	 * progress of the transfer now running.
	 */
	DownloadProgressListener task;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		cancelRequested = true;
		if (task != null)
			task.cancelled = true;
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL))
			{
				//Cancel a download operation. If fromUri of the download operation to cancel is null
				// then all download operations will be cancelled, otherwise just the one specified.
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null ||
						(fromUri.length() > 0 && fromUri.equals(requestedUri))
						) {
					cancelRequested = true;
					if (task != null)
						task.cancelled = true;
					// CANCELLED goes out here straight away with the current requestedUri, before
					// the worker thread notices the flag.
					sendCancelled(requestedUri);
					stopSelf();
				}
			}
		}
		// The cancel intent is still handed to super, as every other intent is; onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		requestedUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so only an explicit false keeps an existing file.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (requestedUri == null || toPath == null) {
			sendError(requestedUri, getString(R.string.error_invalid_parameters));
			return;
		}
		//Perform downloading
		File file = downloadFile(requestedUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		// Cancellation is checked first, so a cancelled transfer reports CANCELLED even when
		// downloadFile returned a file. A null file means ERROR was already broadcast.
		if (cancelRequested)
			sendCancelled(requestedUri);
		else if (file != null)
			sendDownloaded(requestedUri, file.getAbsolutePath(), intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
	}

	/**
	 * Returns the target file, or null when either argument is null or after an IOException has
	 * been reported through sendError.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader,
							  Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (fromUri == null || toPath == null)
			return null;

		File file = new File(toPath);
		// When toPath is an existing directory, the target becomes a file inside it, named by
		// URLUtil.guessFileName from the download URI.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}

		// A file kept because overwrite is false comes back without network access or a
		// DOWNLOADING broadcast, and onHandleIntent then reports it as DOWNLOADED.
		if (!overwrite && file.exists())
			return file;

		//Get wifi lock to prevent wifi from going to sleep during download
		WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, 
						"Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, one release frees the lock however many times it was
				// acquired, so the finally block needs only a single release.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			// DOWNLOADING carries the resolved absolute path, which differs from toPath when
			// toPath named a directory.
			sendDownloading(fromUri, file.getAbsolutePath());

			//Start the actual download operation
			task = new DownloadProgressListener(fromUri);
			if (fromUri == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30*1000, 60*1000);
			if (connection != null) {
				// A rejected content type is dropped before the file is written.
				// FileNotFoundException is an IOException, so the catch below reports this message
				// as ERROR.
				if (unacceptableMimeTypes != null && HttpUtils.isContentTypeIn(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpUtils.downloadToFile(connection, file, task);
			}
			return file;
		}
		catch (IOException e) {
			e.printStackTrace();
			sendError(fromUri, e.getMessage());
		}
		finally {
			// The release sits in finally so the lock is freed on success, on a reported error and
			// on an exception that escapes the method.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return null;
	}

	private void sendDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
	}

	private void sendDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
	}

	private void sendCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
	}

	private void sendError(String fromUri, String errMsg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errMsg);
        sendBroadcast(broadcastIntent);
	}

	/**
	 * totalBytes grows with each addTotalBytes call, and every PROGRESS broadcast carries the sum
	 * so far together with the current count.
	 */
	private final class DownloadProgressListener implements HttpUtils.ProgressListener
	{
		private long totalBytes;
		private String fromUri;
		volatile boolean cancelled;

		DownloadProgressListener(String fromUri) {
			super();
			this.fromUri = fromUri;
		}

		@Override
		public final void addTotalBytes(long bytes) {
			totalBytes += bytes;
		}

		@Override
		public final boolean onProgress(long currentBytes) {
			// Once cancelled, no more PROGRESS broadcasts are sent; the returned flag tells
			// HttpUtils whether this download was cancelled.
			if (!cancelled) {
				sendProgress(fromUri, currentBytes, totalBytes);
			}
			return cancelled;
		}

		private void sendProgress(String fromUri, long currentBytes, long totalBytes) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PROGRESS);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
			broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
			broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
			sendBroadcast(broadcastIntent);
		}
	}
}

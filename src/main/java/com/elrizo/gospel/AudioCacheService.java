/*
 * Keeps one in-memory audio cache map and moves it to and from named files by starting the
 * AudioCacheLoader and AudioCacheSaver services, then reacts to their reply broadcasts. onCreate
 * registers three receivers: one for loader replies, one for saver replies and one for
 * FileDownloader progress. requestCache switches files in two steps: it saves the current file,
 * and the saver receiver then starts the pending load. download either reports an item already on
 * disk or queues a FileDownloader job whose results come back through the downloader receiver.
 * Status changes from the map are re-broadcast and also passed to the single bound listener.
 */
package com.elrizo.gospel;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.elrizo.gospel.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound and started service that owns the audio cache map, moves it to and from files through
 * AudioCacheLoader and AudioCacheSaver, and relays FileDownloader results into cache status. Every
 * outcome is re-broadcast under the com.elrizo.gospel.AudioCache.broadcast prefix.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheStore {

    /**
     * The active store. It starts as a fresh AudioCacheMap, is replaced whole when a load finishes
     * and is set to null in onDestroy, which is why every delegating method checks it for null.
     */
    private AudioCacheStore cache;
    /**
     * External listener set through setListener. The map's own listener forwards each status
     * change to it after broadcasting that change.
     */
    private Listener listener;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File the current map was loaded from. It stays empty until the first LOADED reply;
     * requestCache compares against it and onDestroy saves back to it.
     */
    private String loadedFileName = "";
    /**
     * File to load once the running save ends. requestCache sets it when a different file is asked
     * for while another is loaded.
     */
    private String pendingFileName = "";
    /**
     * File a load was last started for. Loader replies naming any other file are ignored, and it
     * is reset to "" when the reply arrives.
     */
    private String loadingFileName;
    /**
     * Set true when a load request is sent and false when its reply arrives or the loader receiver
     * is unregistered.
     */
    private boolean loading;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File a save was last started for. saveCache will not start a second save under the same name
     * while it is set, and saver replies for other names are ignored.
     */
    private String savingFileName;
    private boolean saving;

    private FileDownloaderReceiver downloaderReceiver;

    private final Handler handler = new Handler();

    /**
     * Handles the three loader outcomes. It acts only on replies whose file name matches
     * loadingFileName, so late replies from an earlier request are dropped.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.gospel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.elrizo.gospel.extra.FILENAME");

                // A null name or a name that is not the one being loaded means a stale or foreign
                // reply, and the current map is kept.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;

                    // The parcel is cast to AudioCacheMap and becomes the live store, so the
                    // previous map and any unsaved changes in it are dropped here.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.elrizo.gospel.extra.AUDIO_CACHE");

                    // The requested file is now loaded, so any pending switch to that same file is
                    // already satisfied.
                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";

                    // The map taken from the intent gets the same broadcasting and forwarding
                    // listener that onCreate installs, so status changes keep reaching receivers
                    // and the bound listener.
                    cache.setListener(new Listener() {

                        public void onStatusChanged(final String path, final CacheState newStatus) {
                            broadcastStatus(path, newStatus);

                            if (listener != null)
                                listener.onStatusChanged(path, newStatus);
                        }

                    });

                    // Sent after the map is swapped in, so a receiver that queries the service on
                    // LOADED sees the new contents.
                    broadcastLoaded(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.elrizo.gospel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.gospel.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.elrizo.gospel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.gospel.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the three saver outcomes for the file in savingFileName. Every outcome also performs
     * any pending load that requestCache deferred.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.gospel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.gospel.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);

                    saving = false;
                    savingFileName = "";

                    // Second half of requestCache's file switch. For example, with a.dat loaded,
                    // requestCache("b.dat") sets pending to b.dat and saves a.dat; SAVED for a.dat
                    // then calls loadCache("b.dat") and clears pending.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.elrizo.gospel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.gospel.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    // A cancelled save still goes on with the pending load, so the switch happens
                    // even though the old file was not written.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.elrizo.gospel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.gospel.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    // The same holds after a save error: the pending file is loaded regardless.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Mirrors FileDownloader progress into item status. Only URIs already present in the map are
     * handled, and downloads for other URIs are ignored.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.gospel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elrizo.gospel.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.elrizo.gospel.extra.TO_PATH");

                    // The status change goes out through the map listener, and the extra
                    // DOWNLOADING broadcast also carries the destination path.
                    cache.setStatus(fromUri, CacheState.DOWNLOADING);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            // This is a separate if rather than an else-if, but the actions differ, so at most one
            // branch runs for an intent.
            if ("com.elrizo.gospel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elrizo.gospel.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.elrizo.gospel.extra.TO_PATH");

                    // The downloaded flag is set before the status change is reported.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);

                    // The autoplay flag is carried through from the original download request so
                    // the receiver of DOWNLOADED can decide whether to play.
                    boolean autoplay = intent.getBooleanExtra("com.elrizo.gospel.extra.AUTOPLAY", false);

                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("com.elrizo.gospel.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elrizo.gospel.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // A cancelled download only changes the status; the only broadcast is the
                    // status change sent by the map listener.
                    cache.setStatus(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.elrizo.gospel.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elrizo.gospel.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheState.ERROR);

                    // A non-empty message is broadcast with the URI; otherwise the generic error
                    // with an empty FILE extra is sent.
                    String errorMessage = intent.getStringExtra("com.elrizo.gospel.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastError(fromUri, errorMessage);
                    else
                        broadcastError();
                }
            }
        }
    }

    /**
     * The map exists from construction, so receivers and delegating calls have a store before any
     * load completes.
     */
    public AudioCacheService() {
        super();

        cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a ServiceBinder wrapping this instance, which clients use to call
        // requestCache, download and the store methods directly.
        return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The shared EMPTY map is replaced with a private instance so the listener is never
        // installed on a shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        cache.setListener(new Listener() {

            public void onStatusChanged(final String path, final CacheState newStatus) {
                broadcastStatus(path, newStatus);

                if (listener != null)
                    listener.onStatusChanged(path, newStatus);
            }

        });

        // Each receiver is registered only while its field is null, so a repeated onCreate does
        // not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.gospel.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elrizo.gospel.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elrizo.gospel.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.gospel.FileDownloader.broadcast.ERROR");
            // A filter with CATEGORY_DEFAULT also matches the broadcasts, which add that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.gospel.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elrizo.gospel.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elrizo.gospel.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                // Save state starts clean, so the first saveCache for any name passes its
                // duplicate guard.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.gospel.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elrizo.gospel.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.gospel.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 on, the three-argument overload registers the receiver as not exported, so
     * broadcasts from other apps do not reach it. Older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the SAVED reply for that save is
        // not handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            // Clearing savingFileName first lets the final saveCache pass its guard even if a save
            // of the same file is still in flight.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        // Writes the map back to the file it came from. If nothing was ever loaded the name is
        // empty and saveCache does nothing.
        saveCache(loadedFileName);

        // The listener is detached before the map is released, and later calls on this object fall
        // back to their empty results because cache is null.
        if (cache != null)
            cache.setListener(null);

        cache = null;
    }

    /**
     * Dispatches started-service actions. START and SET_ITEM do nothing, and START_NOT_STICKY
     * means the system will not restart the service after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.elrizo.gospel.AudioCache.action.START")) {
        } else if (action.equals("com.elrizo.gospel.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.elrizo.gospel.extra.FILENAME");
            // Saving and loading default to the same file name when no name is given, so the two
            // actions pair up.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.elrizo.gospel_cache.dat";

            saveCache(fileName);
        } else if (action.equals("com.elrizo.gospel.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.elrizo.gospel.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.elrizo.gospel_cache.dat";

            loadCache(fileName);
        } else if (action.equals("com.elrizo.gospel.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elrizo.gospel.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.elrizo.gospel.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elrizo.gospel.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elrizo.gospel.extra.AUTOPLAY", false);
            // The success flag returned by download is not passed back to the caller here.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.elrizo.gospel.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.elrizo.gospel.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Generic error with an empty FILE extra, used when the failing file is unknown or unreported.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.gospel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.gospel.extra.FILE", "");

        sendBroadcast(intent);
    }

    private void broadcastError(String path) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.gospel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.gospel.extra.FILE", path);

        sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations, so receivers cannot tell the two apart from
     * this broadcast alone.
     */
    final void broadcastCancelled(String path) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.gospel.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.gospel.extra.FILENAME", path);

        sendBroadcast(intent);
    }

    private void broadcastLoaded(String path) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.gospel.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.gospel.extra.FILENAME", path);

        sendBroadcast(intent);
    }

    private void broadcastSaved(String path) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.gospel.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.gospel.extra.FILENAME", path);

        sendBroadcast(intent);
    }

    /**
     * Status is sent as the enum name, so receivers must turn it back into a CacheState with
     * valueOf.
     */
    final void broadcastStatus(String path, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.gospel.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.gospel.extra.STATUS", status.name());
        intent.putExtra("com.elrizo.gospel.extra.FILE", path);

        sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.gospel.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.gospel.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.gospel.extra.TO_PATH", toPath);

        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.gospel.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.gospel.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.gospel.extra.TO_PATH", toPath);
        intent.putExtra("com.elrizo.gospel.extra.AUTOPLAY", autoplay);

        sendBroadcast(intent);
    }

    /**
     * Carries the same extras as DOWNLOADED, so a receiver can treat an item found on disk like a
     * finished download, autoplay included.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.gospel.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.gospel.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.gospel.extra.TO_PATH", toPath);
        intent.putExtra("com.elrizo.gospel.extra.AUTOPLAY", autoplay);

        sendBroadcast(intent);
    }

    /**
     * Starts the loader for path unless that same file is already loading. Repeating
     * loadCache("a.dat") while it loads sends nothing, and the save state is not checked.
     */
    final void loadCache(String path) {
        if (path != null && path.length() > 0 && cache != null && !path.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.elrizo.gospel.extra.FILENAME", path);

            loading = true;
            loadingFileName = path;

            startService(intent);

            // Once the load is started, a pending request for the same file no longer needs its
            // own switch.
            if (path.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Sends the whole map to the saver as a parcelable extra, so cache must be an AudioCacheMap.
     * The same name is not saved twice while savingFileName holds it.
     */
    private void saveCache(String path) {
        if (path != null && path.length() > 0 && cache != null && !path.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra("com.elrizo.gospel.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.elrizo.gospel.extra.FILENAME", path);

            saving = true;
            savingFileName = path;

            startService(intent);
        }
    }

    /**
     * Chooses between three cases and needs a non-null path. With nothing loaded it loads at once;
     * with a different file loaded it saves that file and defers the load; with the same file
     * loaded it only drops any pending switch.
     */
    public final void requestCache(String path) {
        if (path.length() > 0) {
            // With no file loaded yet, the current in-memory map is replaced by the load without
            // being saved first.
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(path);
            } else if (!path.equals(loadedFileName)) {
                pendingFileName = path;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns true when the item is already on disk or a download was started. It returns false
     * for a null store, a null or empty URI, or when CachePrefs disallows downloads.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Check if the file has already been downloaded
            if (!overwrite && cache.isCached(fromUri)) {
                // The stored path is trusted only if the file still exists. Otherwise execution
                // falls through and the file is downloaded again.
                String toPath = cache.getFilePath(fromUri);

                // Make sure file exists
                if (new File(toPath).exists()) {
                    // READY marks an item found on disk, as opposed to DOWNLOADED, which marks one
                    // fetched by FileDownloader.
                    cache.setStatus(fromUri, CacheState.READY);

                    broadcastAlreadyInCache(fromUri, toPath, autoplay);
                    return true;
                }
            }

            // The preference check comes after the on-disk check, so cached files are still served
            // when downloading is off.
            if (CachePrefs.isDownloadAllowed()) {
                // QUEUED is reported before the job starts; FileDownloaderReceiver later moves it
                // to DOWNLOADING and then to a final state.
                cache.setStatus(fromUri, CacheState.QUEUED);

                // Make sure we have a place to store the file
                (new File(cache.getCachePath())).mkdirs();

                // Create destination filename
                String toPath = cache.generatePath(fromUri);
                // The generated path is stored in the map before the job starts, so completion
                // handlers and getFilePath already see where the file will land.
                cache.setFilePath(fromUri, toPath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.elrizo.gospel.extra.FROM_URI", fromUri);
                intent.putExtra("com.elrizo.gospel.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.elrizo.gospel.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elrizo.gospel.extra.AUTOPLAY", autoplay);
                // The downloader always receives false here; the overwrite argument only decides
                // whether the cache check above is skipped.
                intent.putExtra("com.elrizo.gospel.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.elrizo.gospel.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a cancel only when the item is DOWNLOADING; with any other status nothing is sent. The
     * outcome returns later as a CANCELLED broadcast handled by FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState status = cache.getStatus(fromUri);

            if (status == CacheState.QUEUED) {
            } else if (status == CacheState.DOWNLOADING) {
                // An explicit action on an explicit component, built from the application context,
                // routes the cancel to the running FileDownloader.
                Intent intent = new Intent("com.elrizo.gospel.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elrizo.gospel.extra.FROM_URI", fromUri);

                startService(intent);
            }
        }
    }

    /**
     * Returns false when the store is null, the URI is empty, downloads are disallowed or the item
     * is not cached. A cached item returns true even though the file delete finishes later and
     * reports its result by broadcast.
     */
    public final boolean deleteItem(String fromUri) {
        boolean result = true;

        if (cache != null && fromUri != null && fromUri.length() > 0 && CachePrefs.isDownloadAllowed()) {
            if (cache.isCached(fromUri)) {
                final String toPath = cache.getFilePath(fromUri);

                if (toPath != null && toPath.length() > 0) {
                    // Make sure file exists
                    if (new File(toPath).exists()) {
                        (new FileDeleteTask(new FileDeleteTask.Callback() {

                            // Runs after the asynchronous delete. On success the item stays in the
                            // map, marked not downloaded and READY; on failure an error naming the
                            // path is broadcast.
                            public void onComplete(boolean success) {
                                if (success) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheState.READY);

                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }

                        })).execute(toPath);
                    } else {
                        // When the file is already gone, only the flags are reset and no DELETED
                        // broadcast is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheState.READY);
                    }
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Error broadcast that carries a readable message as well as the URI or file it concerns.
     */
    private void broadcastError(String from, String error) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.gospel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.gospel.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.elrizo.gospel.extra.FILE", from);

        sendBroadcast(intent);
    }

    private void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.gospel.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.gospel.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.gospel.extra.TO_PATH", toPath);

        sendBroadcast(intent);
    }

    /**
     * The store methods delegate to the live map, with fallbacks for a null store: false,
     * CacheState.NONE, "" or CacheItem.empty().
     */
    @Override
    public final boolean contains(String path) {
        return (cache != null) ? cache.contains(path) : false;
    }

    @Override
    public final boolean isCached(String path) {
        return (cache != null) ? cache.isCached(path) : false;
    }

    @Override
    public final void setStatus(String path, CacheState status) {
        if (cache != null) cache.setStatus(path, status);
    }

    @Override
    public final CacheState getStatus(String path) {
        return (cache != null) ? cache.getStatus(path) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String path) {
        return (cache != null) ? cache.getFilePath(path) : "";
    }

    @Override
    public final void setFilePath(String path, String file) {
        if (cache != null) cache.setFilePath(path, file);
    }

    @Override
    public final String getFileName(String path) {
        return (cache != null) ? cache.getFileName(path) : "";
    }

    @Override
    public final CacheItem getItem(String path) {
        return (cache != null) ? cache.getItem(path) : CacheItem.empty();
    }

    @Override
    public final void setDownloaded(String path, boolean downloaded) {
        if (cache != null) cache.setDownloaded(path, downloaded);
    }

    @Override
    public final void setProgress(String path, int progress) {
        if (cache != null) cache.setProgress(path, progress);
    }

    @Override
    public final void setProgressStatus(String path, int progress, CacheState status) {
        if (cache != null) cache.setProgressStatus(path, progress, status);
    }

    @Override
    public final String generatePath(String uri) {
        return (cache != null) ? cache.generatePath(uri) : "";
    }

    /**
     * Stores the listener on the service rather than on the map. The map keeps its own
     * broadcasting listener, which forwards to this one, so replacing the map does not lose it.
     */
    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public final String getCachePath() {
        return (cache != null) ? cache.getCachePath() : "";
    }

}

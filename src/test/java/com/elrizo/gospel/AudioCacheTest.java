/*
 * Drives the audio cache service and its helper IntentServices (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader) against the media host on localhost:8765. Each test sends an action intent to
 * AudioCacheService and pulls the service start it recorded. It runs that service on its own
 * worker thread, then polls the main looper until the expected broadcast reaches the receiver
 * registered before every test. The host is started once and shared by the whole class, and the
 * received list is the only record of what happened, read in arrival order. Tests check the
 * reported paths, the files on disk and the cache entry states.
 */
package com.elrizo.gospel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.elrizo.gospel.CacheItem.CacheState;
import com.elrizo.gospel.host.MediaHost;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The audio cache jobs, each started with its intent, against the media host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix shared by the actions, broadcasts and extras, e.g. P + "extra.FROM_URI".
     */
    private static final String P = "com.elrizo.gospel.";
    private static final String TRACK = "http://localhost:8765/audio/one.wav";
    /**
     * Static so that one host serves every test of the class; it is set by startHost and cleared
     * by stopHost.
     */
    private static MediaHost host;

    private Application app;
    /**
     * Every broadcast caught, in arrival order. JUnit makes a new instance for each test, so the
     * list starts empty each time.
     */
    private final List<Intent> received = new ArrayList<>();

    @BeforeClass
    public static void startHost() throws Exception {
        // Retries until the port binds, sleeping 1 s after each failed bind. Attempts i = 0 to 60
        // retry; the failure at i = 61 is rethrown, so there are at most 62 tries and about 61 s
        // of waiting.
        for (int i = 0; host == null; i++) {
            try {
                host = MediaHost.start(8765, new File("stubs/host/media"));
            } catch (BindException e) { // another build's test holds the port for a moment
                if (i > 60) throw e;
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopHost() {
        // Cleared so that a later class's startHost enters its loop and starts a fresh host.
        host.stop();
        host = null;
    }

    @Before
    public void listen() {
        // Registered on the application before each test, so broadcasts sent from worker threads
        // land in received once the main looper runs.
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED",
                "LOADED", "ERROR", "CANCELLED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        for (String a : new String[] {"PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(P + "FileDownloader.broadcast." + a);
        // A filter with no categories rejects any intent that carries one, so the default category
        // is added to let such broadcasts match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * An action intent with no component; the controller hands it straight to the service, so it
     * is never resolved.
     */
    private static Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name);
    }

    private ServiceController<AudioCacheService> cacheService() {
        // The service is only created, not started; each test starts every command itself, with
        // its own start id.
        return Robolectric.buildService(AudioCacheService.class).create();
    }

    /** Starts the IntentService the way the system does: onStartCommand queues the work for its own thread. */
    private static <T extends IntentService> T start(Class<T> type, Intent intent) {
        // create() alone does not queue the intent. Calling onStartCommand posts it to the
        // service's worker thread, where it runs while the test thread polls.
        T service = Robolectric.buildIntentService(type, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** Runs the service the cache service just asked for (FileDownloader, AudioCacheSaver or AudioCacheLoader). */
    private <T extends IntentService> void runNext(Class<T> type) {
        // Pops the oldest service start the application recorded, which must be of the expected
        // class. Its intent, carrying the extras the cache service chose, then starts that
        // service.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), next.getComponent().getClassName());
        start(type, next);
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to 15 s, idling the main looper first so that broadcasts posted
        // by worker threads reach the receiver. On timeout the failure lists what did arrive.
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out; got " + received);
        }
    }

    private Intent find(String action) {
        // Returns the earliest broadcast with that action, or null if none came.
        for (Intent i : received)
            if (action.equals(i.getAction())) return i;
        return null;
    }

    private Intent await(String action) throws Exception {
        await(() -> find(action) != null);
        return find(action);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheFolderAndASecondDownloadFindsItThere() throws Exception {
        ServiceController<AudioCacheService> controller = cacheService();
        AudioCacheService service = controller.get();
        // The cache has no entry for the track yet, so it broadcasts DOWNLOADING and asks for
        // FileDownloader, which runNext then runs.
        controller.withIntent(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK)).startCommand(0, 1);
        runNext(FileDownloader.class);

        Intent downloaded = await(P + "AudioCache.broadcast.DOWNLOADED");
        assertNotNull(find(P + "AudioCache.broadcast.DOWNLOADING"));
        // TO_PATH names the file in the cache folder. Its length must match the host's source
        // file, and the first PROGRESS broadcast already reports that same total.
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertEquals(new File("stubs/host/media/one.wav").length(), file.length());
        assertTrue(service.isCached(TRACK));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(TRACK));
        Intent progress = find(P + "FileDownloader.broadcast.PROGRESS");
        assertEquals(file.length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));

        // Cleared so that only the second request's broadcasts count. That request is answered
        // from the entry on the main thread, so one idle is enough and no service is started.
        received.clear();
        controller.withIntent(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(file.getPath(), find(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aCachedTrackWhoseFileWentMissingIsDownloadedAgain() {
        ServiceController<AudioCacheService> controller = cacheService();
        AudioCacheService service = controller.get();
        // The entry claims a download at a path that was never created. The cache finds the file
        // missing, queues the track and asks for FileDownloader again instead of answering
        // ALREADY_IN_CACHE.
        service.setFilePath(TRACK, new File(service.getCachePath(), "gone.wav").getPath());
        service.setDownloaded(TRACK, true);

        controller.withIntent(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK)).startCommand(0, 1);

        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), next.getComponent().getClassName());
        assertEquals(CacheState.QUEUED, service.getStatus(TRACK));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        ServiceController<AudioCacheService> controller = cacheService();
        AudioCacheService service = controller.get();
        // An empty file is made in the cache folder and recorded as the track's download, so
        // DELETE has a real file to remove. Afterwards the entry returns to READY.
        File file = new File(service.getCachePath(), "one.wav");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.setFilePath(TRACK, file.getPath());
        service.setDownloaded(TRACK, true);

        controller.withIntent(action("DELETE").putExtra(P + "extra.FROM_URI", TRACK)).startCommand(0, 1);

        assertEquals(file.getPath(), await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(TRACK));
        assertEquals(CacheState.READY, service.getStatus(TRACK));
    }

    @Test
    public void saveThenLoadBringsTheSameEntriesBack() throws Exception {
        ServiceController<AudioCacheService> first = cacheService();
        // The path is only stored, never created. isCached still answers true after the load, so
        // it follows the stored flag rather than the file on disk.
        first.get().setFilePath(TRACK, "/cache/one.wav");
        first.get().setDownloaded(TRACK, true);
        first.get().setStatus("http://localhost:8765/audio/two.wav", CacheState.QUEUED);
        first.withIntent(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat")).startCommand(0, 1);
        runNext(AudioCacheSaver.class);
        await(P + "AudioCache.broadcast.SAVED");
        // The first service is destroyed before the second is built, so all the second one knows
        // comes from test_cache.dat.
        first.destroy();

        ServiceController<AudioCacheService> second = cacheService();
        AudioCacheService service = second.get();
        second.withIntent(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat")).startCommand(0, 1);
        runNext(AudioCacheLoader.class);

        assertEquals("test_cache.dat", await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached(TRACK));
        assertEquals("/cache/one.wav", service.getFilePath(TRACK));
        assertEquals(CacheState.QUEUED, service.getStatus("http://localhost:8765/audio/two.wav"));
    }

    @Test
    public void aDamagedCacheFileEndsInError() throws Exception {
        // Writes a short file into the app's private files that the loader cannot read as a cache.
        // The load must end in ERROR and never broadcast LOADED.
        FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE);
        out.write(new byte[] {0, 0, 0, 3, 0});
        out.close();
        ServiceController<AudioCacheService> controller = cacheService();
        controller.withIntent(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "bad.dat")).startCommand(0, 1);
        runNext(AudioCacheLoader.class);

        await(P + "AudioCache.broadcast.ERROR");
        assertNull(find(P + "AudioCache.broadcast.LOADED"));
    }

    @Test
    public void anHtmlAnswerWhereItIsUnacceptableEndsInErrorNamingTheUri() throws Exception {
        // This path is served as HTML, which the downloader refuses. The ERROR broadcast carries
        // the message and the URI in FILE, the entry ends in ERROR, and no file is left at its
        // path.
        String page = "http://localhost:8765/7.html";
        ServiceController<AudioCacheService> controller = cacheService();
        controller.withIntent(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", page)).startCommand(0, 1);
        runNext(FileDownloader.class);

        Intent error = await(P + "AudioCache.broadcast.ERROR");
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheState.ERROR, controller.get().getStatus(page));
        assertNull(find(P + "FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(new File(controller.get().getFilePath(page)).exists());
    }

    @Test
    public void aFolderAsTargetGetsTheFileNamedAfterTheUri() throws Exception {
        // TO_PATH names an existing folder, so the downloader adds the URI's last segment: music
        // plus one.wav gives music/one.wav.
        File folder = new File(app.getFilesDir(), "music");
        folder.mkdirs();
        start(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", TRACK)
                .putExtra(P + "extra.TO_PATH", folder.getPath()));

        Intent downloaded = await(P + "FileDownloader.broadcast.DOWNLOADED");
        assertEquals(new File(folder, "one.wav").getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File("stubs/host/media/one.wav").length(), new File(folder, "one.wav").length());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsThePartialFile() throws Exception {
        // Waiting for the first PROGRESS makes sure the cancel arrives while the worker is still
        // in the transfer.
        String stream = "http://localhost:8765/stream";
        File file = new File(app.getFilesDir(), "stream.wav");
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", stream)
                .putExtra(P + "extra.TO_PATH", file.getPath());
        FileDownloader downloader = start(FileDownloader.class, intent);
        await(P + "FileDownloader.broadcast.PROGRESS");

        // The cancel goes through onStartCommand on the test thread with start id 2, so it reaches
        // the downloader while the worker is still busy with the first intent.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", stream), 0, 2);

        assertEquals(stream, await(P + "FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        // The partial file may be removed after CANCELLED is sent, so its absence is awaited
        // separately.
        await(() -> !file.exists());
        for (Looper looper : ShadowLooper.getAllLoopers()) // let the worker handle the queued cancel intent too
            if (looper.getThread().getName().equals("IntentService[FileDownloader]")) shadowOf(looper).idle();
        // A last idle delivers anything still posted, so the null checks also catch late
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(P + "FileDownloader.broadcast.DOWNLOADED"));
        assertNull(find(P + "FileDownloader.broadcast.ERROR"));
    }
}

/*
 * Drives the six per-screen playlist manager services through EXPAND, SAVE, LOAD and CANCEL under
 * Robolectric and checks the broadcasts they send back. Each test starts a service with start(),
 * which also registers a receiver that appends every matching broadcast to received. await() then
 * idles the main looper until a broadcast of the wanted name turns up and takes it off that list.
 * Some tests run a MediaHost on port 8765 serving stubs/host/media so EXPAND has something to
 * fetch, and tearDown stops it. Playlists are handed to a manager beforehand through its static
 * setters and read back through its getters.
 */
package com.elrizo.gospel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.elrizo.gospel.host.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist managers' jobs, started with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Common prefix of every extra key the managers read and write; keys such as X + "FILENAME"
     * are built from it.
     */
    private static final String X = "com.elrizo.gospel.PlaylistManager.extra.";
    /**
     * Filled on the main looper by the receivers that start() registers and consumed by await();
     * the cancel-once test relies on it being empty after the one expected broadcast.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private Application app;
    /**
     * Set only by tests that serve media on port 8765 and null otherwise, which tearDown checks.
     */
    private MediaHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stopping the host frees port 8765, which later tests bind again, either with a new
        // MediaHost or with a bare ServerSocket.
        if (host != null) {
            host.stop();
        }
    }

    /** Starts manager n with action a, as its screen does; broadcasts are collected like a screen's receiver. */
    private Service start(Class<? extends Service> pm, String n, String a, Intent extras) {
        // The filter lists the five broadcast actions of screen n, for example
        // com.elrizo.gospel.Audio308004.PlaylistManager.broadcast.PLAYLIST_SAVED for n = 308004.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.elrizo.gospel.Audio" + n + ".PlaylistManager.broadcast." + b);
        }
        // An intent's categories must all be in the filter for it to match, so this admits
        // broadcasts that carry CATEGORY_DEFAULT; broadcasts with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Explicit intent: the component is pm, and the action names screen n's manager action,
        // e.g. com.elrizo.gospel.Audio308004.PlaylistManager.action.LOAD.
        Intent intent = new Intent("com.elrizo.gospel.Audio" + n + ".PlaylistManager.action." + a, null, app, pm);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // create() and then startCommand with flags 0 and start id 1 deliver the intent; the
        // returned instance lets a test send further commands, as the cancel test does with start
        // id 2.
        return Robolectric.buildService(pm, intent).create().startCommand(0, 1).get();
    }

    private Intent await(String broadcast) throws InterruptedException {
        // Polls every 20 ms for at most 5 seconds; each round idles the main looper so queued
        // broadcasts reach the receivers before the list is searched.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : received) {
                if (i.getAction().endsWith(".broadcast." + broadcast)) {
                    // Removing the match means a later await for the same name needs a new
                    // broadcast.
                    received.remove(i);
                    return i;
                }
            }
        }
        // On timeout the failure message lists whatever did arrive, which shows a wrong name or
        // status at once.
        fail("no broadcast " + broadcast + ", got " + received);
        return null;
    }

    /** The EXPAND extras of screen n, as in its expandPlaylist(). */
    private Intent expandExtras(String n) {
        android.content.res.Resources r = app.getResources();
        // Arrays are looked up by full resource name, e.g.
        // com.elrizo.gospel:array/Audio307954_track_files; getIdentifier gives 0 when no such
        // array exists.
        String p = "com.elrizo.gospel:array/Audio" + n + "_track_";
        Intent e = new Intent();
        e.putExtra(X + "FILES_RES_ID", r.getIdentifier(p + "files", null, null));
        e.putExtra(X + "TITLES_RES_ID", r.getIdentifier(p + "titles", null, null));
        e.putExtra(X + "DESCRIPTIONS_RES_ID", r.getIdentifier(p + "descriptions", null, null));
        e.putExtra(X + "TRACK_TYPES_RES_ID", r.getIdentifier(p + "types", null, null));
        e.putExtra(X + "FILENAME", "Audio" + n + "_playlist.json");
        // With this set, the tests expect PLAYLIST_SAVED to follow PLAYLIST_EXPANDED.
        e.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return e;
    }

    /**
     * A playlist with only its path set and no tracks, given to a manager as its current playlist
     * before EXPAND or SAVE.
     */
    private static Playlist settingsOnly(String n) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.path = "Audio" + n + "/playlist_790403_695047_" + n;
        return builder.build();
    }

    /**
     * Extras for SAVE and LOAD: the file name and the maximum age in milliseconds, which the tests
     * leave at 0 for SAVE.
     */
    private static Intent fileExtras(String file, long maxAge) {
        return new Intent().putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandFetchesTheM3uFromTheHostAndSaves() throws Exception {
        // The host serves stubs/host/media on port 8765, the port the expected track URLs name.
        host = MediaHost.start(8765, new File("stubs/host/media"));
        Audio307954_PlaylistManager.setCurrentPlaylist(settingsOnly("307954"));
        start(Audio307954_PlaylistManager.class, "307954", "EXPAND", expandExtras("307954"));

        // Expects EXPANDED with the playlist's path as its id, then SAVED with the file name from
        // the extras, then three tracks: a remote file from the host at index 1 and a live one at
        // index 2, with the folder unchanged from settingsOnly.
        assertEquals("Audio307954/playlist_790403_695047_307954", await("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("Audio307954_playlist.json", await("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        Playlist p = Audio307954_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, p.size());
        assertEquals("http://localhost:8765/audio/one.wav", p.urlAt(0));
        assertEquals("two", p.getItem(1).title);
        assertTrue(p.getItem(1).isRemote() && p.getItem(2).type.isLive());
        assertEquals("Audio307954/playlist_790403_695047_307954", p.folder);
        assertTrue(new File(app.getFilesDir(), "Audio307954_playlist.json").isFile());
    }

    @Test
    public void loadOfAFreshFileGivesTheSavedTracks() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio308004/playlist_790403_695047_308004";
        // The saved playlist comes from screen 308004's resource arrays, so its first track is
        // expected to be the Silence asset.
        Playlist saved = builder.addTracks(app, R.array.Audio308004_track_files, R.array.Audio308004_track_titles,
                R.array.Audio308004_track_descriptions, R.array.Audio308004_track_types).build();
        Audio308004_PlaylistManager.setPlaylist(saved);
        // SAVE has to finish before LOAD reads the file, hence the await between them.
        start(Audio308004_PlaylistManager.class, "308004", "SAVE", fileExtras("Audio308004_playlist.json", 0));
        await("PLAYLIST_SAVED");

        // 86400000 ms is 24 h, far more than the milliseconds since the save, so the file counts
        // as fresh.
        start(Audio308004_PlaylistManager.class, "308004", "LOAD", fileExtras("Audio308004_playlist.json", 86400000L));
        assertEquals("Audio308004_playlist.json", await("PLAYLIST_LOADED").getStringExtra(X + "FILENAME"));
        Playlist loaded = Audio308004_PlaylistManager.getPlaylist();
        // LOAD must replace the manager's playlist with a new object that matches the saved one in
        // tracks and in order.
        assertNotSame(saved, loaded);
        assertTrue(loaded.matches(saved) && loaded.hasSameOrder(saved));
        assertEquals("Silence", loaded.getItem(0).title);
        assertTrue(loaded.getItem(0).isAsset());
    }

    @Test
    public void loadOfAMissingOrStaleFileIsNotLoaded() throws Exception {
        // Nothing has saved this file in this test, so the expected status is NOT_FOUND.
        start(Audio307953_PlaylistManager.class, "307953", "LOAD", fileExtras("Audio307953_playlist.json", 86400000L));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        Audio307955_PlaylistManager.setCurrentPlaylist(settingsOnly("307955"));
        start(Audio307955_PlaylistManager.class, "307955", "SAVE", fileExtras("Audio307955_playlist.json", 0));
        await("PLAYLIST_SAVED");
        // The 5 ms pause makes the file older than the 1 ms maximum age given to LOAD: its age is
        // at least 5 ms, which exceeds 1 ms, so the status is STALE.
        Thread.sleep(5);
        start(Audio307955_PlaylistManager.class, "307955", "LOAD", fileExtras("Audio307955_playlist.json", 1));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelDuringExpandEndsCancelled() throws Exception {
        // A server that takes the connection but never answers holds the M3U fetch open.
        try (ServerSocket silent = new ServerSocket(8765, 5, InetAddress.getByName("localhost"))) {
            Audio308000_PlaylistManager.setPlaylist(settingsOnly("308000"));
            Service pm = start(Audio308000_PlaylistManager.class, "308000", "EXPAND", expandExtras("308000"));
            // Waits up to 100 rounds of 20 ms, about 2 s, for the manager to report EXPANDING; the
            // further 200 ms gives the fetch time to block on the socket that never answers.
            for (int i = 0; i < 100 && Audio308000_PlaylistManager.getStatus(pm) != PlaylistStatus.EXPANDING; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(200);
            // CANCEL goes to the same service instance with start id 2.
            pm.onStartCommand(new Intent("com.elrizo.gospel.Audio308000.PlaylistManager.action.CANCEL", null, app,
                    Audio308000_PlaylistManager.class), 0, 2);
            // The expected outcome is an ERROR with status CANCELLED_EXPANDING, not an error from
            // the blocked fetch.
            assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(X + "STATUS"));
        }
    }

    @Test
    public void anExpandThatMeetsACancelIsReportedCancelledOnce() throws Exception {
        // Every manager gets a track-less playlist first; 308000 and 308004 take it through
        // setPlaylist, the others through setCurrentPlaylist.
        Audio307953_PlaylistManager.setCurrentPlaylist(settingsOnly("307953"));
        Audio307954_PlaylistManager.setCurrentPlaylist(settingsOnly("307954"));
        Audio307955_PlaylistManager.setCurrentPlaylist(settingsOnly("307955"));
        Audio307956_PlaylistManager.setCurrentPlaylist(settingsOnly("307956"));
        Audio308000_PlaylistManager.setPlaylist(settingsOnly("308000"));
        Audio308004_PlaylistManager.setPlaylist(settingsOnly("308004"));
        // onHandleIntent is protected in IntentService, so it is reached by reflection and runs on
        // the test thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Class<? extends Service> pm : Arrays.asList(Audio307953_PlaylistManager.class, Audio307954_PlaylistManager.class,
                Audio307955_PlaylistManager.class, Audio307956_PlaylistManager.class, Audio308000_PlaylistManager.class,
                Audio308004_PlaylistManager.class)) {
            // The six digits after "Audio" in the class name, e.g. Audio307953_PlaylistManager
            // gives 307953.
            String n = pm.getSimpleName().substring(5, 11);
            // The cancel comes in while the worker has taken the EXPAND but not yet reached its check.
            Service service = start(pm, n, "CANCEL", null);
            // EXPAND is handled directly, outside the service's start queue, so it runs after the
            // CANCEL that start() already delivered.
            handle.invoke(service, new Intent("com.elrizo.gospel.Audio" + n + ".PlaylistManager.action.EXPAND").putExtras(expandExtras(n)));

            // The message n names the manager whose check failed.
            assertEquals(n, "CANCELLED_EXPANDING", await("ERROR").getStringExtra(X + "STATUS"));
            // A further idle delivers anything still queued; the list must then be empty, so
            // exactly one broadcast came and no EXPANDED or SAVED followed the cancel.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(n + " " + received, received.isEmpty());
        }
    }

    @Test
    public void expandWithTheHostDownIsAnError() throws Exception {
        Audio307956_PlaylistManager.setCurrentPlaylist(settingsOnly("307956"));
        // No host is started, so nothing listens on port 8765 and the fetch cannot connect.
        start(Audio307956_PlaylistManager.class, "307956", "EXPAND", expandExtras("307956"));
        Intent error = await("ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(X + "STATUS"));
        // The ERROR still carries the playlist's path as its id, and no file may be written after
        // a failed expand.
        assertEquals("Audio307956/playlist_790403_695047_307956", error.getStringExtra(X + "PLAYLIST_ID"));
        assertFalse(new File(app.getFilesDir(), "Audio307956_playlist.json").exists());
    }

    @Test
    public void onlyAListWithAPlaylistTrackIsExpandable() {
        // Screen 308000's arrays are expected to be expandable and 307953's not; the types array
        // comes first, then the files.
        assertTrue(Playlist.isExpandable(app, R.array.Audio308000_track_types, R.array.Audio308000_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio307953_track_types, R.array.Audio307953_track_files));
    }
}

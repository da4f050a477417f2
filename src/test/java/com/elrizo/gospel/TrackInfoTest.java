/*
 * Runs the tasks that gather track information, and the ringtone service, under Robolectric.
 * MetadataTask gets a stream URL and its result is checked against what the serving host reports.
 * AssetInfoTask and RemoteInfoTask read tags that were first loaded into Robolectric's
 * MediaMetadataRetriever shadow for each data source. Results go to one of two listeners that
 * append to results, and finish() runs the main looper until a task is done, so the list is read
 * only after delivery. SetRingtoneService is run synchronously and must broadcast once and copy
 * the track into the media store.
 */
package com.elrizo.gospel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.elrizo.gospel.host.MediaHost;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Port 8765 matches the port MediaHost.start is given in these tests.
     */
    private static final String HOST = "http://localhost:8765";
    /**
     * Asset folder holding silence.wav, also passed to SetRingtoneService as the track's folder.
     */
    private static final String FOLDER = "Audio307953/playlist_790403_695047_307953";

    private MediaHost host;
    /**
     * Filled by the listeners in delivery order; holds DownloadResult or TrackInfo objects, or
     * null.
     */
    private final List<Object> results = new ArrayList<>();

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    /** Runs the main looper until the task has finished (delivered or cancelled). */
    private void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s; each idle lets the task's finishing message run
        // on the main looper, which is where its status becomes FINISHED and its listener is
        // called.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    /**
     * Plain listener: every result, including null, is appended as it comes.
     */
    private final TrackInfoTask.Listener simple = new TrackInfoTask.Listener() {
        @Override
        public void onResult(DownloadResult result) {
            results.add(result);
        }
    };

    /**
     * Tag listener: appends each TrackInfo it gets.
     */
    private final TrackInfoListener tags = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    @Test
    public void streamStatisticsOfTheMediaHostArriveAsDownloadResult() throws Exception {
        host = MediaHost.start(8765, new File("stubs/host/media"));
        // Opening /stream and reading its first 64 bytes makes the host count one listener before
        // the task runs, so its statistics line reads 1,1,1,32,1,bitrate,title: current, status,
        // peak, max, unique, bitrate and title.
        InputStream listener = new URL(HOST + "/stream").openStream();
        try {
            listener.read(new byte[64]);
            MetadataTask task = new MetadataTask(simple);
            task.execute(HOST + "/stream");
            finish(task);
        } finally {
            // Closing in finally makes the host's next write to this listener fail, which ends its
            // stream loop and lowers its count.
            listener.close();
        }
        DownloadResult stats = (DownloadResult) results.get(0);
        assertEquals(1, stats.status);
        assertEquals(1, stats.currentListeners);
        assertEquals(1, stats.uniqueListeners);
        assertEquals(1, stats.peakListeners);
        assertEquals(32, stats.maxListeners);
        assertTrue(stats.bitrate > 0);
        assertEquals("one", stats.getSongTitle());
    }

    @Test
    public void htmlThatIsNoStatisticsLineReportsItsCodeAndTheStreamUrlThenNoMetadata() throws Exception {
        final String page = "<html><body><h1>Station offline</h1></body></html>";
        // Port 0 lets the system pick a free port; the handler answers every path with the same
        // 200 HTML page, which holds no statistics line.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final List<Object> error = new ArrayList<>();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
        try {
            MetadataTask task = new MetadataTask(new MetadataTask.PlaylistSaveListener() {
                @Override
                public void onMetadata(DownloadResult result) {
                    results.add(result);
                }

                @Override
                public void onMetadataError(String url, int code) {
                    error.add(url);
                    error.add(code);
                    // Recording results.size() at this point proves the error came before any
                    // onMetadata call.
                    error.add(results.size());
                }
            });
            task.execute(stream);
            finish(task);
        } finally {
            server.stop(0);
        }
        assertEquals(stream, error.get(0));
        // Code -1 is expected even though the page was served with 200, followed by a single
        // onMetadata call with null.
        assertEquals(-1, error.get(1));
        assertEquals(0, error.get(2));
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void aStoppedHostReportsFailure() throws Exception {
        // Starting and stopping at once leaves nothing listening on 8765, so the fetch cannot
        // connect.
        MediaHost.start(8765, new File("stubs/host/media")).stop();
        MetadataTask task = new MetadataTask(simple);
        task.execute(HOST + "/stream");
        finish(task);
        // A failed fetch is still delivered exactly once, as null.
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void nothingArrivesAfterCancel() throws Exception {
        host = MediaHost.start(8765, new File("stubs/host/media"));
        MetadataTask task = new MetadataTask(simple);
        task.execute(HOST + "/stream");
        // The statistics are fetched and queued for the main thread, which has not run yet.
        Thread.sleep(1000);
        // After a cancel, AsyncTask calls onCancelled instead of onPostExecute when the result
        // reaches the main thread, so no listener may be called.
        task.cancel(true);
        finish(task);
        assertTrue(results.isEmpty());
    }

    @Test
    public void anAssetsTagsArriveAsTrackInfo() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/silence.wav");
        // The shadow keys metadata by data source, here the asset's descriptor, offset and length,
        // so these tags are seen only by a retriever set to that same range.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AssetInfoTask task = new AssetInfoTask(tags);
        task.execute(file);
        finish(task);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Choir", info.artist);
        assertEquals("Hymns", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void aRemoteFilesTagsArriveAsTrackInfo() throws Exception {
        String url = HOST + "/audio/one.wav";
        // For a URL the key is the URL string; no album is registered, so album must come back
        // null.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        RemoteInfoTask task = new RemoteInfoTask(tags);
        task.execute(url);
        finish(task);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Singer", info.artist);
        assertNull(info.album);
        assertEquals("2001", info.year);
    }

    @Test
    public void aSimpleListenerGetsEmptyForTagsAndNullForAnUnreadableFile() throws Exception {
        String bad = HOST + "/audio/missing.wav";
        // A retriever given this URL throws IllegalArgumentException, which the test treats as an
        // unreadable file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        RemoteInfoTask good = new RemoteInfoTask(simple);
        good.execute(HOST + "/audio/one.wav");
        finish(good);
        RemoteInfoTask failing = new RemoteInfoTask(simple);
        failing.execute(bad);
        finish(failing);
        // A tag task with a plain listener is expected to deliver the shared
        // DownloadResult.empty() instance for a readable file and null for one that fails;
        // finish() between the tasks fixes their order in results.
        assertSame(DownloadResult.empty(), results.get(0));
        assertNull(results.get(1));
    }

    private Intent ringtoneIntent(AudioItem item, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra("com.elrizo.gospel.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.elrizo.gospel.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.elrizo.gospel.SetRingtoneService.RINGTONE_TYPE", type);
        return intent;
    }

    private String setRingtone(AudioItem item, int type) {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first makes the single broadcast counted this run's own.
        shadowOf(app).clearBroadcastIntents();
        // handleIntent runs onHandleIntent synchronously, so the broadcast is already recorded
        // when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, ringtoneIntent(item, type)).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
        return sent.get(0).getAction();
    }

    @Test
    public void setRingtoneServiceSetsEachDefaultSound() throws Exception {
        // The host must run because the alarm case copies two.wav from it.
        host = MediaHost.start(8765, new File("stubs/host/media"));
        AudioItem asset = new AudioItem("silence.wav", "Silence", "", AudioItem.TrackType.ASSET);
        AudioItem remote = new AudioItem(HOST + "/audio/two.wav", "Two", "", AudioItem.TrackType.REMOTE);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        Application app = RuntimeEnvironment.getApplication();
        for (int type : types) {
            // Ringtone and notification take the silence.wav asset, and the alarm takes the remote
            // two.wav.
            AudioItem item = (type == RingtoneManager.TYPE_ALARM) ? remote : asset;
            assertEquals("com.elrizo.gospel.SetRingtoneService.RINGTONE_SET", setRingtone(item, type));
            // The default sound is the copy in the media store, byte for byte the track.
            InputStream copy = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type));
            InputStream track = (item == remote) ? new URL(remote.uri).openStream() : app.getAssets().open(FOLDER + "/silence.wav");
            // readAll reads each stream to the end and closes it, so the bytes are compared whole.
            assertArrayEquals(readAll(track), readAll(copy));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KiB at a time until read returns -1; the stream is closed in finally even if
            // a read throws.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Test
    public void setRingtoneServiceWithAMissingFileBroadcastsError() {
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
        // A track that cannot be opened is expected to end in ERROR and to leave the default
        // ringtone unset.
        assertEquals("com.elrizo.gospel.SetRingtoneService.ERROR", setRingtone(missing, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }
}

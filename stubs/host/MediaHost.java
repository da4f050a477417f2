/*
 * STAND-IN for the web/streaming server that the app's track URLs point at (http://localhost:8765/...).
 * It is not part of the app. A small HTTP server (JDK com.sun.net.httpserver only) that serves, from one folder:
 *   /audio/<file>  a real audio file of the folder
 *   /list.m3u      an M3U list of the folder's audio files (entries point back at /audio/ on this host)
 *   /stream        a live stream: a WAV stream that loops the folder's WAV files' sound, paced in real time
 *   .../7.html     Shoutcast statistics "current,status,peak,max,unique,bitrate,title", computed from the
 *                  listeners of /stream, as <html><body>line</body></html>
 * Run by hand:  java stubs/host/MediaHost.java [port] [folder]   (defaults: 8765, stubs/host/media)
 * In tests:     MediaHost host = MediaHost.start(8765, folder); ... host.stop();
 */
package com.elrizo.gospel.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class MediaHost {
    static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private int current, peak;
    private final Set<String> unique = ConcurrentHashMap.newKeySet();
    private volatile String nowPlaying = "";
    private volatile int bitrate;

    private MediaHost(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "MediaHost");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static MediaHost start(int port, File folder) throws IOException {
        MediaHost host = new MediaHost(port, folder);
        host.server.start();
        return host;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/host/media");
        start(port, folder);
        System.out.println("Media host on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/7.html")) {
                stats(ex);
            } else if (path.equals("/list.m3u")) {
                list(ex);
            } else if (path.equals("/stream")) {
                stream(ex);
            } else if (path.startsWith("/audio/") && audioFile(path.substring(7)) != null) {
                File f = audioFile(path.substring(7));
                ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
                ex.sendResponseHeaders(200, f.length());
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(f.toPath(), out);
                }
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } finally {
            ex.close();
        }
    }

    /** The folder's audio files, by name. */
    private List<File> audioFiles() {
        File[] files = folder.listFiles(f -> f.isFile() && contentType(f.getName()) != null);
        List<File> list = new ArrayList<>(files != null ? Arrays.asList(files) : new ArrayList<>());
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    private File audioFile(String name) {
        for (File f : audioFiles()) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".m4a")) return "audio/mp4";
        return null;
    }

    private static String title(File f) {
        String n = f.getName();
        return n.substring(0, n.lastIndexOf('.'));
    }

    private void list(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + server.getAddress().getPort();
        }
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (File f : audioFiles()) {
            long seconds = -1;
            try (AudioInputStream in = AudioSystem.getAudioInputStream(f)) {
                seconds = Math.round(in.getFrameLength() / in.getFormat().getFrameRate());
            } catch (Exception e) {
                // not a format the JDK reads: length unknown
            }
            m3u.append("#EXTINF:").append(seconds).append(',').append(title(f)).append('\n');
            m3u.append("http://").append(host).append("/audio/").append(f.getName()).append('\n');
        }
        send(ex, 200, "audio/x-mpegurl", m3u.toString());
    }

    private void stats(HttpExchange ex) throws IOException {
        int cur, pk;
        synchronized (this) {
            cur = current;
            pk = peak;
        }
        int status = streamable().isEmpty() ? 0 : 1;
        String title = nowPlaying.isEmpty() && status == 1 ? title(streamable().get(0)) : nowPlaying;
        String line = cur + "," + status + "," + pk + "," + MAX_LISTENERS + "," + unique.size() + ","
                + bitrate() + "," + title;
        send(ex, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    /** The WAV files of the folder that share the first one's format: what the stream plays. */
    private List<File> streamable() {
        List<File> out = new ArrayList<>();
        AudioFormat first = null;
        for (File f : audioFiles()) {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(f)) {
                if (first == null) {
                    first = in.getFormat();
                }
                if (in.getFormat().matches(first)) {
                    out.add(f);
                }
            } catch (Exception e) {
                // not a sound file the stream can play
            }
        }
        return out;
    }

    /** kbit/s of the stream's sound, 0 when there is nothing to stream. */
    private int bitrate() {
        List<File> files = streamable();
        if (files.isEmpty()) {
            return 0;
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(files.get(0))) {
            AudioFormat f = in.getFormat();
            return Math.round(f.getFrameRate() * f.getFrameSize() * 8 / 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    private void stream(HttpExchange ex) throws IOException {
        List<File> files = streamable();
        if (files.isEmpty()) {
            send(ex, 503, "text/plain", "Nothing to stream");
            return;
        }
        synchronized (this) {
            if (current >= MAX_LISTENERS) {
                send(ex, 503, "text/plain", "Server full");
                return;
            }
            current++;
            peak = Math.max(peak, current);
        }
        unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            boolean header = true;
            while (true) {
                for (File f : files) {
                    try (AudioInputStream in = AudioSystem.getAudioInputStream(f)) {
                        AudioFormat format = in.getFormat();
                        if (header) {
                            out.write(wavHeader(format));
                            header = false;
                        }
                        nowPlaying = title(f);
                        int perTenth = Math.max(format.getFrameSize(),
                                Math.round(format.getFrameRate() / 10) * format.getFrameSize());
                        byte[] buf = new byte[perTenth];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            out.flush();
                            Thread.sleep(100);
                        }
                    } catch (javax.sound.sampled.UnsupportedAudioFileException e) {
                        // dropped from the folder's sound since the stream began
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the host stops
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    /** A WAV header for an endless stream (the sizes say "as long as possible"). */
    private static byte[] wavHeader(AudioFormat f) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) f.getChannels()).putInt((int) f.getSampleRate())
                .putInt((int) (f.getFrameRate() * f.getFrameSize())).putShort((short) f.getFrameSize())
                .putShort((short) f.getSampleSizeInBits());
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return b.array();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

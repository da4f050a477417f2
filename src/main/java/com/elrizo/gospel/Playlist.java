/*
 * Holds an ordered list of AudioItems with a current index (-1 for none), repeat and shuffle
 * modes, and descriptive header strings. previous() and next() move the index according to
 * repeatMode; AudioService then loads the new current track. PlaylistBuilder turns parallel
 * resource arrays into a Playlist, fetching M3U lists over HTTP for `playlist` tracks, and can be
 * cancelled from another thread. PlaylistLoader writes a Playlist to a private app file as JSON
 * and reads it back. Tracks are compared with AudioItem.matches, lists by their id.
 */
package com.elrizo.gospel;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, shuffle and repeat modes and some header fields. The
 * screens build it from their four resource arrays; the playlist managers expand, save and load it.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The identity of the list. */
    public String id;
    /** The asset prefix: asset tracks live under assets/folder/. */
    public String folder;
    public String name, title, subtitle, description, creator, imageUrl, version, artist, album,
            location, category, language, sourceUrl, created;
    /** The owning activity class. */
    public String className;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Saved and restored with the list; nothing in Playlist changes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * There is no public add: only the nested builder and loader fill this field, directly.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Starts at -1, so a new list has no current track until one is set.
     */
    private int currentIndex = -1;

    /** True when the arrays hold a `playlist` track, which must go through the manager's EXPAND. */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        // Only typesArr is read: a single type that parses to PLAYLIST makes the whole list need
        // expansion.
        for (String type : context.getResources().getStringArray(typesArr)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before lists are reconciled; nothing needs preparing. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        // Bounds-checked, so -1 gives null instead of an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 = none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked: any int is stored, and getCurrentItem then gives null for an
        // out-of-range value.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return isValidIndex(index) && index == currentIndex;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** -1 = not found. */
    public int indexOf(AudioItem item) {
        // The first match wins when the list holds duplicates; matching uses AudioItem.matches,
        // not equals.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 = not found. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, and items whose uri is null are never equal to a given
            // one.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist (same id); null gives false. */
    public boolean matches(Playlist other) {
        // Two lists whose ids are both null count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** Equal lists: same playlist, same tracks in the same order and the same current index. */
    public boolean isEqualTo(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // Header fields and the shuffle and repeat modes are not compared, so lists differing only
        // in those are equal.
        return matches(other) && hasSameOrder(other) && currentIndex == other.currentIndex;
    }

    public boolean hasSameOrder(Playlist other) {
        // Lists of different sizes differ without any item being compared.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the tracks in random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Shuffles in place; the current index then follows the first item equal to the old
        // current one.
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Back one track; before the first track it wraps only when repeating all tracks. */
    public void previous() {
        // Empty list: -1. At index 0 or -1 the index moves to the last track when repeating all,
        // else to 0. Example with 3 tracks at 0: ALL_TRACKS gives 2, OFF gives 0, so the first
        // track restarts.
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
    }

    /** On one track; after the last track it wraps when repeating all tracks, else gives -1. */
    public void next(AdvanceReason reason) {
        // Example with 3 tracks at index 2: ALL_TRACKS wraps to 0, otherwise -1. From -1 the next
        // index is 0.
        int index = currentIndex + 1;
        if (index >= items.size()) {
            index = (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) ? 0 : -1;
        }
        currentIndex = index;
    }

    /**
     * Builds a Playlist from track arrays. build() expands every `playlist` track by fetching its
     * M3U list over HTTP, so on a screen only lists without such tracks are built directly.
     */
    public static class PlaylistBuilder {
        /** Becomes the id and the folder of the built list. */
        public String path;
        public String name, title, subtitle, description, creator, imageUrl, version, artist, album,
                location, category, language, sourceUrl, created;
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * PENDING until build() starts, RUNNING while it runs, and DONE after it, whatever the
         * outcome.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() and the status checks may run on a thread other than the one
         * in build().
         */
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        /**
         * The fetch in progress, published so cancel() can disconnect it from another thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int files, int titles, int descs, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descs), res.getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            // The arrays are parallel: entry i of each makes track i. Only files.length bounds the
            // loop, so the other arrays must be at least as long.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descs[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /** Null when cancelled or when a list could not be fetched. */
        public Playlist build() {
            // Blocks on the network for each `playlist` track, so with such tracks it belongs off
            // the main thread.
            state = RUNNING;
            try {
                Playlist playlist = new Playlist();
                playlist.id = path;
                // path serves as both the id and the asset folder.
                playlist.folder = path;
                playlist.name = name;
                playlist.title = title;
                playlist.subtitle = subtitle;
                playlist.description = description;
                playlist.creator = creator;
                playlist.imageUrl = imageUrl;
                playlist.version = version;
                playlist.artist = artist;
                playlist.album = album;
                playlist.location = location;
                playlist.category = category;
                playlist.language = language;
                playlist.sourceUrl = sourceUrl;
                playlist.created = created;
                playlist.className = className;
                playlist.expandMode = expandMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // Order is kept, and each `playlist` track is replaced in place by its entries:
                // [a, list, b] with list holding x and y gives [a, x, y, b].
                for (AudioItem track : tracks) {
                    // Cancellation is checked between tracks, and a cancel during the last fetch
                    // still discards the finished list.
                    if (cancelled) {
                        return null;
                    }
                    if (track.type == AudioItem.TrackType.PLAYLIST) {
                        expand(track, playlist.items);
                    } else {
                        playlist.items.add(track);
                    }
                }
                return cancelled ? null : playlist;
            } catch (IOException e) {
                // An IOException after cancel() is not printed, since the disconnect in cancel()
                // makes the fetch fail.
                if (!cancelled) {
                    e.printStackTrace();
                }
                return null;
            } finally {
                // DONE is set on every exit, including null returns and exceptions.
                state = DONE;
            }
        }

        /** One `remote` track per M3U entry; the title comes from #EXTINF when given. */
        private void expand(AudioItem list, List<AudioItem> out) throws IOException {
            URL base = new URL(list.uri);
            HttpURLConnection conn = HttpUtils.openConnection(list.uri, null, null, 10000, 10000);
            // Published before anything is sent (getResponseCode connects), so a cancel from here
            // on can cut the fetch.
            connection = conn;
            try {
                // A cancel that came before the connection was published found null, so the flag
                // is checked again.
                if (cancelled) {
                    return;
                }
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // A non-200 answer aborts the whole build, which then returns null.
                    throw new IOException("HTTP " + code + " for " + list.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String entryTitle = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:123,Artist - Song" gives "Artist - Song" to the next
                        // entry; without a comma no title is kept.
                        entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // An entry without a title of its own takes the list track's title; an
                        // EXTINF title applies to one entry only.
                        String title = (entryTitle != null && entryTitle.length() > 0) ? entryTitle : list.title;
                        out.add(new AudioItem(new URL(base, line).toString(), title, list.description,
                                AudioItem.TrackType.REMOTE));
                        entryTitle = null;
                    }
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() finds no connection to act on.
                connection = null;
                conn.disconnect();
            }
        }

        /** May be called from another thread; an open fetch is cut off. */
        public void cancel() {
            // The flag goes first, then the disconnect: build stops at its next check, and a read
            // blocked on the connection fails.
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // A cancelled builder is not pending, even if build() never ran.
            return state == PENDING && !cancelled;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * Saves a Playlist as JSON in the app's files and reads it back with its save time.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile: another thread may set CANCELLED, which load() checks between reads
         * and setState never overwrites.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** The save time (ms). */
        public long lastModified;
        private Playlist playlist;
        /**
         * Set only by a successful load; toPlaylist builds from it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        private void setState(LoadState newState) {
            // CANCELLED is final: later state changes from load or save are ignored.
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        /** Reads the JSON app file; FileNotFoundException when it is missing. */
        public void load(Context context, String file) throws IOException {
            setState(LoadState.LOADING);
            try {
                InputStream in = context.openFileInput(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    // Checked after each 8 KB read; after a cancel the bytes read so far are
                    // dropped and nothing is parsed.
                    while ((n = in.read(buf)) != -1 && !isCancelled()) {
                        bytes.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                // Bad JSON and a missing lastModified key both throw JSONException, which becomes
                // FAILED and an IOException.
                json = new JSONObject(bytes.toString("UTF-8"));
                lastModified = json.getLong("lastModified");
                setState(LoadState.FINISHED);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so a missing file is also marked FAILED
                // before being rethrown.
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /** The loaded list, or null before a successful load. */
        public Playlist toPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                Playlist p = new Playlist();
                p.id = str(json, "id");
                p.folder = str(json, "folder");
                p.name = str(json, "name");
                p.title = str(json, "title");
                p.subtitle = str(json, "subtitle");
                p.description = str(json, "description");
                p.creator = str(json, "creator");
                p.imageUrl = str(json, "imageUrl");
                p.version = str(json, "version");
                p.artist = str(json, "artist");
                p.album = str(json, "album");
                p.location = str(json, "location");
                p.category = str(json, "category");
                p.language = str(json, "language");
                p.sourceUrl = str(json, "sourceUrl");
                p.created = str(json, "created");
                p.className = str(json, "className");
                // Only expandMode is optional. A missing shuffleMode, repeatMode, playerState,
                // tracks or currentIndex makes the whole result null.
                if (json.has("expandMode")) {
                    p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                }
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(str(t, "uri"), str(t, "title"), str(t, "description"),
                            AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = str(t, "artist");
                    item.album = str(t, "album");
                    item.year = str(t, "year");
                    p.items.add(item);
                }
                // Restored as saved, without checking it against the number of tracks.
                p.currentIndex = json.getInt("currentIndex");
                return p;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /** Writes the list as JSON into the app file; its save time becomes lastModified. */
        public void save(Context context, String file) throws IOException {
            setState(LoadState.SAVING);
            try {
                Playlist p = playlist;
                JSONObject o = new JSONObject();
                o.put("id", p.id);
                o.put("folder", p.folder);
                o.put("name", p.name);
                o.put("title", p.title);
                o.put("subtitle", p.subtitle);
                o.put("description", p.description);
                o.put("creator", p.creator);
                o.put("imageUrl", p.imageUrl);
                o.put("version", p.version);
                o.put("artist", p.artist);
                o.put("album", p.album);
                o.put("location", p.location);
                o.put("category", p.category);
                o.put("language", p.language);
                o.put("sourceUrl", p.sourceUrl);
                o.put("created", p.created);
                o.put("className", p.className);
                // put with null removes the key, so a null expandMode or null string field is left
                // out of the file; on load, str() gives null and expandMode keeps AUTOMATIC.
                o.put("expandMode", p.expandMode != null ? p.expandMode.name() : null);
                o.put("shuffleMode", p.shuffleMode.name());
                o.put("repeatMode", p.repeatMode.name());
                o.put("playerState", p.playerState.name());
                o.put("currentIndex", p.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    t.put("description", item.description);
                    t.put("type", item.type.name());
                    tracks.put(t);
                }
                o.put("tracks", tracks);
                // The same timestamp goes into the file and into lastModified, so a later load
                // reports the value this save set.
                long now = System.currentTimeMillis();
                o.put("lastModified", now);
                // MODE_PRIVATE replaces any earlier file of that name and keeps it readable by
                // this app only.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    // The whole text is written at once in UTF-8, the encoding load decodes with.
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                lastModified = now;
                setState(LoadState.FINISHED);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        private static String str(JSONObject o, String key) throws JSONException {
            // Missing keys and JSON null both give null, so optional fields come back as null.
            return (o.has(key) && !o.isNull(key)) ? o.getString(key) : null;
        }
    }
}

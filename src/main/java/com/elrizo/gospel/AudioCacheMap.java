package com.elrizo.gospel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.elrizo.gospel.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: track URI to CacheItem. Status changes go to the listener. Downloaded files
 * live in the "audio_cache" folder of the app's storage.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private Listener listener;

    public AudioCacheMap() {
    }

    private CacheItem obtain(String path) {
        CacheItem item = items.get(path);
        if (item == null) {
            item = new CacheItem();
            items.put(path, item);
        }
        return item;
    }

    @Override
    public boolean contains(String path) {
        return items.containsKey(path);
    }

    @Override
    public boolean isCached(String path) {
        CacheItem item = items.get(path);
        return item != null && item.downloaded;
    }

    @Override
    public void setStatus(String path, CacheState status) {
        obtain(path).state = status;
        if (listener != null)
            listener.onStatusChanged(path, status);
    }

    @Override
    public CacheState getStatus(String path) {
        CacheItem item = items.get(path);
        return (item != null) ? item.state : CacheState.NONE;
    }

    @Override
    public String getFilePath(String path) {
        CacheItem item = items.get(path);
        return (item != null) ? item.path : "";
    }

    @Override
    public void setFilePath(String path, String file) {
        obtain(path).path = file;
    }

    @Override
    public String getFileName(String path) {
        return new File(getFilePath(path)).getName();
    }

    @Override
    public CacheItem getItem(String path) {
        CacheItem item = items.get(path);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public void setDownloaded(String path, boolean downloaded) {
        obtain(path).downloaded = downloaded;
    }

    @Override
    public void setProgress(String path, int progress) {
        obtain(path).progress = progress;
    }

    @Override
    public void setProgressStatus(String path, int progress, CacheState status) {
        setProgress(path, progress);
        setStatus(path, status);
    }

    /**
     * A file in the cache folder that does not exist yet, named after the URI's hash and keeping
     * its extension.
     */
    @Override
    public String generatePath(String uri) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri);
        ext = (ext != null && ext.length() > 0) ? "." + ext : "";
        String name = Integer.toHexString(uri.hashCode());
        File file = new File(getCachePath(), name + ext);
        for (int i = 1; file.exists(); i++)
            file = new File(getCachePath(), name + "-" + i + ext);
        return file.getAbsolutePath();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public String getCachePath() {
        Context context = AndromoApplication.getAppContext();
        return new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * The file form used by AudioCacheSaver and read back by AudioCacheLoader.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.obtain(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                item.state = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {

        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.obtain(in.readString());
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
                item.state = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

package com.elrizo.gospel;

import com.elrizo.gospel.CacheItem.CacheState;

/**
 * The audio cache as its users see it: a map from track URI to the cached file and its status.
 */
public interface AudioCacheStore {

    interface Listener {
        void onStatusChanged(String path, CacheState status);
    }

    boolean contains(String path);

    boolean isCached(String path);

    void setStatus(String path, CacheState status);

    CacheState getStatus(String path);

    String getFilePath(String path);

    void setFilePath(String path, String file);

    String getFileName(String path);

    CacheItem getItem(String path);

    void setDownloaded(String path, boolean downloaded);

    void setProgress(String path, int progress);

    void setProgressStatus(String path, int progress, CacheState status);

    String generatePath(String uri);

    void setListener(Listener listener);

    String getCachePath();
}

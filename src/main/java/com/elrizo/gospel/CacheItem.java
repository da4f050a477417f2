/*
 * Holds one track's cache entry as plain public fields: the file path, whether the file is
 * present, a CacheState for display and a progress value. empty() makes a new item on every call,
 * so changing it affects no stored entry.
 */
package com.elrizo.gospel;

/**
 * One entry of the audio cache: where the downloaded file lives, whether it is there, and the
 * download or playback status shown for the track.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String path = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A fresh item that belongs to no map, for URIs the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

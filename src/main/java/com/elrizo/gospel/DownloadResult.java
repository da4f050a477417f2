/*
 * Holds a live stream's statistics as integer fields plus the song title, filled in by
 * MetadataTask's parser. EMPTY is one shared instance with all counts 0, so callers test for it
 * with == rather than by field values.
 */
package com.elrizo.gospel;

/**
 * The statistics of a live stream, from the server's /7.html line
 * "current,status,peak,max,unique,bitrate,title". empty() is compared by identity and means no
 * statistics.
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    /** Non-zero = the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The current song title; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}

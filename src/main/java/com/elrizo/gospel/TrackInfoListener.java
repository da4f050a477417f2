/*
 * Implemented by callers that want artist, album and year rather than a DownloadResult.
 */
package com.elrizo.gospel;

/** Rich tag callback of AssetInfoTask and RemoteInfoTask; the argument is null on failure. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}

/*
 * Shared tag reading and result delivery for the track-info tasks. Subclasses open a
 * MediaMetadataRetriever in doInBackground, call readTags and then release, and pass the returned
 * Object to deliverTags in onPostExecute.
 */
package com.elrizo.gospel;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups. Results arrive on the main thread through onPostExecute, which
 * AsyncTask skips once the task is cancelled, so nothing arrives after cancel(true).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Simple callback: null = failed; DownloadResult.empty() = no stream statistics. */
    public interface Listener {
        void onResult(DownloadResult result);
    }

    /**
     * May be null when a subclass reports to a TrackInfoListener instead.
     */
    final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** Artist, album and year of a retriever that has opened its source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // release is declared to throw IOException, so the checked exception has to be caught
        // here.
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }

    /** Hands the tags of AssetInfoTask or RemoteInfoTask to whichever callback was given. */
    static void deliverTags(Listener listener, TrackInfoListener tagListener, Object result) {
        // tagListener wins when both are set. The simple listener learns only success or failure:
        // any non-null result, even one whose tags are all null, becomes DownloadResult.empty().
        if (tagListener != null) {
            tagListener.onTrackInfo((TrackInfo) result);
        } else if (listener != null) {
            listener.onResult((result != null) ? DownloadResult.empty() : null);
        }
    }
}

/*
 * Opens a URL with MediaMetadataRetriever off the main thread, reads artist, album and year
 * through the base class, and hands them to whichever of its two callbacks it was built with.
 */
package com.elrizo.gospel;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file on a web server. */
public class RemoteInfoTask extends TrackInfoTask<String> {
    /**
     * Null when built with the simple Listener; deliverTags then reports to that one instead.
     */
    private final TrackInfoListener tagListener;

    public RemoteInfoTask(Listener listener) {
        super(listener);
        this.tagListener = null;
    }

    public RemoteInfoTask(TrackInfoListener tagListener) {
        super(null);
        this.tagListener = tagListener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The two-argument form is the one that accepts http URLs.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // The release in finally runs after readTags has copied the tags, on success and on
            // failure alike.
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The file cannot be reached or read: no tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverTags(listener, tagListener, result);
    }
}

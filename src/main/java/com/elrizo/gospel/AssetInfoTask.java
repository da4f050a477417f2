package com.elrizo.gospel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an APK asset; the task closes the descriptor it is given. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoListener tagListener;

    public AssetInfoTask(Listener listener) {
        super(listener);
        this.tagListener = null;
    }

    public AssetInfoTask(TrackInfoListener tagListener) {
        super(null);
        this.tagListener = tagListener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever cannot read this file: no tags.
            return null;
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverTags(listener, tagListener, result);
    }
}

package com.elrizo.gospel;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved by AudioCacheSaver from the app file FILENAME and broadcasts LOADED with
 * FILENAME and AUDIO_CACHE, or CANCELLED or ERROR with FILENAME. A file that does not exist yet
 * loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.elrizo.gospel.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.elrizo.gospel.extra.AUDIO_CACHE";
    public static final String BROADCAST_LOADED = "com.elrizo.gospel.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.elrizo.gospel.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.elrizo.gospel.AudioCacheLoader.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;

        if (fileName != null && fileName.length() > 0) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        if (cache == null) {
            broadcastIntent.setAction(BROADCAST_ERROR);
        } else if (cancelled) {
            broadcastIntent.setAction(BROADCAST_CANCELLED);
        } else {
            broadcastIntent.setAction(BROADCAST_LOADED);
            broadcastIntent.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }
}

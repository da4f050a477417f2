package com.elrizo.gospel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME and broadcasts SAVED, CANCELLED or ERROR
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.elrizo.gospel.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.elrizo.gospel.extra.AUDIO_CACHE";
    public static final String BROADCAST_SAVED = "com.elrizo.gospel.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.elrizo.gospel.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.elrizo.gospel.AudioCacheSaver.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String action = BROADCAST_ERROR;

        if (fileName != null && fileName.length() > 0 && cache != null) {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(fileName, Context.MODE_PRIVATE)));
                try {
                    cache.write(out);
                } finally {
                    out.close();
                }
                action = cancelled ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }
}

/*
 * Runs on the IntentService worker thread. It reads the track, folder and sound type from the
 * intent's extras, then streams the bytes from the app's assets or over HTTP into the shared
 * folder for that type. The copy is registered in the media store and made the default for that
 * type. Every intent ends in exactly one broadcast: both setRingtone's false results and its
 * thrown errors become ERROR.
 */
package com.elrizo.gospel;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Copies a non-live track (an asset under the playlist folder, or a remote file) to external
 * storage, registers it in the media store and sets it as the default ringtone, notification or
 * alarm sound. Broadcasts RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The same prefix also builds the extra keys AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE that
     * callers must use.
     */
    private static final String PREFIX = "com.elrizo.gospel.SetRingtoneService.";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set;
        // IOException and runtime failures from any step end as ERROR, the same as a false return;
        // nothing escapes the worker.
        try {
            set = setRingtone(intent);
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        // Receivers match only if their filter also lists CATEGORY_DEFAULT, because every category
        // on an intent must appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private boolean setRingtone(Intent intent) throws IOException {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the sound becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        if ((item == null) || (item.uri == null) || item.type.isLive()) {
            return false;
        }
        // Assets use the last part of their relative path, e.g. sounds/bell.mp3 gives bell.mp3.
        // Remote files use the URL's last path segment, which is null for a URL with no path.
        String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            return false;
        }

        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }

        // Assets live under the playlist folder when one is set, as in the screens.
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
        } else {
            connection = HttpUtils.openConnection(item.uri, null, null, 15000, 15000);
            // Any status other than 200 gives up before a byte is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return false;
            }
            in = connection.getInputStream();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
        // The extension is the text after the last dot, lowercased, e.g. Bell.MP3 gives mp3. A
        // name without a dot uses the whole name, which usually finds no MIME type, and the column
        // is then left out.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Exactly one of these flags is true for the three known types, so the copy is listed only
        // for the chosen use.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Since Android 10 the media store owns the shared folders: the entry comes first and the
        // copy is written through it. Before, the file is written and then registered by path.
        Uri sound = null;
        File file = null;
        OutputStream out;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) {
                    // Returning here still runs the outer finally, so the input stream and any
                    // connection are closed.
                    return false;
                }
                out = getContentResolver().openOutputStream(sound);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return false;
                }
                file = new File(dir, name);
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The nested finally releases the output even when a read or write throws, before
                // the outer finally closes the input.
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Only the pre-Android 10 path sets file; there the entry is made after the copy, so SIZE
        // holds the finished length.
        if (file != null) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                return false;
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }
}

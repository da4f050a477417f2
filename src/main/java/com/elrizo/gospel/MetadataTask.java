/*
 * Fetches and parses a live stream's statistics page in the background and hands the result to one
 * of two listeners. doInBackground resolves /7.html against the stream URL, reads the body even on
 * HTTP errors, and either parses it into a DownloadResult or records an error code in a field.
 * onPostExecute then reads that field on the main thread. A PlaylistSaveListener takes priority
 * over the plain listener and, on failure, receives the error and then a null result.
 */
package com.elrizo.gospel;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast statistics page /7.html of a live stream's server. Its body is one line
 * "current,status,peak,max,unique,bitrate,title", for example "3,1,5,32,2,128,Artist - Song".
 */
public class MetadataTask extends TrackInfoTask<String> {

    /**
     * Rich stream callback. On failure, onMetadataError gets the stream url the task was given and
     * the code, then onMetadata gets null.
     */
    public interface PlaylistSaveListener {
        void onMetadata(DownloadResult result);

        void onMetadataError(String url, int code);
    }

    /** The page came back but holds no statistics line. */
    static final int ERROR_NOT_STATISTICS = -1;
    /** No answer: connection or read failed. */
    static final int ERROR_NO_ANSWER = -2;
    /** The server answered with an HTTP error page. */
    static final int ERROR_HTTP_STATUS = -3;

    private final PlaylistSaveListener saveListener;
    // Written by doInBackground, read by onPostExecute (AsyncTask orders the two).
    private String url;
    private int errorCode;

    /**
     * Plain-listener mode: onPostExecute passes the result, or null on any failure, with no error
     * code.
     */
    public MetadataTask(Listener listener) {
        super(listener);
        this.saveListener = null;
    }

    public MetadataTask(PlaylistSaveListener saveListener) {
        super(null);
        this.saveListener = saveListener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        HttpURLConnection connection = null;
        url = urls[0];
        try {
            // The statistics page sits at the server's root, whatever the stream's own path.
            URL statsUrl = new URL(new URL(urls[0]), "/7.html");
            // Shoutcast servers send the statistics page only to browsers, the stream otherwise.
            connection = HttpUtils.openConnection(statsUrl.toString(), null, "Mozilla/5.0", 15000, 15000);
            int httpStatus = connection.getResponseCode();
            // Below 400 the body comes from the input stream, otherwise from the error stream,
            // which may be null and then gives an empty page.
            InputStream in = (httpStatus < 400) ? connection.getInputStream() : connection.getErrorStream();
            String html = (in != null) ? readAll(in) : "";
            // Any status but 200, including redirects and 204, is reported as ERROR_HTTP_STATUS,
            // although the body was read.
            if (httpStatus != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            DownloadResult result = parse(html);
            if (result == null) {
                errorCode = ERROR_NOT_STATISTICS;
            }
            return result;
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        DownloadResult stats = (DownloadResult) result;
        if (saveListener != null) {
            if (stats != null) {
                saveListener.onMetadata(stats);
            } else {
                // The error comes first, so the listener has the URL and code before it handles
                // the null result.
                saveListener.onMetadataError(url, errorCode);
                saveListener.onMetadata(null);
            }
        } else if (listener != null) {
            listener.onResult(stats);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The statistics in the page's text, or null when it holds no statistics line. */
    private static DownloadResult parse(String page) {
        // The title is last and may itself hold commas, so it takes the rest of the line.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }
}

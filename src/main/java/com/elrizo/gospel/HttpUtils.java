/*
 * Opens GET connections with optional headers and timeouts, checks an answer's media type against
 * a list, and streams an answer body into a file while reporting progress. The usual order is
 * openConnection, optionally isContentTypeIn, then downloadToFile. downloadToFile disconnects the
 * connection on every exit, so it cannot be used again afterwards.
 */
package com.elrizo.gospel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader.
 */
public final class HttpUtils {

    /**
     * Receives the size to expect and the bytes written so far; onProgress returns true to stop.
     */
    public interface ProgressListener {
        void addTotalBytes(long bytes);

        boolean onProgress(long currentBytes);
    }

    private HttpUtils() {
    }

    /**
     * A GET connection to url with the given Accept and User-Agent headers (each skipped when
     * null) and timeouts in milliseconds. Nothing is sent until the connection is used.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * True when the answer's media type (without parameters such as charset) is one of types.
     */
    public static boolean isContentTypeIn(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Example: "audio/mpeg; charset=UTF-8" is cut to "audio/mpeg" before the case-insensitive
        // comparison.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim();
        for (String type : types) {
            if (contentType.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    /**
     * Copies the answer's body into file. The listener is told the content length (when known)
     * and the running byte count after each block. When the listener asks to stop, or the copy
     * fails, the partial file is deleted.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        boolean complete = false;
        try {
            InputStream in = connection.getInputStream();
            long length = connection.getContentLength();
            // An unknown length (-1) or 0 is not reported, so the listener's total stays
            // unchanged.
            if (length > 0)
                listener.addTotalBytes(length);
            OutputStream out = new FileOutputStream(file);
            try {
                // onProgress runs after each 16 KB block, so a stop request takes effect at that
                // granularity.
                byte[] buffer = new byte[16 * 1024];
                long current = 0;
                boolean stop = false;
                int n;
                while (!stop && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    stop = listener.onProgress(current);
                }
                // Complete only when the stream reached its end without a stop; a stop requested
                // on the final block still counts as incomplete.
                complete = !stop;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            // Runs whether the copy finished, was stopped or threw, so a partial file never
            // remains; a thrown exception still reaches the caller.
            if (!complete)
                file.delete();
        }
    }
}

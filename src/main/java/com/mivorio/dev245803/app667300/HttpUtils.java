package com.mivorio.dev245803.app667300;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for FileDownloader.
 */
final class HttpUtils {
    interface ProgressListener {
        /** Called with the bytes copied so far; returning true stops the copy. */
        boolean onProgress(long progressBytes);

        /** Called once with the length the server announced, before copying. */
        void onBytesRead(long numberOfBytesReadInThisChunk);
    }

    /**
     * Opens a GET connection, following redirects. An error status from the server is thrown as
     * an IOException.
     */
    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeoutMs,
                                            int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
        }
        return connection;
    }

    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int end = type.indexOf(';');
        return mimeTypes.contains((end >= 0 ? type.substring(0, end) : type).trim().toLowerCase(Locale.US));
    }

    /**
     * Copies the response body into the file and returns the number of bytes copied. A copy that
     * stops short, cancelled or failed, deletes the file, so no partial file stays behind.
     */
    static long copyToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        long copied = 0;
        boolean complete = false;
        listener.onBytesRead(Math.max(connection.getContentLength(), 0));
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                copied += n;
                if (listener.onProgress(copied)) {
                    return copied;
                }
            }
            complete = true;
        } finally {
            if (out != null) {
                out.close();
            }
            if (!complete) {
                file.delete();
            }
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
        return copied;
    }
}

package com.mivorio.dev245803.app667300;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (7.html) of a live stream's server. The listener gets the
 * metadata, or the stream's uri with an error code: -1 for a page that cannot be read, -2 for a
 * timeout, -3 when the server does not answer as a SHOUTcast server.
 */
final class RemoteTrackInfoTask2 extends AsyncTask<String, Void, StreamMetadata> implements Cancellable {
    interface DownloadListener {
        void onMetadataReceived(StreamMetadata streamMetadata);

        void onError(String uri, int code);
    }

    private final DownloadListener listener;
    private String uri;
    private int error;

    RemoteTrackInfoTask2(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        uri = uris[0];
        try {
            HttpURLConnection connection = HttpUtils.openConnection(new URL(new URL(uri), "/7.html").toString(),
                    "text/html", "Mozilla/5.0", 30000, 60000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = null;
            try {
                in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    page.write(buffer, 0, n);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                connection.disconnect();
            }
            StreamMetadata metadata = StreamMetadata.parse(page.toString("UTF-8"));
            error = metadata == null ? -1 : 0;
            return metadata;
        } catch (SocketTimeoutException e) {
            error = -2;
        } catch (IOException e) {
            error = -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            listener.onMetadataReceived(metadata);
        } else {
            listener.onError(uri, error);
        }
    }
}

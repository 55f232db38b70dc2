/*
 * AsyncTask that reads tags off the UI thread with MediaMetadataRetriever and hands the TrackInfo,
 * or null on failure, to the listener given at construction.
 */
package com.mivorio.dev245803.app667300;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote track, or of a file on this device.
 */
final class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements Cancellable {
    private final OnTrackInfoListener listener;

    RemoteTrackInfoTask(OnTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Matches both http and https; those go through the overload with a request-header
            // map, here empty.
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return AssetTrackInfoTask.read(retriever);
        } catch (RuntimeException e) {
            // Any failure, even an empty uris array, yields null, which listeners show as empty
            // tags.
            return null;
        } finally {
            AssetTrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}

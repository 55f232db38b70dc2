/*
 * Reads the artist, album and year tags of one asset track on a background thread and hands the
 * resulting TrackInfo, or null when the data cannot be read, to the listener on the main thread.
 * Only the first descriptor passed to execute is used. Both that descriptor and the retriever are
 * closed whether reading succeeds or fails.
 */
package com.mivorio.dev245803.app667300;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a track among the app's assets.
 */
final class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancellable {
    private final OnTrackInfoListener listener;

    AssetTrackInfoTask(OnTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are needed because an asset descriptor can cover more
            // than the track, so the retriever must be told where the track begins and how long it
            // is.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

    static TrackInfo read(MediaMetadataRetriever retriever) {
        // A tag missing from the file comes back from extractMetadata as null, so TrackInfo fields
        // may be null.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

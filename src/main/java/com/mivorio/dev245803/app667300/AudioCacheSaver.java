/*
 * Runs on the IntentService worker thread and saves the map as the raw bytes of a Parcel, in the
 * layout that AudioCacheMap.writeToParcel produces and AudioCacheLoader reads back. It replaces
 * the whole file on each save. The reply's action ends in SAVED only when the bytes were fully
 * written; a missing extra or an I/O failure gives ERROR.
 */
package com.mivorio.dev245803.app667300;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to the named file in the app's private storage and
 * answers with a SAVED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev245803.app667300.extra.AUDIO_CACHE");
        // Starts as ERROR, so every path that does not reach the write sends the failure
        // broadcast.
        String result = "ERROR";
        if (fileName != null && cache != null) {
            final Parcel parcel = Parcel.obtain();
            FileOutputStream out = null;
            try {
                // MODE_PRIVATE truncates any earlier file, so a save never appends to old data.
                out = openFileOutput(fileName, MODE_PRIVATE);
                cache.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                // Only set after write returns without throwing.
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The parcel is recycled whether or not writing succeeded, because Parcel.obtain
                // draws from a shared pool.
                parcel.recycle();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The action is PREFIX plus ".broadcast.SAVED" or ".broadcast.ERROR"; the file name goes
        // along, and it may be null when the intent lacked it.
        final Intent broadcast = new Intent("com.mivorio.dev245803.app667300.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}

/*
 * Runs on the IntentService worker thread, reads the named file from the app's private storage and
 * rebuilds the map from its bytes. It always sends a LOADED broadcast, even after an error, so a
 * receiver waiting for the cache is never left hanging. The broadcast echoes the file name so a
 * receiver can tell which load finished.
 */
package com.mivorio.dev245803.app667300;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap that AudioCacheSaver wrote and answers with a LOADED broadcast carrying
 * it. A file that does not exist yet or cannot be read loads as an empty cache, which the next save
 * overwrites.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        FileInputStream in = null;
        try {
            in = openFileInput(fileName);
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
            final Parcel parcel = Parcel.obtain();
            try {
                parcel.unmarshall(data.toByteArray(), 0, data.size());
                // unmarshall leaves the read position at the end of the data, so it must be moved
                // back to 0 before createFromParcel reads anything.
                parcel.setDataPosition(0);
                // cache is replaced only once parsing succeeds, so a partly parsed file still
                // loads as the empty map made above.
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } finally {
                parcel.recycle();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved yet: the cache starts empty.
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        final Intent broadcast = new Intent("com.mivorio.dev245803.app667300.AudioCacheLoader.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", fileName);
        broadcast.putExtra("com.mivorio.dev245803.app667300.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}

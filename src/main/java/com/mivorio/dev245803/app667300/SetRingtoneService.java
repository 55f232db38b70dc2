/*
 * Requests run on the IntentService worker thread, one at a time. The source is opened before the
 * media-store row is inserted; the row is then filled and set as the default, and the outcome is
 * broadcast as the prefix plus the result.
 */
package com.mivorio.dev245803.app667300;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Adds a track to the media store, writes its bytes there and makes it the default ringtone,
 * notification or alarm sound (RINGTONE_TYPE). Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared prefix of the extra keys and the broadcast actions; senders and receivers must build
     * names alike.
     */
    private static final String PREFIX = "com.mivorio.dev245803.app667300.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step through setting the default succeeds; a null item skips
        // straight to the broadcast.
        String result = "ERROR";
        if (item != null) {
            // Any type other than alarm or notification, such as TYPE_ALL, is stored under the
            // ringtones directory.
            final String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Only the last path segment is kept, e.g. uri music/bell.mp3 gives bell.mp3, used as
            // display name and for the MIME guess.
            final String name = new File(item.uri).getName();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Each flag is true only for its own type, so for a type like TYPE_ALL all three are
            // false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From API 29 the media store places the file itself and refuses a written path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            try {
                // Assets get the folder prefix when one is given, e.g. folder sounds and uri
                // bell.mp3 open sounds/bell.mp3; a null or empty folder opens the uri alone.
                final InputStream in = item.isAsset()
                        ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                        : new FileInputStream(item.uri);
                try {
                    // Inserted only after the source opened, so a missing source leaves no row; a
                    // null uri keeps the result ERROR.
                    final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        boolean written = false;
                        try {
                            final OutputStream out = getContentResolver().openOutputStream(uri);
                            try {
                                final byte[] buffer = new byte[8192];
                                int n;
                                while ((n = in.read(buffer)) > 0) {
                                    out.write(buffer, 0, n);
                                }
                            } finally {
                                out.close();
                            }
                            written = true;
                        } finally {
                            // If copying throws, the half-written row is deleted before the
                            // exception reaches the outer catch.
                            if (!written) {
                                getContentResolver().delete(uri, null, null);
                            }
                        }
                        // Reached only after a full copy; a RuntimeException here, such as
                        // SecurityException, still ends in ERROR.
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                        result = "RINGTONE_SET";
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(PREFIX + result);
        // Every category on an intent must be in a receiver's filter, so filters need
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}

package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev245803.app667300.SetRingtoneService.";

    /**
     * The host's media store: it keeps each row's MIME type and bytes, and refuses, as MediaProvider
     * does from API 29, a MIME type it does not know and a written file path.
     */
    public static final class MediaStoreProvider extends ContentProvider {
        /**
         * Maps each inserted row URI to its MIME type. Rows are never removed, since delete
         * returns 0.
         */
        private final Map<Uri, String> types = new HashMap<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String type = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
            if (type == null || !type.startsWith("audio/") || type.endsWith("*")) {
                throw new IllegalArgumentException("Unsupported MIME type " + type);
            }
            // Any DATA value, even null, is rejected, so the service must write the bytes through
            // openFile and not by setting a path.
            if (values.containsKey(MediaStore.MediaColumns.DATA)) {
                throw new IllegalArgumentException("Mutation of _data is not allowed.");
            }
            // Row ids count up from 1 in insert order, so the first insert on the external audio
            // URI yields the ".../media/1" URI asserted below.
            Uri row = ContentUris.withAppendedId(uri, types.size() + 1);
            types.put(row, type);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Returns null for a URI that was never inserted.
            return types.get(uri);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Backs each row with a file in the cache directory named after the URI's last
            // segment, such as "1" for ".../media/1". MODE_CREATE lets the first write create that
            // file.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void setsAnAssetAsTheNotificationSound() throws IOException {
        Host host = new Host();
        // Registering under MediaStore.AUTHORITY sends every media content call from the resolver
        // to this provider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        final List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only RINGTONE_SET and ERROR, so the list collects exactly the
                // service's answers in order.
                answers.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        Playlist playlist = AudioServiceTest.playlist(host.app);

        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(0))
                .putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        host.run();

        assertEquals("[RINGTONE_SET]", answers.toString());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("content://media/external/audio/media/1", String.valueOf(sound));
        // Equal sizes show that all of the asset's bytes reached the stored row.
        assertEquals(host.app.getAssets().openFd(playlist.folder + "/episode1.wav").getLength(),
                host.app.getContentResolver().openFileDescriptor(sound, "r").getStatSize());
    }
}

/*
 * Binds rows of the three-track playlist through PlaylistAdapter with a cache map primed for two
 * of the tracks, and creates a fresh view holder for each row. It then reads each row's texts and
 * the play marker's visibility.
 */
package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    @Test
    public void rowsShowTitleStatusPausedPositionAndDate() {
        Playlist playlist = AudioServiceTest.playlist(RuntimeEnvironment.getApplication());
        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.PlayerState.Paused;
        AudioCacheMap cache = new AudioCacheMap();
        // 90500 ms truncates to 90 s, which the status below shows as 1:30.
        cache.setStatusAndProgress(playlist.getUri(0), 90500, CacheItem.CacheState.PAUSED);
        cache.setStatus(playlist.getUri(2), CacheItem.CacheState.DOWNLOADING);
        // DateParserTest expects this same string to parse as null.
        playlist.getItem(1).date = "2024-13-45";
        PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication(), null, null,
                playlist, cache, R.layout.podcast_list_row_podcast25711);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        assertEquals(3, adapter.getItemCount());
        View first = bind(adapter, parent, 0);
        assertEquals("Waking up early", text(first, R.id.title));
        assertEquals("Paused at 1:30", text(first, R.id.status));
        // Row 0 is the current index, so its marker is visible; row 1 is not current, so its
        // marker is INVISIBLE and still takes up space.
        assertEquals(View.VISIBLE, first.findViewById(R.id.play_marker).getVisibility());
        View second = bind(adapter, parent, 1);
        // Row 1 has no cache entry, so its status is empty.
        assertEquals("", text(second, R.id.status));
        assertEquals(View.INVISIBLE, second.findViewById(R.id.play_marker).getVisibility());
        // A date that is not wholly a valid date is shown as written, not read as another day.
        assertEquals("2024-13-45", text(second, R.id.date));
        // Row 2's DOWNLOADING cache state shows as "Downloading".
        assertEquals("Downloading", text(bind(adapter, parent, 2), R.id.status));
    }

    private static View bind(PlaylistAdapter adapter, FrameLayout parent, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

/*
 * Checks how Playlist's cursor moves under each repeat mode, and that a playlist saved through
 * PlaylistLoader reads back as the same playlist with its tracks.
 */
package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void cursorFollowsTheRepeatMode() {
        Playlist playlist = AudioServiceTest.playlist(RuntimeEnvironment.getApplication());
        playlist.setCurrentIndex(2);
        // At the last index (2 of 3) with repeat off, a manual advance fails.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK on completion reports success and stays on index 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0 even on a manual advance, and previous then wraps from 0
        // back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, previous from index 0 has nowhere to go.
        assertFalse(playlist.previous());
    }

    @Test
    public void savedPlaylistReadsBackWithItsTracks() throws Exception {
        Playlist playlist = AudioServiceTest.playlist(RuntimeEnvironment.getApplication());
        // save writes under a file name through the app context; a new loader opens that name and
        // reads it back.
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(RuntimeEnvironment.getApplication(), "p.json");
        // After opening the file just saved, the loader's timestamp must be within a minute of
        // now.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        Playlist read = loader.readPlaylist(RuntimeEnvironment.getApplication());
        assertTrue(read.isSamePlaylist(playlist));
        assertEquals(playlist.folder, read.folder);
        assertEquals(3, read.size());
        assertTrue(read.getItem(2).isDownloadable());
        assertEquals("Coffee and plans", read.getItem(1).title);
    }
}

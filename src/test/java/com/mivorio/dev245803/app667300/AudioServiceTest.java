/*
 * Tests the playback service by sending it its own action intents through Host, which delivers
 * each intent to the live service and drains the main looper. A receiver records each
 * STATE_CHANGED broadcast as the state plus the item title, and each TRACK_CHANGED broadcast as
 * its index. The tests compare the exact sequence of those records. The playlist helper builds the
 * three-track playlist from string-array resources, and other tests reuse it.
 */
package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev245803.app667300.";
    private Host host;
    private final List<String> states = new ArrayList<>();
    private final List<Integer> trackChanges = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    // Each entry is the state name and the current item's title joined by a space,
                    // e.g. "Playing Coffee and plans".
                    states.add(intent.getStringExtra(PREFIX + "extra.STATE") + " "
                            + ((AudioItem) intent.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM")).title);
                } else {
                    trackChanges.add(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
                }
            }
        }, filter);
    }

    static Playlist playlist(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.folder = "Podcast25711/podcast_playlist_667300_245803_25711";
        return builder.addTracks(context, R.array.Podcast25711_track_files, R.array.Podcast25711_track_titles,
                R.array.Podcast25711_track_descriptions, R.array.Podcast25711_track_types).build();
    }

    /**
     * Play names the track to start; pause, skip and stop are sent with -1 here. run delivers the
     * intent and drains the looper before returning.
     */
    private void send(AudioService service, String action, int trackIndex) {
        host.app.startService(new Intent(action, null, host.app, service.getClass())
                .putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex));
        host.run();
    }

    @Test
    public void playsPausesSkipsAndStopsThePlaylist() {
        AudioService service = host.service(AudioService.class);
        Playlist playlist = playlist(host.app);
        service.setPlaylist(playlist);

        // Playing index 0 emits Preparing and then Playing, which is how the expected state list
        // begins.
        send(service, service.getPlayAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        send(service, service.getPauseAction(), -1);
        // Skipping from a paused track moves to index 1 and starts it, emitting Preparing and then
        // Playing for the new title.
        send(service, service.getSkipAction(), -1);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        send(service, service.getStopAction(), -1);

        assertEquals("[Preparing Waking up early, Playing Waking up early, Paused Waking up early, "
                + "Preparing Coffee and plans, Playing Coffee and plans, "
                + "Stopped Coffee and plans]", states.toString());
        // Only the first play and the skip change the track; pause and stop add no entry.
        assertEquals("[0, 1]", trackChanges.toString());
    }

    @Test
    public void resumesOnlyTheSameItemOfTheSamePlaylistAsPlayingInTheForeground() throws Exception {
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(playlist(host.app));
        // Play, pause, then play again on index 1 of the same playlist must resume that item, and
        // the foreground notification's text then marks it as playing.
        send(service, service.getPlayAction(), 1);
        send(service, service.getPauseAction(), -1);
        send(service, service.getPlayAction(), 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Coffee and plans (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Reads the manifest's requested permissions: foreground service must be declared and
        // network-state access must not.
        List<String> permissions = Arrays.asList(host.app.getPackageManager()
                .getPackageInfo(host.app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(permissions.contains(Manifest.permission.FOREGROUND_SERVICE));
        assertFalse(permissions.contains(Manifest.permission.ACCESS_NETWORK_STATE));

        send(service, service.getPauseAction(), -1);
        // The second playlist is built from other resources, so playing index 1 starts that
        // playlist's item, whose title ends the state list.
        Playlist.PlaylistBuilder garden = new Playlist.PlaylistBuilder(host.app);
        garden.folder = "Podcast25712/podcast_playlist_667300_245803_25712";
        service.setPlaylist(garden.addTracks(host.app, R.array.Podcast25712_track_files, R.array.Podcast25712_track_titles,
                R.array.Podcast25712_track_descriptions, R.array.Podcast25712_track_types).build());
        send(service, service.getPlayAction(), 1);
        assertEquals("Playing Watering wisely", states.get(states.size() - 1));
    }
}

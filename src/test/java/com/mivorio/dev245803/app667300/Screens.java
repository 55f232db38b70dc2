package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the podcast screens as a user would, with the Host delivering what they start.
 */
final class Screens {
    static <T extends Activity> ActivityController<T> open(Host host, Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        host.run();
        return controller;
    }

    /** Lays the list out so its rows exist, and returns it. */
    static RecyclerView list(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Taps a row and returns the intent of the screen it starts. */
    static Intent tapRow(Host host, Activity activity, int position) {
        list(activity).getChildAt(position).performClick();
        host.run();
        return shadowOf(activity).getNextStartedActivity();
    }

    static void click(Host host, Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Saves family NNNNN's playlist as an asset and a remote item at uri, and sets the default
     * play mode to DOWNLOAD_AND_PLAY, so the next list screen loads it.
     */
    static void saveRemotePlaylistToDownload(Host host, String family, String uri) throws IOException {
        Playlist saved = new Playlist.PlaylistBuilder(family + "/podcast_playlist_667300_245803_" + family.substring(7), "Saved")
                .addTracks(new String[] {"episode1.wav", uri}, new String[] {"One", "Remote"},
                        new String[] {"", ""}, new String[] {"asset", "remote"}).build();
        new Playlist.PlaylistLoader(saved).save(host.app, family + "_playlist.json");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
    }

    /**
     * From the open list: opens row 0's episode, plays it, drags the seek bar to 0:30, pauses,
     * leaves the episode and comes back to the list.
     */
    static void pauseFirstEpisodeAtHalfAMinute(Host host, ActivityController<? extends Activity> list,
                                               Class<? extends Activity> episodeType) {
        Intent episodeIntent = tapRow(host, list.get(), 0);
        list.pause().stop();
        ActivityController<? extends Activity> episode = open(host, episodeType, episodeIntent);
        click(host, episode.get(), R.id.play);
        SeekBar seekBar = (SeekBar) episode.get().findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        click(host, episode.get(), R.id.pause);
        episode.pause().stop().destroy();
        host.run();
        list.restart().start().resume();
        host.run();
    }

    /**
     * A family's list and episode screens as a user meets them: open the list, tap row 1, play
     * the episode, pause it and play it again, with the state on the service and on the screen.
     */
    static void playAndPauseTappedEpisode(Class<? extends Activity> listType, Class<? extends Activity> episodeType,
                                          String title) {
        Host host = new Host();
        Activity list = open(host, listType, null).get();
        assertEquals(3, list(list).getAdapter().getItemCount());
        // The repeat indicator steps through the three modes and back.
        for (String mode : new String[]{"Repeating the current track", "Repeating all tracks", "Repeat is off"}) {
            click(host, list, R.id.indicator_repeat);
            assertEquals(mode, ShadowToast.getTextOfLatestToast());
        }

        Intent episode = tapRow(host, list, 1);
        assertEquals(episodeType.getName(), episode.getComponent().getClassName());
        Activity screen = open(host, episodeType, episode).get();
        assertEquals(title, text(screen, R.id.title_text));

        click(host, screen, R.id.play);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
        assertEquals("Playing", text(screen, R.id.status_text));

        click(host, screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", text(screen, R.id.status_text));

        click(host, screen, R.id.play);
        assertEquals("Playing", text(screen, R.id.status_text));

        // Opened without a track index, the screen shows no item and outlives the cache news.
        episode.removeExtra("TRACK_INDEX");
        open(host, episodeType, episode);
        Intent statusChange = new Intent("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
        statusChange.putExtra("com.mivorio.dev245803.app667300.extra.FILE", service.getCurrentItem().uri);
        list.sendBroadcast(statusChange.addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }
}

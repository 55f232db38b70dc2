package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
     * A family's list and episode screens as a user meets them: open the list, tap row 1, play
     * the episode, pause it and play it again, with the state on the service and on the screen.
     */
    static void playAndPauseTappedEpisode(Class<? extends Activity> listType, Class<? extends Activity> episodeType,
                                          String title) {
        Host host = new Host();
        Activity list = open(host, listType, null).get();
        assertEquals(3, list(list).getAdapter().getItemCount());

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
    }
}

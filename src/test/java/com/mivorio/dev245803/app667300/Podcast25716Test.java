package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast25716Test {
    @Test
    public void tappedEpisodePlaysAndPausesWithItsStateShown() {
        Host host = new Host();
        Podcast25716 list = Screens.open(host, Podcast25716.class, null).get();
        assertEquals(3, Screens.list(list).getAdapter().getItemCount());

        Intent episode = Screens.tapRow(host, list, 1);
        assertEquals(Podcast25716_Episode.class.getName(), episode.getComponent().getClassName());
        Podcast25716_Episode screen = Screens.open(host, Podcast25716_Episode.class, episode).get();
        assertEquals("The first broadcast", Screens.text(screen, R.id.title_text));

        Screens.click(host, screen, R.id.play);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
        assertEquals("Playing", Screens.text(screen, R.id.status_text));

        Screens.click(host, screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", Screens.text(screen, R.id.status_text));
    }
}

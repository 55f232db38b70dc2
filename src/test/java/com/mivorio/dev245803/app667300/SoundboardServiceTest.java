/*
 * Drives SoundboardService through play, pause and stop intents on a loaded playlist, checking its
 * player state after each step and the played item's title.
 */
package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.mivorio.dev245803.app667300.soundboard.action.";

    @Test
    public void soundboardActionsPlayPauseAndStop() {
        Host host = new Host();
        // The service instance is taken from the host before any intent is sent, so the playlist
        // is set on the instance the intents will reach.
        SoundboardService soundboard = host.service(SoundboardService.class);
        soundboard.setPlaylist(AudioServiceTest.playlist(host.app));

        // The action string selects the command, and there is no data URI. Track index 1 must be
        // the playlist item titled "Coffee and plans".
        host.app.startService(new Intent(ACTION + "PLAY", null, host.app, SoundboardService.class)
                .putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", 1));
        host.run();
        // The state is checked only after host.run(), which lets the started command take effect.
        assertEquals(AudioService.PlayerState.Playing, soundboard.getPlayerState());
        assertEquals("Coffee and plans", soundboard.getCurrentItem().title);

        host.app.startService(new Intent(ACTION + "PAUSE", null, host.app, SoundboardService.class));
        host.run();
        assertEquals(AudioService.PlayerState.Paused, soundboard.getPlayerState());

        host.app.startService(new Intent(ACTION + "STOP", null, host.app, SoundboardService.class));
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, soundboard.getPlayerState());
    }
}

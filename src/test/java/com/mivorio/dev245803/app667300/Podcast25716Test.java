/*
 * Runs the shared play-and-pause walk-through for Podcast25716, expecting row 1's title "The first
 * broadcast".
 */
package com.mivorio.dev245803.app667300;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast25716Test {
    @Test
    public void tappedEpisodePlaysAndPausesWithItsStateShown() {
        Screens.playAndPauseTappedEpisode(Podcast25716.class, Podcast25716_Episode.class, "The first broadcast");
    }
}

/*
 * Runs the shared play-and-pause walk-through for Podcast25711, expecting row 1's title "Coffee
 * and plans".
 */
package com.mivorio.dev245803.app667300;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast25711Test {
    @Test
    public void tappedEpisodePlaysAndPausesWithItsStateShown() {
        Screens.playAndPauseTappedEpisode(Podcast25711.class, Podcast25711_Episode.class, "Coffee and plans");
    }
}

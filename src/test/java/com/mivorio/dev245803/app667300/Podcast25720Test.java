/*
 * Runs the shared play-and-pause walk-through for Podcast25720, expecting row 1's title "Rhythm
 * games".
 */
package com.mivorio.dev245803.app667300;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast25720Test {
    @Test
    public void tappedEpisodePlaysAndPausesWithItsStateShown() {
        Screens.playAndPauseTappedEpisode(Podcast25720.class, Podcast25720_Episode.class, "Rhythm games");
    }
}

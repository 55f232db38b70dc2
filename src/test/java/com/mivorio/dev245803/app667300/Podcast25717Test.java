/*
 * Runs the shared play-and-pause walk-through for Podcast25717, expecting row 1's title "Chains
 * and gears".
 */
package com.mivorio.dev245803.app667300;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast25717Test {
    @Test
    public void tappedEpisodePlaysAndPausesWithItsStateShown() {
        Screens.playAndPauseTappedEpisode(Podcast25717.class, Podcast25717_Episode.class, "Chains and gears");
    }
}

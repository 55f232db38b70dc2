/*
 * Runs the shared play-and-pause walk-through for Podcast25718, expecting row 1's title "Poems
 * aloud".
 */
package com.mivorio.dev245803.app667300;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast25718Test {
    @Test
    public void tappedEpisodePlaysAndPausesWithItsStateShown() {
        Screens.playAndPauseTappedEpisode(Podcast25718.class, Podcast25718_Episode.class, "Poems aloud");
    }
}

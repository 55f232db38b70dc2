/*
 * Runs the shared play-and-pause walk-through for Podcast25719, expecting row 1's title "Fishing
 * boats".
 */
package com.mivorio.dev245803.app667300;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast25719Test {
    @Test
    public void tappedEpisodePlaysAndPausesWithItsStateShown() {
        Screens.playAndPauseTappedEpisode(Podcast25719.class, Podcast25719_Episode.class, "Fishing boats");
    }
}

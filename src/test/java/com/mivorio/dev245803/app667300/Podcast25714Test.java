/*
 * Runs the shared play-and-pause walk-through for Podcast25714, expecting row 1's title "Soup
 * season".
 */
package com.mivorio.dev245803.app667300;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast25714Test {
    @Test
    public void tappedEpisodePlaysAndPausesWithItsStateShown() {
        Screens.playAndPauseTappedEpisode(Podcast25714.class, Podcast25714_Episode.class, "Soup season");
    }
}

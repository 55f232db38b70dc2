/*
 * Runs the shared play-and-pause walk-through for Podcast25715, expecting row 1's title "Planets
 * in view".
 */
package com.mivorio.dev245803.app667300;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast25715Test {
    @Test
    public void tappedEpisodePlaysAndPausesWithItsStateShown() {
        Screens.playAndPauseTappedEpisode(Podcast25715.class, Podcast25715_Episode.class, "Planets in view");
    }
}

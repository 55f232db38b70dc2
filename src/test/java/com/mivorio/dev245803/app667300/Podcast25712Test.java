/*
 * Tests the Podcast25712 screens: the shared play-and-pause walk-through, then a rewind chosen
 * from a row's context menu that must survive the list stopping and starting again.
 */
package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Podcast25712Test {
    @Test
    public void tappedEpisodePlaysAndPausesWithItsStateShown() {
        Screens.playAndPauseTappedEpisode(Podcast25712.class, Podcast25712_Episode.class, "Watering wisely");
    }

    @Test
    public void rewindOnTheListIsKeptAfterReopeningIt() {
        Host host = new Host();
        ActivityController<Podcast25712> list = Screens.open(host, Podcast25712.class, null);
        Screens.pauseFirstEpisodeAtHalfAMinute(host, list, Podcast25712_Episode.class);
        assertEquals("Paused at 0:30", Screens.text(Screens.list(list.get()).getChildAt(0), R.id.status));
        ContextMenuBuilder menu = new ContextMenuBuilder(list.get());
        Screens.list(list.get()).getChildAt(0).createContextMenu(menu);
        MenuItem rewind = null;
        // Finds Rewind by its title, not by its position, because the menu's items change with the
        // player state.
        for (int i = 0; i < menu.size(); i++) {
            if ("Rewind".contentEquals(menu.getItem(i).getTitle())) {
                rewind = menu.getItem(i);
            }
        }
        list.get().onContextItemSelected(rewind);
        host.run();
        String rewound = Screens.text(Screens.list(list.get()).getChildAt(0), R.id.status);
        // The rewind must change the row's status away from the paused position.
        assertNotEquals("Paused at 0:30", rewound);
        // This cycles the same activity through stop, restart and start rather than recreating it,
        // so the status must be rebuilt from the kept state.
        list.pause().stop().restart().start().resume();
        host.run();
        assertEquals(rewound, Screens.text(Screens.list(list.get()).getChildAt(0), R.id.status));
    }
}

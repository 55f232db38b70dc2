/*
 * Inflates each layout that uses a custom view under the app theme and checks which view classes
 * the inflater created.
 */
package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    @Test
    public void layoutsWithTheCustomViewsInflate() {
        // Wrapping the application in AppTheme gives the inflated views the theme attributes they
        // resolve.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View main = LayoutInflater.from(context).inflate(R.layout.audio_main, null);
        assertTrue(main instanceof ScrimInsetsLinearLayout);
        assertTrue(main.findViewById(R.id.contentAdLayout) instanceof SlidingPanel);
        View status = main.findViewById(R.id.track_title);
        assertTrue(status instanceof ScrollingTextView);
        // Even after clearFocus the scrolling text view must still report being focused.
        status.clearFocus();
        assertTrue(status.isFocused());

        View episode = LayoutInflater.from(context).inflate(R.layout.audio_episode_main, null);
        assertTrue(episode instanceof MaxTextureSizeLinearLayout);
        View row = LayoutInflater.from(context).inflate(R.layout.podcast_list_row_podcast25711, null);
        assertTrue(row.findViewById(R.id.play_marker) instanceof TintableImageView);
        View preferences = LayoutInflater.from(context).inflate(R.layout.podcast_preferences_layout, null);
        // Compares the exact class rather than using instanceof, so a subclass would fail this
        // check.
        assertEquals(ScrimInsetsFrameLayout.class, preferences.getClass());
    }
}

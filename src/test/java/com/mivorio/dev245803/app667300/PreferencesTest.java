/*
 * Checks that the play-mode preference defaults to STREAM, and that setting it through the
 * ListPreference changes both getDefaultPlayMode and the shown summary.
 */
package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void changingThePlayModeIsReadBackAndSummarised() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Nothing has been stored yet, so this reads the default.
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());

        // The stored value is the enum's name as a string, and the next line expects
        // getDefaultPlayMode to map it back to the enum.
        mode.setValue("DOWNLOAD_AND_PLAY");

        assertEquals(PlaybackMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download and play", mode.getSummary().toString());
    }
}

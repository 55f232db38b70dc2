package com.mivorio.dev245803.app667300;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens to the default SharedPreferences only between onResume and onPause, so no callbacks
 * arrive while the fragment is off screen.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference = null; 
	
	// Sets up the preference screen and looks up the play mode preference
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Must run after super.onCreate, because until then the field checked here is still null.
		if (getPreferenceManager() == null) {
			throw new RuntimeException(
                    "This should be called after super.onCreate.");
		}
		PreferenceScreen preferenceScreen = 
				getPreferenceManager().inflateFromResource(getPreferenceManager().getContext(),
						R.xml.podcast_preferences, getPreferenceScreen());
		// The screen is swapped only when a different screen object results. The same object
		// leaves everything untouched.
		setPreferenceScreen(preferenceScreen);
		// The screen must hold a ListPreference keyed DEFAULT_PLAY_MODE, or the cast fails.
		// onResume relies on this field being set.
		playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // Even this might return null, so test for that
	    if (null != prefs) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // Even this might return null, so test for that
	    if (null != prefs) {
	    	prefs.registerOnSharedPreferenceChangeListener(this);
	    }
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    // A key with no matching preference gives null, and the instanceof test skips it.
	    Preference pref = findPreference(key);

	    if (pref instanceof ListPreference) {
	        ListPreference listPref = (ListPreference)pref;
	        pref.setSummary(listPref.getEntry());
	    }
	}
}

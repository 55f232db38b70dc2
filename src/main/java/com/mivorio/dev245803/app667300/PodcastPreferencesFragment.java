package com.mivorio.dev245803.app667300;

import android.content.SharedPreferences;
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
	public final void a() {
		// Must run after super.onCreate, because until then the field checked here is still null.
		if (a_4 == null) {
			throw new RuntimeException(
                    "This should be called after super.onCreate.");
		}
		PreferenceScreen preferenceScreen = 
				a_4.a(d_3,
						a_4.b);
		PreferenceManager preferenceManager =
				a_4;
		// The screen is swapped and the flag set only when a different screen object results. The
		// same object leaves everything untouched.
		final boolean changed;
		if (preferenceScreen != preferenceManager.b) {
			if (preferenceManager.b != null) {
				preferenceManager.b.l();
			}
			preferenceManager.b = preferenceScreen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && preferenceScreen != null) {
			b = true;
			// A message with what=1 is posted only if none is already queued, so repeated calls
			// post at most one.
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		// The screen must hold a ListPreference keyed DEFAULT_PLAY_MODE, or the cast fails.
		// onResume relies on this field being set.
		playModePreference = (ListPreference)a_4.b.b("DEFAULT_PLAY_MODE");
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
        playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // Even this might return null, so test for that
	    if (null != prefs) {
	    	prefs.registerOnSharedPreferenceChangeListener(this);
	    }
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    // A key with no matching preference gives null, and the instanceof test skips it.
	    Preference pref = a(key);

	    if (pref instanceof ListPreference) {
	        ListPreference listPref = (ListPreference)pref;
	        pref.a(listPref.f());
	    }
	}
}

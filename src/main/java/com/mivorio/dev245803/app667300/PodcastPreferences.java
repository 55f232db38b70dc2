/*
 * Hosts the preferences fragment in a screen with a toolbar-based action bar and Up navigation
 * that closes it, and offers a static reader for the saved default play mode.
 */
package com.mivorio.dev245803.app667300;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar = null;
	
	// Shortcut method to get Play Mode by calling static helper method in android.support:preference
	public static PlaybackMode getDefaultPlayMode(Context ctx) {
		// STREAM is used when there is no preferences object or no DEFAULT_PLAY_MODE entry; a
		// stored value must be an exact PlaybackMode name for valueOf to accept it.
		PlaybackMode modeToReturn=PlaybackMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	    // Even this might return null, so test for that
	    if (null != prefs) {
	        modeToReturn = PlaybackMode.valueOf(
	        		prefs.getString("DEFAULT_PLAY_MODE", 
	        				PlaybackMode.STREAM.name()));
	    }
		return modeToReturn;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		
		// Load the Preferences Fragment
		getSupportFragmentManager().beginTransaction().
			replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		
		// Set up Toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
	    // The toolbar becomes the action bar only if the layout has one; otherwise
	    // getSupportActionBar below may come from the theme or be null.
	    if (toolbar != null) {
		    setSupportActionBar(toolbar);
	    }
	    
	    // Configure Action Bar
	    ActionBar actionBar = getSupportActionBar();
	    if (null != actionBar) {
	    	actionBar.show();
	    	actionBar.setDisplayUseLogoEnabled(false);
	    	actionBar.setDisplayHomeAsUpEnabled(true);
	    	actionBar.setHomeButtonEnabled(true);
	    	actionBar.setTitle(R.string.options_menu_preferences);
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // Up navigation simply closes this screen
	            finish();
	            break;
	    }
	    // super still runs for the home item after finish, and it is the only handling for other
	    // items.
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
   		// Reports the stop to AdLoader after the superclass has done its own stop work.
   		AdLoader.onActivityStopped(this);
	}
}

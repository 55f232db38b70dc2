package com.mivorio.dev245803.app667300;

import android.widget.Toast;

/**
 * Reports that the track info could not be obtained.
 */
final class Podcast25713NoTrackInfo implements Runnable {
	final Podcast25713 owner;
	
	Podcast25713NoTrackInfo(Podcast25713 podcast25713) {
		owner = podcast25713;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the long toast reports the failure.
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

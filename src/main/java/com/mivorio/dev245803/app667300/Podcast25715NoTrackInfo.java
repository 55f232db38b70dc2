/*
 * Closes dialog 3 of a Podcast25715, then shows a long toast saying that the track info could not
 * be obtained.
 */
package com.mivorio.dev245803.app667300;

import android.widget.Toast;

final class Podcast25715NoTrackInfo implements Runnable {
	Podcast25715NoTrackInfo(final Podcast25715 podcast) {
		super();
		this.podcast = podcast;
	}

	final Podcast25715 podcast;

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

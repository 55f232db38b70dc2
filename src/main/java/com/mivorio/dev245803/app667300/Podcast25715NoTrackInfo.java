package com.mivorio.dev245803.app667300;

import android.widget.Toast;

final class Podcast25715NoTrackInfo implements Runnable {
	Podcast25715NoTrackInfo(final Podcast25715 podcast) {
		super();
		this.this$0 = podcast;
	}

	final Podcast25715 this$0;

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

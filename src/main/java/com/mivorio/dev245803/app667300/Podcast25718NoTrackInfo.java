/*
 * Runnable for a failed track-info lookup: dialog 3 is closed and a long toast reports the
 * failure.
 */
package com.mivorio.dev245803.app667300;

import android.widget.Toast;

final class Podcast25718NoTrackInfo implements Runnable {
    final Podcast25718 podcast;
    
    Podcast25718NoTrackInfo(final Podcast25718 podcast) {
        super();
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // The activity doubles as the toast's Context.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 of a Podcast25714 and tells the user, with a long toast, that no track info
 * could be obtained.
 */
package com.mivorio.dev245803.app667300;

import android.widget.Toast;

final class Podcast25714NoTrackInfo implements Runnable {
    final Podcast25714 podcast;

    Podcast25714NoTrackInfo(Podcast25714 podcast25714) {
        this.podcast = podcast25714;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

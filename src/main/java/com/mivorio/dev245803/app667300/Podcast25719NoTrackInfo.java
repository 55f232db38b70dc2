/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and reports the failure in a long
 * toast.
 */
package com.mivorio.dev245803.app667300;

import android.widget.Toast;

final class Podcast25719NoTrackInfo implements Runnable
{
    /**
     * Owning activity, also used as the toast's Context.
     */
    final Podcast25719 podcast;
    
    Podcast25719NoTrackInfo(final Podcast25719 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Dialog 3 is removed and no track info dialog follows.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

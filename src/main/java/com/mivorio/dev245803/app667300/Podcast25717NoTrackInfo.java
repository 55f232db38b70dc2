/*
 * Runnable for a failed track-info lookup; the owning activity serves as the Context for a long
 * failure toast, and no dialog follows.
 */
package com.mivorio.dev245803.app667300;

import android.widget.Toast;

final class Podcast25717NoTrackInfo implements Runnable {
    final Podcast25717 outer;
    
    Podcast25717NoTrackInfo(final Podcast25717 podcast) {
        super();
        outer = podcast;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3 before showing the failure toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }  
}

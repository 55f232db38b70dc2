/*
 * Closes dialog 3 of Podcast25720 and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.mivorio.dev245803.app667300;

import android.widget.Toast;

final class Podcast25720NoTrackInfo implements Runnable {
        final Podcast25720 owner;
        
        Podcast25720NoTrackInfo(final Podcast25720 _owner) {
            owner = _owner;
        }
        
        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained; no
 * track-info field is touched.
 */
package com.mivorio.dev245803.app667300;

import android.widget.Toast;

final class Podcast25711NoTrackInfo implements Runnable {
   final Podcast25711 podcast;
   Podcast25711NoTrackInfo(Podcast25711 podcast) {
      this.podcast = podcast;
   }
   @Override
   public final void run() {
      podcast.removeDialog(3);
      Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

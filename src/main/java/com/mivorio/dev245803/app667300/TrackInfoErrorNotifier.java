/*
 * Runnable that closes the dialog with id 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev245803.app667300;

import android.widget.Toast;

final class TrackInfoErrorNotifier
  implements Runnable
{
  final Podcast25716 podcast;

  TrackInfoErrorNotifier(Podcast25716 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Runnable that opens the track-info dialog from the audio item alone: title and description come
 * from the item, while artist, album, year and shoutcast are left empty.
 */
package com.mivorio.dev245803.app667300;

final class TrackInfoUpdater
  implements Runnable
{
  final Podcast25716 podcast;
  final AudioItem item;

  TrackInfoUpdater(Podcast25716 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfoRequest();
    // Progress updates stop here, before the fields are filled, whereas TrackInfoCallback stops
    // them just before showing the dialog.
    this.podcast.stopProgressUpdates();
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.prepareTrackInfoDialog();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}

/*
 * Takes the result of a track-info lookup and fills the podcast activity's track-info fields from
 * it and from the audio item, then opens the dialog with id 2.
 */
package com.mivorio.dev245803.app667300;

final class TrackInfoCallback
  implements OnTrackInfoListener
{
  final Podcast25716 podcast;
  final AudioItem item;

  TrackInfoCallback(Podcast25716 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfoRequest();
    this.podcast.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from an earlier lookup are not shown
    // for this item.
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    // Runs only after every field is set, so the dialog is prepared with this item's values.
    this.podcast.prepareTrackInfoDialog();
    this.podcast.showingTrackInfo = true;
    this.podcast.stopProgressUpdates();
    this.podcast.showDialog(2);
  }
}

/*
 * Fills Podcast25711's track-info fields for one item once its tags arrive, then removes dialog 3
 * and shows dialog 2. The title and description always come from the item, and only artist, album
 * and year come from the tags.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25711TrackInfoListener implements OnTrackInfoListener {
   final Podcast25711 podcast;
   final AudioItem item;
   Podcast25711TrackInfoListener(Podcast25711 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }
   @Override
   public final void onTrackInfo(TrackInfo response) {
      podcast.removeDialog(3);
      podcast.resetTrackInfo();
      podcast.trackInfoTitle = item.title;

      // With a null result, artist, album and year become empty strings, as in
      // Podcast25711BasicTrackInfo.
      if(response != null) {
         podcast.trackInfoArtist = response.artist;
         podcast.trackInfoAlbum = response.album;
         podcast.trackInfoYear = response.year;
      } else {
         podcast.trackInfoArtist = "";
         podcast.trackInfoAlbum = "";
         podcast.trackInfoYear = "";
      }

      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      podcast.refreshTrackInfo();
      podcast.showingTrackInfo = true;
      podcast.prepareTrackInfo();
      podcast.showDialog(2);
   }
}

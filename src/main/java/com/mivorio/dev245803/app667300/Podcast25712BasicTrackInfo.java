/*
 * Shows Podcast25712's track-info dialog 2 for one item using only its own title and description;
 * artist, album, year and the shoutcast text stay empty, and dialog 3 is removed first.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25712BasicTrackInfo implements Runnable {
   final Podcast25712 podcast;
   final AudioItem item;
   Podcast25712BasicTrackInfo(Podcast25712 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }
   @Override
   public final void run() {
      podcast.removeDialog(3);
      podcast.resetTrackInfo();
      podcast.prepareTrackInfo();
      podcast.trackInfoTitle = item.title;
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      // Null when the item has no description, since AudioItem never keeps an empty one.
      podcast.trackInfoDescription = item.description;
      podcast.refreshTrackInfo();
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
   }
}

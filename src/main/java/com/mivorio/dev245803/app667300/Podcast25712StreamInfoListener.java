package com.mivorio.dev245803.app667300;

/**
 * Passes stream metadata for one item on to Podcast25712.showTrackInfo and keeps the returned text
 * for two error codes.
 */
final class Podcast25712StreamInfoListener implements RemoteTrackInfoTask2.DownloadListener {
   final Podcast25712 podcast;
   final AudioItem item;
   Podcast25712StreamInfoListener(Podcast25712 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }
   @Override
   public final void onMetadataReceived(StreamMetadata streamMetadata) {
      podcast.showTrackInfo(item, streamMetadata);
   }
   @Override
   public final void onError(String html, int status) {
      // Only the codes -3 and -1 write the text into lastBadHtml; every other code leaves the
      // earlier value in place.
      switch(status) {
         // keep the returned text for these status codes
         case -3:
         case -1:
            podcast.lastBadHtml = html;
            break;
         default:
            break;
      }
   }
}

/*
 * Passes received stream metadata to the podcast activity for processing, and keeps the returned
 * HTML in lastBadHtml on some error codes.
 */
package com.mivorio.dev245803.app667300;

final class TrackLoadListener
  implements RemoteTrackInfoTask2.DownloadListener
{
  final Podcast25716 podcast;
  final AudioItem item;

  TrackLoadListener(Podcast25716 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -1 and -3 fall through to store the HTML; every other code returns and leaves
    // lastBadHtml unchanged.
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.podcast.lastBadHtml = html;
  }

  @Override
  public final void onMetadataReceived(StreamMetadata metadata)
  {
    this.podcast.processRemoteTrackInfoResult(this.item, metadata);
  }
}

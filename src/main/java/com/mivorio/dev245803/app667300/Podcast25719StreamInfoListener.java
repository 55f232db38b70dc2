/*
 * Callback for a RemoteTrackInfoTask2 lookup started for one track of Podcast25719; onPostExecute
 * calls it on the main thread with either metadata, which goes on to showTrackInfo, or the stream
 * uri and an error code.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25719StreamInfoListener implements RemoteTrackInfoTask2.DownloadListener
{
    final Podcast25719 podcast;
    final AudioItem item;
    
    Podcast25719StreamInfoListener(final Podcast25719 podcast25719, final AudioItem item) {
        this.podcast = podcast25719;
        this.item = item;
    }
    
    @Override
    public final void onMetadataReceived(final StreamMetadata result) {
        this.podcast.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -1 and -3 keep the received text.
        switch (n) {
            case -3:
            case -1: {
                this.podcast.lastBadHtml = s;
                break;
            }
            // -2, a timeout, leaves lastBadHtml as it was.
            default: {
                break;
            }
        }
    }
}

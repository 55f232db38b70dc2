/*
 * Routes a RemoteTrackInfoTask2 result for one track back to Podcast25717: metadata goes with the
 * track to showTrackInfo, and codes -1 and -3 keep the task's string, the stream uri, in
 * lastBadHtml.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25717StreamInfoListener implements RemoteTrackInfoTask2.DownloadListener {
    
    final Podcast25717 outer;
    final AudioItem track;
    
    Podcast25717StreamInfoListener(final Podcast25717 podcast, final AudioItem audioItem) {
        outer = podcast;
        track = audioItem;
    }
    
    @Override
    public final void onMetadataReceived(StreamMetadata result) {
        outer.showTrackInfo(track, result);
    }
    
    @Override
    public final void onError(String details, int type) {
        switch (type) {
            case -3:
            case -1:
                outer.lastBadHtml = details;
                break;
            // Code -2, a timeout, leaves lastBadHtml unchanged.
            default:
                break;
        }
    }    
}

/*
 * Passes a RemoteTrackInfoTask2 result for one track back to Podcast25718: metadata reaches
 * showTrackInfo together with the track, and a failure only records the string the task reports.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25718StreamInfoListener implements RemoteTrackInfoTask2.DownloadListener {
    final Podcast25718 podcast;
    final AudioItem item;
    
    Podcast25718StreamInfoListener(final Podcast25718 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onMetadataReceived(final StreamMetadata streamMetadata) {
        this.podcast.showTrackInfo(this.item, streamMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // The task passes the stream uri here; it is kept for -1 (unreadable page) and -3 (no
        // SHOUTcast answer), while -2, a timeout, is dropped.
        switch (n) {
            case -1:
            case -3: {
                this.podcast.lastErrorHtml = s;
                break;
            }
            default:
                break;
        }
    }
}

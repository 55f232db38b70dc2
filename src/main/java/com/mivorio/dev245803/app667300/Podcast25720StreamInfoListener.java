/*
 * Passes a RemoteTrackInfoTask2 result for one track to Podcast25720: metadata and the track go to
 * showTrackInfo, and the stream uri that comes with a failure is kept in lastStatusHtml.
 */
package com.mivorio.dev245803.app667300;

import com.mivorio.dev245803.app667300.RemoteTrackInfoTask2.DownloadListener;

final class Podcast25720StreamInfoListener implements DownloadListener {
    final Podcast25720 owner;
    final AudioItem item;
    
    Podcast25720StreamInfoListener(final Podcast25720 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }
    
    @Override
    public final void onError(final String text, final int status) {
        switch (status) {
        case -1:
        case -3:
        	owner.lastStatusHtml = text;
        	break;
        // -2, a timeout, keeps the previous lastStatusHtml.
        default:
        	break;
        }
    }
    
    @Override
    public final void onMetadataReceived(final StreamMetadata streamMetadata) {
        owner.showTrackInfo(item, streamMetadata);
    }
}

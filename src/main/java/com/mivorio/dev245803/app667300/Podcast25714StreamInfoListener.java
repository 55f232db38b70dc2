/*
 * Forwards the result of one AudioItem's stream metadata lookup to its Podcast25714. Received
 * metadata goes to showTrackInfo together with the item, while some error codes keep their error
 * text.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25714StreamInfoListener implements RemoteTrackInfoTask2.DownloadListener {
    final Podcast25714 podcast;
    final AudioItem item;

    Podcast25714StreamInfoListener(Podcast25714 podcast25714, AudioItem audioItem) {
        this.podcast = podcast25714;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metaData) {
        this.podcast.showTrackInfo(this.item, metaData);
    }

    /**
     * Only error codes -3 and -1 keep the error text in lastBadHtml. Every other code is ignored.
     */
    @Override
    public final void onError(String error, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                // Both cases fall through into the empty default, which does nothing more.
                this.podcast.lastBadHtml = error;
            default:
        }
    }
}

package com.mivorio.dev245803.app667300;

final class Podcast25714StreamInfoListener implements RemoteTrackInfoTask2.DownloadListener {
    final /* synthetic */ Podcast25714 this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast25714StreamInfoListener(Podcast25714 podcast25714, AudioItem audioItem) {
        this.this$0 = podcast25714;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metaData) {
        this.this$0.showTrackInfo(this.val$item, metaData);
    }

    /**
     * Only error codes -3 and -1 keep the error text in lastBadHtml. Every other code is ignored.
     */
    @Override
    public final void onError(String error, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = error;
            default:
        }
    }
}

package com.mivorio.dev245803.app667300;

final class Podcast25719BasicTrackInfo implements Runnable
{
    final Podcast25719 this$0;
    final AudioItem val$item;
    
    Podcast25719BasicTrackInfo(final Podcast25719 podcast25719, final AudioItem val$item) {
        this.this$0 = podcast25719;
        this.val$item = val$item;
    }
    
    /**
     * Sets the same fields as onTrackInfo with null info. Here prepareTrackInfo() runs before the fields
     * are set instead of after refreshTrackInfo().
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

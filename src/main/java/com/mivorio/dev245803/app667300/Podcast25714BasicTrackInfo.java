package com.mivorio.dev245803.app667300;

final class Podcast25714BasicTrackInfo implements Runnable {
    final /* synthetic */ Podcast25714 this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast25714BasicTrackInfo(Podcast25714 podcast25714, AudioItem audioItem) {
        this.this$0 = podcast25714;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.removeCurrentDialog();
        this.this$0.suspendTimer();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

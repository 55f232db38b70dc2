package com.mivorio.dev245803.app667300;

final class Podcast25717$17 implements Runnable {
    
    final Podcast25717 outer;
    final AudioItem track;
    
    Podcast25717$17(final Podcast25717 this$0, final AudioItem audioItem) {
        this.outer = this$0;
        this.track = audioItem;
    }
    
    @Override
    public final void run() {
        // Same steps as the info callback, but all metadata except title and description is blank.
        this.outer.removeDialog(3);
        Podcast25717.access$4500(this.outer);
        Podcast25717.access$4700(this.outer);
        this.outer.trackTitle = this.track.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackGenre = "";
        this.outer.trackDescription = this.track.description;
        Podcast25717.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

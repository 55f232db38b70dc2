package com.mivorio.dev245803.app667300;

final class Podcast25717$16 implements TrackInfoCallback {
    final Podcast25717 outer;
    final AudioItem track;

    
    Podcast25717$16(final Podcast25717 this$0, final AudioItem audioItem) {
        this.outer = this$0;
        this.track = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Podcast25717.access$4500(this.outer);
        this.outer.trackTitle = this.track.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackGenre = "";
        this.outer.trackDescription = this.track.description;
        Podcast25717.access$4300(this.outer);
        // Set before showDialog(2), so the flag is already true while the dialog is built.
        this.outer.showingTrackInfo = true;
        Podcast25717.access$4700(this.outer);
        this.outer.showDialog(2);
    }

}

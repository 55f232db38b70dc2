/*
 * Runnable that opens the track-info dialog for one captured AudioItem when no tags are looked up,
 * filling the owner's shared track-info fields from the item alone.
 */
package com.mivorio.dev245803.app667300;

final class Podcast25717BasicTrackInfo implements Runnable {
    
    final Podcast25717 outer;
    final AudioItem track;
    
    Podcast25717BasicTrackInfo(final Podcast25717 podcast, final AudioItem audioItem) {
        this.outer = podcast;
        this.track = audioItem;
    }
    
    @Override
    public final void run() {
        // Same steps as the info callback, but all metadata except title and description is blank.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        // prepareTrackInfo() runs here before the fields are set, while the listener calls it
        // after refreshTrackInfo().
        this.outer.prepareTrackInfo();
        this.outer.trackInfoTitle = this.track.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.track.description;
        this.outer.refreshTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
